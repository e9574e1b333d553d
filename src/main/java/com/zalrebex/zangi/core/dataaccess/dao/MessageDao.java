/*
 * Stores and reads chat messages in the SQLite "message" table through DatabaseManager's readable
 * and writable databases. Messages are turned into ContentValues on the way in and rebuilt from
 * cursors on the way out. Most reads share one pattern: build a where clause, query with
 * allColumns or a raw SELECT, walk the cursor, and close it in finally. Many of them insert each
 * row at index 0, so the list comes back in the reverse of the SQL order. Writes are keyed either
 * by the row's message_id or by the msgId string, and grouped messages are saved as a parent row
 * plus part rows whose ids are written back into the parent. Nearly every method catches and logs
 * its errors, so callers get an empty list, null, zero or an unchanged row instead of an
 * exception.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageStatusHelper;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.MediaCategory;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MessageTypeHelper;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;

import com.zalrebex.sociosnetwork.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only the Context. Every method fetches the database from DatabaseManager itself or uses
 * one passed in, so an instance keeps no cursor or connection between calls.
 */
public class MessageDao {

    /**
     * Tag handed to every Logger call in this class.
     */
    private static final String logTag = "t";

    /**
     * Used to obtain the core databases from DatabaseManager and to load the preview strings from
     * resources.
     */
    private Context context;
    
    /**
     * Projection for most queries on the message table. db.query returns only these columns, so a
     * column that toContentValues writes but that is missing here is not present in the cursor
     * handed to the message constructor.
     */
    public final String[] allColumns = { "message_id", "chatWith", "date", "msgFrom", "msgTo", "message_msg",
            "extra", "info", "type", "file_size", "file_duration", "msgId", "relID",
            "message_edit", "isIncoming", "isUnread", "status", "isGroup",
            "seen", "conv_id", "msg_file_transfer_id", "msg_byte_data", "msg_calulation_info",
            "msg_Live_duration", "reply_message_id", "need_to_download", "table_message_aspect_ratio", "table_message_image_url",
            "table_message_is_outgoing_sms", "table_message_email", "ext",
            "table_message_encrypt_thumb", "table_message_encrypt_message", "table_message_encrypt_info",
            "table_message_remote_path", "e2e_encrypt_info", "table_message_resend_count", "table_message_exist_key",
            "TABLE_MESSAGE_VERIFIED", "TABLE_MESSAGE_DESCRIPTION", "TABLE_MESSAGE_TITLE",
            "TABLE_MESSAGE_CANNONICAL_URL", "TABLE_MESSAGE_IS_VIDEO_URL", "TABLE_MESSAGE_FIELD_PARENT_ID",
            "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", "TABLE_MESSAGE_PART_COUNT", "TABLE_MESSAGE_TRANSFER_STATUS" };

    /**
     * A smaller projection holding identifiers, type, size, byte data, direction and the
     * live-duration link.
     */
    public final String[] summaryColumns = { "message_id", "type",
            "file_size", "msgId", "relID", "msg_byte_data",
            "isIncoming", "msg_Live_duration"};

    /**
     * Column names of the old conversations table read by getConversationHistory. They differ from
     * the message table, for example message instead of message_msg and _id instead of message_id,
     * which is why readMessage looks them up by these names.
     */
    public final String[] conversationColumns = { "_id", "msgId", "date",
            "chatWith", "msgFrom", "msgTo", "message",
            "extra", "info", "type", "file_size",
            "file_duration", "isDelivered", "isUnread", "status",
            "isIncoming", "isGroup", "seen", "seenDelivered" };

    public MessageDao(Context context) {
        this.context = context;
    }

    /**
     * Builds a message from the cursor's current row. The caller positions the cursor and keeps
     * ownership of it, including closing it.
     */
    private ZangiMessage messageFromCursor(Cursor c) {
        return new ZangiMessage(c);
    }

    /**
     * Maps a message to message-table columns. Booleans become 1 or 0, and enum fields are stored
     * through getValue except crypt info, which is stored by ordinal, so reordering that enum
     * changes what existing rows mean. Neither message_id nor chatWith is written here: the row id
     * comes from the insert, and chat is added by toContentValuesWithChat.
     */
    private ContentValues toContentValues(ZangiMessage message) {
        ContentValues values = new ContentValues();
        values.put("date", message.getTime());
        values.put("msgId", message.getMsgId());
        values.put("relID", message.getRel());

        values.put("msgFrom", message.getFrom());
        values.put("msgTo", message.getTo());
        values.put("message_msg", message.getMsg());

        values.put("extra", message.getExtra());
        values.put("info", message.getMsgInfo());

        values.put("type", message.getMessageType().getValue());
        values.put("file_size", message.getFileSize());
        values.put("ext", message.getExt());

        values.put("message_edit", (message.isEdited() ? 1 : 0));
        values.put("isUnread", (message.isUnread() ? 1 : 0));
        values.put("status", message.getStatus().getValue());
        values.put("isIncoming", (message.isIncoming() ? 1 : 0));
        values.put("isGroup", (message.isGroup() ? 1 : 0));
        values.put("seen", (message.isSeen() ? 1 : 0));
        values.put("conv_id", message.getConvId());
        values.put("msg_file_transfer_id", message.getFileTransferId());
        values.put("msg_byte_data", message.getByteData());
        values.put("table_message_aspect_ratio", message.getAspectRatio());
        values.put("table_message_image_url", message.getImageUrl());
        values.put("table_message_is_outgoing_sms", (message.isOutgoingSMS() ? 1 : 0));
        values.put("table_message_email", message.getEmail());

        values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
        values.put("table_message_encrypt_message", message.getEncryptMessage());
        values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
        values.put("table_message_remote_path", message.getEncryptFileRemotePath());
        values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
        values.put("table_message_resend_count", message.getResendCount());
        values.put("table_message_exist_key", message.getIsExistKey());
        values.put("TABLE_MESSAGE_VERIFIED", (message.isVerified() ? 1 : 0));
        values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
        values.put("TABLE_MESSAGE_TITLE", message.getTitle());
        values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
        values.put("TABLE_MESSAGE_IS_VIDEO_URL", (message.isVideoUrl() ? 1 : 0));
        values.put("TABLE_MESSAGE_FIELD_PARENT_ID", message.getParentId());
        values.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
        values.put("TABLE_MESSAGE_PART_COUNT", message.getPartCount());
        values.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());

        // The calculation info, reply, live duration and file duration columns are put only when
        // their source is present, or for file duration only when the type is video. An insert
        // therefore leaves them unset, and an update through these values leaves the stored column
        // untouched. Linked objects are stored by their id, not their content.
        if (message.getZangiMessageInfo() != null) {
            values.put("msg_calulation_info", message.getZangiMessageInfo().getId());
        }
        if (message.getReplyMessage() != null) {
            values.put("reply_message_id", message.getReplyMessage().getId());
        }
        if (message.getLiveDuration() != null) {
            values.put("msg_Live_duration", message.getLiveDuration().getId());
        }
        if (message.getMessageType() == MessageType.video) {
            values.put("file_duration", message.getFileDuration());
        }

        return values;
    }

    /**
     * Used by every insert and by the full updates. Partial updates such as updateMessageByMsgId
     * use toContentValues instead, so chatWith stays as stored.
     */
    private ContentValues toContentValuesWithChat(ZangiMessage message) {
        ContentValues value = toContentValues(message);
        value.put("chatWith", message.getChat());
        return value;
    }

    /**
     * Inserts one row and returns its id. It returns -1 for a null message or a failed insert, and
     * on success also writes the id into the message. The group save methods use it for each part
     * of a grouped message.
     */
    private long insertMessageReturningId(ZangiMessage message) {
        long id = -1;
        if (message == null) {
            return -1;
        }
        try {
            // The chat is cleared before the values are built, so the chatWith stored for this row
            // is whatever getChat returns after that call.
            message.setChat(null);
            // insertOrThrow throws on failure instead of returning -1. A failure therefore reaches
            // the catch, and the method returns the initial -1.
            id = DatabaseManager.getWritableCoreDb(context).insertOrThrow("message", null, toContentValuesWithChat(message));
            message.setId(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, ex.getMessage());
        }
        return id;
    }

    /**
     * Turns a message into a one-line preview. Media types map to fixed resource strings, and file
     * messages are split into audio or generic file by the extension type of their file info.
     * Every other type returns the raw message text, which may be null. For example, an image
     * whose isGif is true previews as the gif string, and a text message previews as its own text.
     */
    private String getMessagePreviewText(ZangiMessage message) {
        String result;

        switch (message.getMessageType()) {
            case image:
            case thumb_image:
                // thumb_image shares the image branch, so a gif thumbnail previews the same as a
                // gif image.
                result = message.isGif() ? context.getString(R.string.gif_message) : context.getString(R.string.image_message);
                break;
            case sticker:
                result = context.getString(R.string.sticker_message);
                break;
            case voice:
                result = context.getString(R.string.voice_message);
                break;
            case video:
            case thumb_video:
                result = context.getString(R.string.video_message);
                break;
            case location:
                result = context.getString(R.string.location_message);
                break;
            case contact:
                result = context.getString(R.string.contact_message);
                break;
            case file:
                ZangiFileInfo fileInfo = message.getZangiFileInfo();
                // A file message without file info has nothing to classify, so its preview is an
                // empty string rather than null.
                if (fileInfo == null) {
                    result = "";
                    break;
                }
                FileExtensionType type = ImageFileUtils.getFileExtensionType(fileInfo.getFileType());
                switch (type) {
                    case AUDIO:
                        result = context.getString(R.string.audio_message);
                        break;
                    default:
                        result = context.getString(R.string.file_message);
                        break;
                }
                break;
            default:
                result = message.getMsg();
                break;
        }

        return result;
    }

    /**
     * Returns every message whose transfer finished, across all chats. The query has no ORDER BY,
     * so the order is whatever SQLite yields, reversed by the add at index 0.
     */
    public List<ZangiMessage> getCompletedTransferMessages(){
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        StringBuilder buffer = new StringBuilder();
        buffer.append("(");
        // This selects rows whose transfer status value equals transferDone's value.
        buffer.append("TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue());
        buffer.append(")");
        String where = buffer.toString();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            // A null database leaves the list empty rather than throwing.
            if (db != null) {
                cursor = db.query("message", allColumns, where, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        messages.add(0, sms);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // failures are not logged here; whatever was read so far is returned
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;

    }

    /**
     * Returns the chat's message with the highest message_id, skipping edit rows, or null when
     * there is none or the query fails. Ordering is by row id, not date, so a row inserted later
     * with an older date still wins.
     */
    public ZangiMessage getLastMessage(String chatWith) {
        ZangiMessage message = null;
        String where = "(" + "chatWith" + " = ? AND " + "type" + " != " + MessageType.edit.getValue() + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) return message;
            // String.valueOf turns a null chatWith into the text null, so such a call matches only
            // rows stored with that text.
            cursor = db.query("message", allColumns, where, new String[]{String.valueOf(chatWith)}, null, null, "message_id" + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                message = new ZangiMessage(cursor);
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Returns image, thumbnail, voice and video messages across all chats, each joined with its
     * live-duration row. SELECT * puts the joined columns after the message columns in the cursor.
     * Because of the outer join, messages without a live-duration row still appear, with the
     * joined columns null.
     */
    public List<ZangiMessage> getMediaMessagesWithLiveDuration() {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        String[] values = new String[5];
        // The parameters are the numeric type values as strings, and they are compared with the
        // stored type column.
        values[0] = String.valueOf(MessageType.image.getValue());
        values[1] = String.valueOf(MessageType.thumb_image.getValue());
        values[2] = String.valueOf(MessageType.thumb_video.getValue());
        values[3] = String.valueOf(MessageType.voice.getValue());
        values[4] = String.valueOf(MessageType.video.getValue());
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT * FROM message LEFT OUTER JOIN message_live_duration ON msg_Live_duration = message_live_duration_id WHERE ");
        buffer.append("(type = ? or type = ? or type = ? or type = ? or type = ?)");
        String string = buffer.toString();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db != null) {
                cursor = db.rawQuery(string, values);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        messages.add(0, sms);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Returns every message whose status column is 0 across all chats, in ascending message_id
     * order, and keeps that order because rows are appended.
     */
    public List<ZangiMessage> getPendingMessages() {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        String where = "(status == 0)";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db != null) {
                cursor = db.query("message", allColumns, where, null, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        messages.add(sms);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Searches message text in every chat for words starting with searchStr. The first pattern
     * matches at the start of the text and the second right after a space, so for hello both hello
     * world and say hello match but shello does not. Rows are read newest date first and inserted
     * at index 0, so the list comes back oldest first.
     */
    public List<ZangiMessage> searchMessagesByText(String searchStr) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        if (searchStr == null) return result;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String operator = " like ? ";
            if (searchStr.contains("%") || searchStr.contains("_")) {
                // '!' escapes the LIKE wildcards contained in the search text
                operator = " like ? " + " escape '!' ";
                // The escape character itself is doubled first so existing ! signs stay literal;
                // 50%_x becomes 50!%!_x. When the text has neither wildcard, no escape clause is
                // added and ! is left as it is.
                searchStr = searchStr.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }
            String where = "(" + "message_msg" + operator + " OR " + "message_msg" + operator + ")";
            if (db != null) {
                cursor = db.query("message", allColumns, where, new String[]{searchStr + "%", "% " + searchStr + "%"}, null, null, "date" + " DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        result.add(0, sms);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes only the image URL to the row with this message_id. A null message throws inside the
     * try and is only logged.
     */
    public void updateImageUrl(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("table_message_image_url", message.getImageUrl());
            // The id is concatenated in quotes rather than bound as an argument. The other
            // single-column updates keyed by message_id use the same form.
            db.update("message", value, "message_id" + "='" + message.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Counts the chat's finished media and file messages, then adds the join rows of its finished
     * link messages. It returns 0 for a null chat; after a failure it returns whatever was counted
     * before it.
     */
    public int countMediaMessages(final String chat) {
        int result = 0;
        if (chat == null) return result;
        int[] types = new int[4];
        types[0] = MessageType.image.getValue();
        types[1] = MessageType.video.getValue();
        types[2] = MessageType.voice.getValue();
        types[3] = MessageType.file.getValue();
        StringBuilder buffer = new StringBuilder();
        // Each type gets a (type = ? and transfer status = done) group, joined by or except after
        // the last. Four types therefore give three ors and four placeholders, matching values[1]
        // to values[4].
        for (int i = 0; i < types.length; i++) {
            if (i == types.length - 1) {
                buffer.append("(type = ?" + " and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")");
            } else {
                buffer.append("(type = ?" + " and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")").append(" or ");
            }
        }
        String where = "(chatWith = ? and (" + buffer.toString() + "))";
        // values[0] binds the chatWith placeholder, followed by one entry per type in the same
        // order as the groups.
        String[] values = new String[types.length + 1];
        values[0] = chat;
        for (int i = 0; i < types.length; i++) {
            values[i + 1] = String.valueOf(types[i]);
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db != null) {
                cursor = db.query("message", allColumns, where, values, null, null, null, null);
                if (cursor != null) {
                    // Only getCount is used; the rows themselves are never read.
                    result += cursor.getCount();
                    cursor.close();
                }

                // messages that carry a link preview
                types = new int[3];
                types[0] = MessageType.image.getValue();
                types[1] = MessageType.video.getValue();
                types[2] = MessageType.text.getValue();
                buffer = new StringBuilder();
                for (int i = 0; i < types.length; i++) {
                    if (i == types.length - 1) {
                        buffer.append("(type = ?" + " and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")");
                    } else {
                        buffer.append("(type = ?" + " and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")").append(" or ");
                    }
                }
                where = "(chatWith = ? and (" + buffer.toString() + "))";
                values = new String[types.length + 1];
                values[0] = chat;
                for (int i = 0; i < types.length; i++) {
                    values[i + 1] = String.valueOf(types[i]);
                }
                // The inner join yields one row per matching link, so a message with two links
                // adds two. An image or video message already counted above is counted again here
                // when it has links.
                String join = "INNER JOIN table_links ON msgId = table_links_msg_id";
                join += " WHERE ";
                String sortBy = " ORDER BY ";
                sortBy += "date" + " DESC ";
                String finalSql = "SELECT * FROM message" + " " + join + where + sortBy;
                cursor = db.rawQuery(finalSql, values);
                if (cursor != null) {
                    result += cursor.getCount();
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same two-step count as countMediaMessages, but voice is left out and text link messages are
     * counted whatever their transfer status. Returns 0 for a null chat or a null database.
     */
    public int countMediaAndFiles(final String chat) {
        int result = 0;
        if (chat == null) return result;
        Cursor cursor = null;

        int[] types = new int[3];
        types[0] = MessageType.image.getValue();
        types[1] = MessageType.video.getValue();
        types[2] = MessageType.file.getValue();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i == types.length - 1) {
                buffer.append("(type = ?" + " and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")");
            } else {
                buffer.append("(type = ?" + " and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")").append(" or ");
            }
        }
        String where = "(chatWith = ? and (" + buffer.toString() + "))";
        String[] values = new String[types.length + 1];
        values[0] = chat;
        for (int i = 0; i < types.length; i++) {
            values[i + 1] = String.valueOf(types[i]);
        }
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            // A null database returns 0 before either query runs.
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, values, null, null, null, null);
            if (cursor != null) {
                result += cursor.getCount();
                cursor.close();
            }

            // messages that carry a link preview; the last type is counted regardless of transfer status
            types = new int[3];
            types[0] = MessageType.image.getValue();
            types[1] = MessageType.video.getValue();
            types[2] = MessageType.text.getValue();
            buffer = new StringBuilder();
            for (int i = 0; i < types.length; i++) {
                if (i == types.length - 1) {
                    buffer.append("(type = ?)");
                } else {
                    buffer.append("(type = ? and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ") or ");
                }
            }
            where = "(chatWith = ? and (" + buffer.toString() + "))";
            values = new String[types.length + 1];
            values[0] = chat;
            for (int i = 0; i < types.length; i++) {
                values[i + 1] = String.valueOf(types[i]);
            }

            String join = "INNER JOIN table_links ON msgId = table_links_msg_id";
            join += " WHERE ";
            String sortBy = " ORDER BY ";
            sortBy += "date" + " DESC ";
            String finalSql = "SELECT * FROM message" + " " + join + where + sortBy;
            cursor = db.rawQuery(finalSql, values);
            if (cursor != null) {
                result += cursor.getCount();
                cursor.close();
            }

        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    /**
     * Rewrites the rows matching the message's msgId from the whole message except date and
     * chatWith, so the original timestamp and chat stay as stored.
     */
    public void updateMessageByMsgId(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = toContentValues(message);
            // The date is removed after building, so an edit or status change cannot move the
            // message within date-ordered pages.
            value.remove("date");
            db.update("message", value, "msgId" + " = ?", new String[]{String.valueOf(message.getMsgId())});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Changes msgId on every row that has oldMsgId; nothing happens when either id is null.
     */
    public void updateMsgId(String oldMsgId, String newMsgId) {
        if (oldMsgId == null || newMsgId == null) return;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("msgId", newMsgId);
            db.update("message", value, "msgId = ?", new String[]{oldMsgId});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Counts the chat's message rows; 0 for a null chat or when the query fails.
     */
    public int countMessages(String chatWith) {
        if (chatWith == null) return 0;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) return 0;
            // queryNumEntries returns a long, which is narrowed to int here.
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "message", "chatWith = ?", new String[]{chatWith});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
            return 0;
        }
    }

    /**
     * Writes only the part list of a grouped message to the row with its message_id. The save
     * methods call it after the parts are inserted, when the parent's id is already known.
     */
    public void updateGroupMessagesIds(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
            db.update("message", value, "message_id" + "='" + message.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Updates text, status, crypt info, info, resend count, key flag and transfer status on every
     * row with the message's msgId. A null message or msgId does nothing.
     */
    public void updateMessageStatus(ZangiMessage message) {
        if (message == null || message.getMsgId() == null) return;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("message_msg", message.getMsg());
            value.put("status", message.getStatus().getValue());
            value.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            value.put("info", message.getMsgInfo());
            value.put("table_message_resend_count", message.getResendCount());
            value.put("table_message_exist_key", message.getIsExistKey());
            value.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());
            db.update("message", value, "msgId" + " = ?", new String[]{message.getMsgId()});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Reports whether the chat has any group_create message. Only message_id is fetched, since
     * just the row count matters. A null database makes query throw, and the catch turns that into
     * false.
     */
    public boolean hasGroupCreateMessage(String chatWith) {
        boolean result = false;
        if (chatWith == null) return result;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "chatWith" + " = ? AND " + "type" + " == " +
                    MessageType.group_create.getValue() + ")";
            cursor = db.query("message", new String[]{"message_id"}, where, new String[]{chatWith}, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns one page of a chat's messages, skipping edit and crypt rows, each joined with its
     * message_info row. pageNum is used directly as the row offset. With pageSize 20 and pageNum
     * 40 the query reads rows 41 to 60 counting from the newest date, and the add at index 0
     * returns them oldest first.
     */
    public List<ZangiMessage> getMessagesPage(String chatWith, final int pageSize, final int pageNum) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        if (chatWith == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            int start = pageNum;
            // SQLite's LIMIT offset,count form, so start is the number of rows skipped.
            String limit = start + "," + pageSize;
            if (db == null) return result;
            String chat = chatWith;
            String type = String.valueOf(MessageType.edit.getValue());
            String type1 = String.valueOf(MessageType.crypt.getValue());
            String NEW_MESSAGE_TABLE = "message";
            StringBuilder buffer = new StringBuilder();
            buffer.append("SELECT * FROM " + NEW_MESSAGE_TABLE + " LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE ");
            buffer.append("(chatWith = ? AND type != ? AND type != ?)");
            String sortBy = " ORDER BY ";
            String col = "date";
            sortBy += col + " DESC ";
            String finalSql = buffer.toString() + sortBy + " LIMIT " + limit;

            cursor = db.rawQuery(finalSql, new String[]{chat, type, type1});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage message = messageFromCursor(cursor);
                    result.add(0, message);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns the chat's incoming messages with seen = 0, in ascending message_id order.
     */
    public List<ZangiMessage> getUnseenIncomingMessages(String chatWith) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "isIncoming" + " = 1 AND " + "seen" + " = 0 AND " +
                    "chatWith" + " = ?)";
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{String.valueOf(chatWith)}, null, null, "message_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns up to seven of the chat's incoming messages whose status is delivery, newest date
     * first. Unlike the page queries, rows are appended in cursor order and not reversed.
     */
    public List<ZangiMessage> getLastDeliveredIncomingMessages(String chatWith) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "status" + " = " + MessageStatus.delivery.getValue() + " AND " +
                    "chatWith" + " = ? AND " + "isIncoming" + " = 1 )";

            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{String.valueOf(chatWith)}, null, null, "date" + " DESC", "7");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same selection as getLastDeliveredIncomingMessages, but capped at six rows and returning
     * preview strings newest first. Text entries may therefore be null.
     */
    public List<String> getLastMessagePreviews(String chatWith) {
        List<String> result = new ArrayList<String>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "status" + " = " + MessageStatus.delivery.getValue() + " AND " +
                    "chatWith" + " = ? AND " + "isIncoming" + " = 1 )";

            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{String.valueOf(chatWith)}, null, null, "date" + " DESC", "6");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(getMessagePreviewText(sms));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes only the title to the row with the message's message_id.
     */
    public void updateTitle(ZangiMessage messages) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("TABLE_MESSAGE_TITLE", messages.getTitle());
            db.update("message", value, "message_id" + "='" + messages.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Updates most content, status and encryption columns on every row with the message's msgId.
     * Date, chatWith, type, title, aspect ratio, the read and direction flags, ids and linked
     * objects are left as stored.
     */
    public void updateAllFields(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("status", message.getStatus().getValue());
            value.put("message_edit", message.isEdited());
            value.put("file_size", message.getFileSize());
            // file_duration is written here for every type, while toContentValues writes it only
            // for video.
            value.put("file_duration", message.getFileDuration());
            value.put("extra", message.getExtra());
            value.put("message_msg", message.getMsg());
            value.put("table_message_image_url", message.getImageUrl());
            value.put("table_message_is_outgoing_sms", (message.isOutgoingSMS() ? 1 : 0));
            value.put("table_message_email", message.getEmail());
            value.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
            value.put("table_message_encrypt_message", message.getEncryptMessage());
            value.put("table_message_encrypt_info", message.getEncryptMessageInfo());
            value.put("table_message_remote_path", message.getEncryptFileRemotePath());
            value.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            value.put("table_message_resend_count", message.getResendCount());
            value.put("table_message_exist_key", message.getIsExistKey());
            value.put("TABLE_MESSAGE_VERIFIED", (message.isVerified() ? 1 : 0));
            value.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            value.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            value.put("TABLE_MESSAGE_IS_VIDEO_URL", (message.isVideoUrl() ? 1 : 0));
            value.put("TABLE_MESSAGE_FIELD_PARENT_ID", message.getParentId());
            value.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
            value.put("TABLE_MESSAGE_PART_COUNT", message.getPartCount());
            value.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());
            db.update("message", value, "msgId" + " = ?", new String[]{String.valueOf(message.getMsgId())});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }

    }


    /**
     * Returns the row with this message_id. It returns null for id 0, no match or a failure. If
     * several rows matched, the loop would keep the last one read.
     */
    public ZangiMessage getMessageById(long id) {
        ZangiMessage result = null;
        if (id == 0) {
            return result;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) return result;
            String where = "message_id" + "='" + id + "'";
            cursor = db.query("message", allColumns, where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result = sms;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Writes only the canonical URL to the row with the message's message_id.
     */
    public void updateCanonicalUrl(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            db.update("message", value, "message_id" + "='" + message.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Returns a message whose extra column equals the argument, or null. With no ORDER BY and a
     * loop that keeps the last row read, SQLite's row order decides which of several matches wins.
     */
    public ZangiMessage getMessageByExtra(String extra) {
        ZangiMessage result = null;
        if (extra == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "extra" + " = ?)";
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{extra}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result = sms;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the chat's incoming messages flagged isUnread, in ascending message_id order. This
     * reads the isUnread flag, while getUnseenIncomingMessages reads seen.
     */
    public List<ZangiMessage> getUnreadIncomingMessages(String chatWith) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();

        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "isIncoming" + " = 1 AND " + "isUnread" + " = 1 AND " +
                    "chatWith" + " = ?)";
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{String.valueOf(chatWith)}, null, null, "message_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Loads a chat's messages either from a known row id or by offset. A negative lastMsgId pages
     * like getMessagesPage with LIMIT pageNum,pageSize, since message_id >= a negative value
     * matches every row. A non-negative one reads every message from that id upward. With pageSize
     * 20 and lastMsgId 500, 35 rows from id 500 on are all returned, while only 5 rows trigger the
     * paged fallback.
     */
    public List<ZangiMessage> getMessagesBeforeId(String chatWith, final int pageSize, final int pageNum, final long lastMsgId) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        if (chatWith == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            int start = pageNum;
            String limit = "";
            long lastId = lastMsgId;
            if (lastId < 0) {
                limit = (start) + "," + pageSize;
            }
            if (db == null) return result;
            // TimingLogger writes its splits to the log only when its tag is loggable at VERBOSE
            // level.
            TimingLogger timings = new TimingLogger("asd", "pf -> getMessages");
            timings.addSplit("A");
            StringBuilder buffer = new StringBuilder();
            buffer.append("SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE ");
            // For a non-negative lastMsgId the first query has no LIMIT, so every message from
            // lastMsgId onward is read at once.
            buffer.append("(chatWith = ? AND message_id>= ? )");
            String sortBy = " ORDER BY ";
            String col = "date";
            sortBy += col + " DESC ";
            String finalSql = buffer.toString() + sortBy + (limit.isEmpty() ? "" : " LIMIT " + limit);
            cursor = db.rawQuery(finalSql, new String[]{chatWith, String.valueOf(lastId)});

            timings.addSplit("B");
            timings.dumpToLog();
            // fewer rows than a page since lastMsgId: fall back to a plain paged query
            if (cursor != null && lastId >= 0 && cursor.getCount() < pageSize) {
                cursor.close();
                limit = (start) + "," + pageSize;

                String where = "(" + "chatWith" + " = ?" + " AND " + "type" + " != " + MessageType.crypt.ordinal() + ")";
                // The fallback is a plain allColumns query, so these rows come without the
                // message_info columns the first query joins in. It filters out one type, where
                // the first query filters none.
                cursor = db.query("message", allColumns, where, new String[]{chatWith}, null, null, "date" + " DESC", limit);
            }
            // Whichever cursor is left is read date-descending and inserted at index 0, giving the
            // oldest message first.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(0, sms);
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Delegates with group set to false.
     */
    public ZangiMessage getMessageByMsgId(String msgId) {
        return getMessageByMsgIdFlag(msgId, false);
    }

    /**
     * Writes only the description to the row with the message's message_id.
     */
    public void updateDescription(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            db.update("message", value, "message_id" + "='" + message.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /** Reads a row of the old conversations table into a message. */
    private ZangiMessage readMessage(Cursor cursor) {
        ZangiMessage message = new ZangiMessage();
        int dateIndex = cursor.getColumnIndex("date");
        int chatWithIndex = cursor.getColumnIndex("chatWith");
        int fromIndex = cursor.getColumnIndex("msgFrom");
        int toIndex = cursor.getColumnIndex("msgTo");
        int msgIndex = cursor.getColumnIndex("message");
        int extraIndex = cursor.getColumnIndex("extra");
        int infIdex = cursor.getColumnIndex("info");
        int typeInex = cursor.getColumnIndex("type");
        int fileSizeIndex = cursor.getColumnIndex("file_size");
        int file_durationIndex = cursor.getColumnIndex("file_duration");
        int message_id = cursor.getColumnIndex("msgId");
        cursor.getColumnIndex("isDelivered");
        int unreadIndex = cursor.getColumnIndex("isUnread");
        int statuIndex = cursor.getColumnIndex("status");
        int isIncomingIndex = cursor.getColumnIndex("isIncoming");
        int isGroupIndex = cursor.getColumnIndex("isGroup");
        int isSeenIndex = cursor.getColumnIndex("seen");
        cursor.getColumnIndex("seenDelivered");
        // typeIndex holds the row's type value, not a column index. It is read before the setters
        // because it decides whether extra is also copied into the file path.
        int typeIndex = cursor.getInt(typeInex);

        // outgoing file messages keep their local path in the extra column
        if (((typeIndex == MessageType.image.getValue()) || (typeIndex == MessageType.thumb_image.getValue()) || (typeIndex == MessageType.video.getValue())
                || (typeIndex == MessageType.thumb_video.getValue()) || (typeIndex == MessageType.voice.getValue()) || (typeIndex == MessageType.file.getValue()))
                && cursor.getInt(isIncomingIndex) == 0) {
            String path = cursor.getString(extraIndex);
            message.setFilePath(path);
        }
        // The stored int is turned back into the enum through the helper; status is converted the
        // same way below.
        message.setMessageType(MessageTypeHelper.Companion.messageTypeFromInt(typeIndex));
        message.setTime(cursor.getLong(dateIndex));
        message.setChat(cursor.getString(chatWithIndex));
        message.setFrom(cursor.getString(fromIndex));
        message.setTo(cursor.getString(toIndex));
        message.setMsg(cursor.getString(msgIndex));
        message.setExtra(cursor.getString(extraIndex));
        message.setMsgInfo(cursor.getString(infIdex));
        message.setMsgId(cursor.getString(message_id));
        message.setFileDuration(cursor.getInt(file_durationIndex));
        message.setUnread(1 == cursor.getInt(unreadIndex));
        message.setStatus(MessageStatusHelper.Companion.messageTypeFromInt(cursor.getInt(statuIndex)));
        message.setFileSize(cursor.getLong(fileSizeIndex));
        message.setIncoming(1 == cursor.getInt(isIncomingIndex));
        message.setGroup(1 == cursor.getInt(isGroupIndex));
        message.setSeen(1 == cursor.getInt(isSeenIndex));
        return message;
    }

    /**
     * Returns messages whose transfer status value is above transferDone's, across all chats, in
     * ascending message_id order.
     */
    public List<ZangiMessage> getActiveTransferMessages() {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "TABLE_MESSAGE_TRANSFER_STATUS" + " >" + MessageTransferStatus.transferDone.getValue()  + ")";
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, null, null, null, "message_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Writes only the video-URL flag, passed as the boolean itself, to the row with the message's
     * message_id.
     */
    public void updateVideoUrl(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl());
            db.update("message", value, "message_id" + "='" + message.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Rewrites every column that toContentValuesWithChat produces, date and chatWith included, on
     * all rows with the message's msgId.
     */
    public void updateMessageFull(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = toContentValuesWithChat(message);
            db.update("message", value, "msgId" + " = ?", new String[]{String.valueOf(message.getMsgId())});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Writes only the aspect ratio to the row with the message's message_id.
     */
    public void updateAspectRatio(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("table_message_aspect_ratio", message.getAspectRatio());
            db.update("message", value, "message_id" + "='" + message.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }


    /**
     * Searches one chat by text, sender or date, depending on searchBy. The first switch runs
     * outside the try, so a null searchBy throws to the caller. Text and sender searches match the
     * term anywhere in the field. The date search returns rows whose date is at or after the
     * argument.
     */
    public List<ZangiMessage> searchMessages(String searchStr, String chatWith, SearchBy searchBy) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        if (searchStr == null) return result;
        String orderBy = "";
        String field;
        switch (searchBy) {
            case MESSAGE:
                field = "message_msg";
                break;
            case CONTACTS:
                field = "msgFrom";
                break;
            case DATE:
                field = "date";
                break;
            default:
                field = "";
                break;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String operator = " like ? ";
            String oArg = searchStr;
            // Wildcards in the term are escaped with ! as in searchMessagesByText, and the escaped
            // form goes into oArg.
            if (searchStr.contains("%") || searchStr.contains("_")) {
                operator = " like ? " + " escape '!' ";
                oArg = searchStr.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }
            String[] args = new String[]{""};
            String where;
            switch (searchBy) {
                case MESSAGE:
                case CONTACTS:
                    where = "(" + "chatWith" + " = ?" + " and ( " + field + operator + " OR " + field + operator + "))";
                    // The chat binds first and the two patterns after; for cat the patterns are
                    // %cat% and % cat%. Rows sort newest first and are then reversed, so the list
                    // is oldest first.
                    args = new String[]{String.valueOf(chatWith), "%" + oArg + "%", "% " + oArg + "%"};
                    orderBy = " DESC";
                    break;
                case DATE:
                    where = "(" + "chatWith" + " = ?" + " and ( " + field + " >= ?))";
                    args = new String[]{String.valueOf(chatWith), oArg};
                    // Here rows sort oldest first, so after the reversal the list runs newest
                    // first, the opposite of the text searches.
                    orderBy = " ASC";
                    break;
                default:
                    where = "";
                    break;
            }
            String sort = "date" + orderBy;
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, args, null, null, sort, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(0, sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns every file-type message across all chats, in ascending message_id order.
     */
    public List<ZangiMessage> getFileMessages() {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = "(" + "type" + " = " + MessageType.file.getValue() + ")";
            if (db == null) return messages;
            cursor = db.query("message", allColumns, where, null, null, null, "message_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    messages.add(sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Sets status to seen on all of the chat's incoming rows and returns how many rows changed.
     * The separate seen column is not touched, unlike in markMessageSeen.
     */
    public int markChatAsSeen(String chatWith) {
        int result = 0;
        if (chatWith == null) return 0;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            String where = "( " + "isIncoming" + " = 1 AND " +
                    "chatWith" + " = ?" + " )";
            ContentValues value = new ContentValues();
            value.put("status", MessageStatus.seen.getValue());
            result = db.update("message", value, where, new String[]{chatWith});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the chat's image, thumbnail and video messages, or only those whose transfer is done
     * when checkTransferStatus is true. Rows are read highest message_id first and then reversed,
     * so the list starts from the oldest row id.
     */
    public List<ZangiMessage> getMediaMessagesForChat(String chatWith, boolean checkTransferStatus) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        if (chatWith == null) return result;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = null;
            if (checkTransferStatus) {
                where = "(" + "chatWith" + " = ? and (" + "type" + " = " + MessageType.image.getValue() + " or "
                        + "type" + " = " + MessageType.thumb_image.getValue() + " or "
                        + "type" + " = " + MessageType.thumb_video.getValue() + " or "
                        + "type" + " = " + MessageType.video.getValue() + ") and " + "TABLE_MESSAGE_TRANSFER_STATUS" + " = " + MessageTransferStatus.transferDone.getValue() + ")";
            } else {
                where = "(" + "chatWith" + " = ? and (" + "type" + " = " + MessageType.image.getValue() + " or "
                        + "type" + " = " + MessageType.thumb_image.getValue() + " or "
                        + "type" + " = " + MessageType.thumb_video.getValue() + " or "
                        + "type" + " = " + MessageType.video.getValue() + "))";
            }

            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{chatWith}, null, null, "message_id" + " DESC", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(0, sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Inserts a message and, when it carries parts, inserts each part with the parent's new id as
     * its parent id, then records the part ids on the parent row. With parts stored as ids 12 and
     * 13 and aspect ratios 1.5 and 0.75, the recorded string is 12/1.5,13/0.75, with a trailing
     * comma.
     */
    public void insertMessageWithGroup(ZangiMessage message) {
        if (message == null) return;
        try {
            // The part list is read before the insert and set back on the message afterwards, once
            // its id is assigned.
            ArrayList<ZangiMessage> grMessages = message.getGroupMessagesSet();
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            // If this parent insert throws, the catch skips every part, so no part is stored
            // without a parent id.
            long id = db.insertOrThrow("message", null, toContentValuesWithChat(message));
            message.setId(id);
            message.setGroupMessagesSet(grMessages);
            if (grMessages != null && !grMessages.isEmpty()) {
                // stored as "id/aspectRatio," per inserted part
                StringBuilder buffer = new StringBuilder();
                for (ZangiMessage gm : grMessages) {
                    gm.setParentId(id);
                    long gmId = insertMessageReturningId(gm);
                    // A part whose insert failed is left out of the list; the other parts are
                    // still recorded.
                    if (gmId != -1) {
                        buffer.append(gmId).append("/" + gm.getAspectRatio()).append(",");
                    }
                }
                // The parent row is updated only when at least one part was stored. Otherwise its
                // part-list column keeps the value inserted above.
                if (!TextUtils.isEmpty(buffer.toString())) {
                    message.setGroupMessagesIds(buffer.toString());
                    updateGroupMessagesIds(message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Lists a chat's messages for a media category, optionally filtered by a name. LINK reads link
     * messages joined with their links. FILE and MEDIA read matching rows and expand grouped
     * parts. ALL combines media and file rows with link rows and ignores fileName. A null category
     * makes the switch throw inside the try, so the list comes back empty.
     */
    public List<ZangiMessage> getMessagesByFilter(String chatWith, String fileName, MediaCategory category) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        if (chatWith == null) {
            return messages;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = null;
            int[] types = null;
            switch (category) {
                case LINK:
                    types = new int[3];
                    types[0] = MessageType.image.getValue();
                    types[1] = MessageType.video.getValue();
                    types[2] = MessageType.text.getValue();
                    break;
                case MEDIA:
                    types = new int[3];
                    types[0] = MessageType.image.getValue();
                    types[1] = MessageType.video.getValue();
                    types[2] = MessageType.voice.getValue();
                    break;
                case FILE:
                    types = new int[1];
                    types[0] = MessageType.file.getValue();
                    break;
                case ALL:
                    types = new int[4];
                    types[0] = MessageType.image.getValue();
                    types[1] = MessageType.video.getValue();
                    types[2] = MessageType.voice.getValue();
                    types[3] = MessageType.file.getValue();
                    break;
                default:
                    types = new int[4];
                    types[0] = MessageType.image.getValue();
                    types[1] = MessageType.video.getValue();
                    types[2] = MessageType.voice.getValue();
                    types[3] = MessageType.file.getValue();
                    break;
            }
            // Builds one placeholder per type joined by or; three types give type = ? or type = ?
            // or type = ?.
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < types.length; i++) {
                if (i == types.length - 1) {
                    buffer.append("type = ?");
                } else {
                    buffer.append("type = ?").append(" or ");
                }
            }

            String likeArg = null;
            if (fileName != null && !fileName.isEmpty()) {
                if (category == MediaCategory.LINK) {
                    likeArg = "%" + fileName + "%";
                    where = "(chatWith = ? and (" + buffer.toString() + ") and " + "message_msg" + " like ?)";
                } else {
                    // Non-link searches look in the info text for a fileName entry whose value
                    // begins with the term; for report the pattern is %"fileName":"report%"%. Link
                    // searches match the term anywhere in the message text.
                    likeArg = "%\"fileName\":\"" + fileName + "%\"%";
                    where = "(chatWith = ? and (" + buffer.toString() + ") and " + "info" + " like ?)";
                }
            } else {
                where = "(chatWith = ? and (" + buffer.toString() + "))";
            }

            String[] values = new String[types.length + 1];
            values[0] = chatWith;
            for (int i = 0; i < types.length; i++) {
                values[i + 1] = String.valueOf(types[i]);
            }
            // The like argument goes last because its placeholder follows the type placeholders in
            // the where clause.
            String[] whereArgs = values;
            if (likeArg != null) {
                whereArgs = Arrays.copyOf(values, values.length + 1);
                whereArgs[values.length] = likeArg;
            }

            if (db == null) return messages;

            if (category == MediaCategory.LINK) {
                String join = "INNER JOIN table_links ON msgId = table_links_msg_id";
                join += " WHERE ";
                String sortBy = " ORDER BY ";
                sortBy += "date" + " DESC ";
                // Link rows come from a raw join so that each row also carries the link columns
                // that MessageLink reads below.
                String finalSql = "SELECT * FROM message" + " " + join + where + sortBy;
                cursor = db.rawQuery(finalSql, whereArgs);
            } else if (category != MediaCategory.ALL) {
                cursor = db.query("message", allColumns, where, whereArgs, null,
                        null, "message_id" + " DESC", null);
            } else {
                // ALL rebuilds the where clause without the name filter and binds values, which
                // has no like argument. It reads these rows highest row id first, without
                // filtering on transfer status or expanding parts.
                String w = "(chatWith = ? and (" + buffer.toString() + "))";
                cursor = db.query("message", allColumns, w, values, null,
                        null, "message_id" + " DESC", null);
                if (cursor.moveToFirst()) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        messages.add(sms);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // ALL also includes the messages that carry a link preview
                int[] linkTypes = new int[3];
                linkTypes[0] = MessageType.image.getValue();
                linkTypes[1] = MessageType.video.getValue();
                linkTypes[2] = MessageType.text.getValue();
                StringBuilder linkBuffer = new StringBuilder();
                for (int i = 0; i < linkTypes.length; i++) {
                    if (i == linkTypes.length - 1) {
                        linkBuffer.append("type = ?");
                    } else {
                        linkBuffer.append("type = ?").append(" or ");
                    }
                }
                String linkWhere = "(chatWith = ? and (" + linkBuffer.toString() + "))";
                String[] linkValues = new String[linkTypes.length + 1];
                linkValues[0] = chatWith;
                for (int i = 0; i < linkTypes.length; i++) {
                    linkValues[i + 1] = String.valueOf(linkTypes[i]);
                }
                // Each link row becomes its own message with one link attached. A message with
                // several links therefore appears several times, after all the media and file
                // rows.
                cursor = db.rawQuery("SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE "
                        + linkWhere + " ORDER BY date DESC ", linkValues);
                if (cursor.moveToFirst()) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        sms.addLink(new MessageLink(cursor));
                        messages.add(sms);
                    } while (cursor.moveToNext());
                }
            }

            // For ALL, the cursor here is the link cursor already read above. Neither branch below
            // matches ALL, so nothing more is added.
            if (cursor != null && cursor.moveToFirst()) {
                // LINK rows are read date-descending and inserted at index 0, so they come back
                // oldest first, with one entry per link.
                if (category == MediaCategory.LINK) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        MessageLink link = new MessageLink(cursor);
                        sms.addLink(link);
                        messages.add(0, sms);
                    } while (cursor.moveToNext());
                } else if (category != MediaCategory.ALL) {
                    do {
                        ZangiMessage sms = messageFromCursor(cursor);
                        // Only finished or never-transferred messages are listed. Their grouped
                        // parts below are added even when the parent itself is not.
                        if (sms.getTransferStatus().getValue() == MessageTransferStatus.transferDone.getValue() || sms.getTransferStatus().getValue() == MessageTransferStatus.transferNone.getValue()) {
                            messages.add(sms);
                        }
                        if (sms.getMessagesIdsList() != null && !sms.getMessagesIdsList().isEmpty()) {
                            // Each part is fetched by its row id in a separate query and added
                            // right after its parent; ids that no longer resolve are skipped.
                            for (int i = 0; i < sms.getMessagesIdsList().size(); i++) {
                                long id = sms.getMessagesIdsList().get(i);
                                ZangiMessage item = getMessageById(id);
                                if (item != null) {
                                    messages.add(item);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Binds the message to the conversation by setting its conversation id and object. It then
     * rewrites the full row, chatWith and date included, on every row with its msgId.
     */
    public void updateConversation(Conversation conversation, ZangiMessage message) {
        if (message == null || conversation == null) return;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            message.setConvId(conversation.getConversationFildId());
            message.setConversation(conversation);
            db.update("message", toContentValuesWithChat(message), "msgId" + " = ?", new String[]{String.valueOf(message.getMsgId())});
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Deletes every row with this msgId. Null or empty ids and a null database do nothing.
     */
    public void deleteByMsgId(String msgId) {
        if (msgId == null || msgId.equals("")) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) return;
            String where = "msgId = ?";
            db.delete("message", where, new String[]{msgId});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Returns the message with this msgId, or null. When several rows share the msgId, the loop
     * keeps the last one read.
     */
    public ZangiMessage getMessageByMsgIdFlag(String id, boolean group) {
        ZangiMessage result = null;
        if (id == null) {
            return result;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            String where = null;
            if (group) {
                where = "(" + "msgId" + " = ?)";
            } else {
                where = "(" + "msgId" + " = ?)";
            }
            if (db == null) return result;
            cursor = db.query("message", allColumns, where, new String[]{id}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result = sms;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads every row of the old conversations table through the database the caller passes,
     * newest _id first, and marks each message as non-group. The caller keeps ownership of the
     * database. The elapsed time is logged even when the read fails.
     */
    public List<ZangiMessage> getConversationHistory(SQLiteDatabase db) {
        long startTime = System.currentTimeMillis();
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            // A null db throws here, and the catch returns the empty list.
            cursor = db.query("zibil_conversations", conversationColumns, null, null, null, null, "_id" + " DESC");
            if (cursor.moveToFirst()) {
                do {
                    ZangiMessage msg = readMessage(cursor);
                    msg.setGroup(false);
                    result.add(msg);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.info(logTag, "!!!!!getZangiChatHistoryList Duration=" + (System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * Inserts a message through the caller's database with a hand-built column set. conv_id comes
     * from the conversation, not the message. ext, relID, message_edit, aspect ratio, image URL,
     * transfer id, byte data and the linked calculation, reply and live-duration ids are not
     * written, and grouped parts are not saved.
     */
    public void saveMessage(Conversation conversation, ZangiMessage message, SQLiteDatabase db) {
        if (message == null || conversation == null) return;
        try {
            ContentValues value = new ContentValues();
            value.put("date", message.getTime());
            value.put("msgId", message.getMsgId());
            value.put("chatWith", message.getChat());
            value.put("msgFrom", message.getFrom());
            value.put("table_message_email", message.getEmail());
            value.put("table_message_is_outgoing_sms", (message.isOutgoingSMS() ? 1 : 0));
            value.put("msgTo", message.getTo());
            value.put("message_msg", message.getMsg());
            value.put("extra", message.getExtra());
            value.put("info", message.getMsgInfo());
            value.put("type", message.getMessageType().getValue());
            value.put("file_size", message.getFileSize());
            value.put("isUnread", (message.isUnread() ? 1 : 0));
            value.put("status", message.getStatus().getValue());
            value.put("isIncoming", (message.isIncoming() ? 1 : 0));
            value.put("isGroup", (message.isGroup() ? 1 : 0));
            value.put("seen", (message.isSeen() ? 1 : 0));
            value.put("conv_id", conversation.getConversationFildId());

            value.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
            value.put("table_message_encrypt_message", message.getEncryptMessage());
            value.put("table_message_encrypt_info", message.getEncryptMessageInfo());
            value.put("table_message_remote_path", message.getEncryptFileRemotePath());
            value.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            value.put("table_message_resend_count", message.getResendCount());
            value.put("table_message_exist_key", message.getIsExistKey());
            value.put("TABLE_MESSAGE_VERIFIED", (message.isVerified() ? 1 : 0));
            value.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            value.put("TABLE_MESSAGE_TITLE", message.getTitle());
            value.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            value.put("TABLE_MESSAGE_IS_VIDEO_URL", (message.isVideoUrl() ? 1 : 0));
            value.put("TABLE_MESSAGE_FIELD_PARENT_ID", message.getParentId());
            value.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
            value.put("TABLE_MESSAGE_PART_COUNT", message.getPartCount());
            value.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());
            if (message.getMessageType() == MessageType.video) {
                value.put("file_duration", message.getFileDuration());
            }

            // insert returns -1 instead of throwing when the row cannot be added, and that -1 is
            // stored as the message id.
            long tId = db.insert("message", null, value);

            message.setId(tId);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Same as insertMessageWithGroup, but the conversation's id is set on the message first, so
     * the parent row is stored with its conv_id.
     */
    public void saveMessage(Conversation conversation, ZangiMessage message) {
        if (message == null || conversation == null) return;
        try {
            ArrayList<ZangiMessage> grMessages = message.getGroupMessagesSet();
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            message.setConvId(conversation.getConversationFildId());
            long id = db.insertOrThrow("message", null, toContentValuesWithChat(message));
            message.setId(id);
            message.setGroupMessagesSet(grMessages);
            if (grMessages != null && !grMessages.isEmpty()) {
                StringBuilder buffer = new StringBuilder();
                for (ZangiMessage gm : grMessages) {
                    gm.setParentId(id);
                    long gmId = insertMessageReturningId(gm);
                    if (gmId != -1) {
                        buffer.append(gmId).append("/" + gm.getAspectRatio()).append(",");
                    }
                }
                if (!TextUtils.isEmpty(buffer.toString())) {
                    message.setGroupMessagesIds(buffer.toString());
                    updateGroupMessagesIds(message);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Inserts a single row with no part handling. On failure the message keeps its previous id.
     */
    public void addMessage(ZangiMessage message) {
        if (message == null) return;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            long id = db.insertOrThrow("message", null, toContentValuesWithChat(message));
            message.setId(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Removes every message row in every chat.
     */
    public void deleteAllMessages() {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) return;
            db.delete("message", null, null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }

    }

    /**
     * Removes all messages of one chat; null or empty chats are ignored.
     */
    public void deleteMessagesByChat(String chat) {
        if (chat == null || chat.equals("")) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) return;
            String where = "chatWith = ?";
            db.delete("message", where, new String[]{chat});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Removes the row with this message_id; ids below 1 are ignored.
     */
    public void deleteMessageById(long id) {
        if (id<1) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db == null) return;
            String where = "message_id" + " = '" + id + "'";
            db.delete("message", where, null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Returns the msgId of every message in the chat with the given type. type is an int, so it
     * goes into the SQL as a plain number. A null or empty chat returns an empty list.
     */
    public List<String> getMsgIdsByChatAndType(String chatWith, final int type) {
        List<String> result = new ArrayList<String>();
        if (chatWith == null || chatWith.equals("")) return result;
        Cursor cursor = null;
        String[] columns = new String[]{"msgId"};
        String where = "(" + "chatWith" + " = ? AND " + "type" + " == " + type + ")";
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) return result;
            cursor = db.query("message", columns, where, new String[]{chatWith}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(cursor.getColumnIndex("msgId")));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the msgId of every message of the given type across all chats, in SQLite's row
     * order.
     */
    public List<String> getMsgIdsByType(final int type) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        String[] columns = new String[]{"msgId"};
        String where = "(" + "type" + " == " + type + ")";
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) return result;
            cursor = db.query("message", columns, where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(cursor.getColumnIndex("msgId")));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Sets seen to 1 and status to seen on every row whose msgId equals id. chatId is only checked
     * for null and is not part of the condition. A null id becomes the text null through
     * String.valueOf.
     */
    public void markMessageSeen(String chatId, String id) {
        if (chatId == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues value = new ContentValues();
            value.put("seen", 1);
            value.put("status", MessageStatus.seen.getValue());

            String where = "msgId" + " = ?";
            db.update("message", value, where, new String[]{String.valueOf(id)});

        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Returns a conversation's messages through the caller's database, oldest date first. It uses
     * a reduced projection without the encryption, link and transfer-status columns. A convId of 0
     * returns an empty list.
     */
    public List<ZangiMessage> getMessagesByConversation(long convId, SQLiteDatabase db) {
        List<ZangiMessage> result = new ArrayList<ZangiMessage>();
        if (convId == 0) {
            return result;
        }
        Cursor cursor = null;
        String[] columns = new String[]{"message_id", "chatWith",
                "date", "msgFrom", "msgTo",
                "message_msg", "extra", "info", "type",
                "file_size", "file_duration", "msgId",
                "relID", "isIncoming", "isUnread",
                "status", "isGroup", "seen", "conv_id", "msg_file_transfer_id"};
        try {
            // convId is a long, so it goes into the SQL as a number.
            String where = "(" + "conv_id" + " = " + convId + " )";
            if (db == null) return result;
            cursor = db.query("message", columns, where, null, null, null, "date" + " DESC",
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage sms = messageFromCursor(cursor);
                    result.add(0, sms);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes by message_id through the caller's database, with the id bound as an argument and no
     * lower-bound check.
     */
    public void deleteMessageById(long id, SQLiteDatabase db) {
        try {
            db.delete("message", "message_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }

    /**
     * Writes chat, sender, recipient, email, the outgoing-SMS flag and part count to the row with
     * msg's message_id, through the caller's database.
     */
    public void updatePartialFields(ZangiMessage msg, SQLiteDatabase db) {
        try {
            ContentValues value = new ContentValues();
            value.put("chatWith", msg.getChat());
            value.put("msgFrom", msg.getFrom());
            value.put("table_message_email", msg.getEmail());
            value.put("table_message_is_outgoing_sms", (msg.isOutgoingSMS() ? 1 : 0));
            value.put("msgTo", msg.getTo());
            value.put("TABLE_MESSAGE_PART_COUNT", msg.getPartCount());
            db.update("message", value, "message_id" + "='" + msg.getId() + "'", null);
        } catch (Exception ex) {
            Logger.error(logTag, ex.getMessage());
        }
    }
}
