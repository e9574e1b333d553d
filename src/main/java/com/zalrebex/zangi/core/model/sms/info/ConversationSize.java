/*
 * Tracks, per conversation jid, the byte totals of image, video, file and voice attachments, and
 * keeps them in step with storage through the engine's transport service. A record comes from a
 * cursor row, or is built by summing getFileSize over the messages the transport service returns
 * for a jid: create saves a new record, and update overwrites an existing one and persists it.
 * recalculate adjusts a stored record as one message is added or removed, clamping each category
 * at zero, and starts a full calculate on a new thread when no record exists yet. getList gathers
 * the records for every jid, keeps those with a positive total and sorts them largest first;
 * getTotalSize adds those totals up.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.ZangiEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serializable so a record can be passed whole; id and jid identify it in storage, and the four
 * sizes are kept separately so each category can be adjusted on its own.
 */
public class ConversationSize implements Serializable {

    private static final String TAG = ConversationSize.class.getSimpleName();
    private long id;
    private long imagesSize;
    private long videosSize;
    private long filesSize;
    private long voiceSize;
    /**
     * Set by the cursor constructor and the private constructor; the public four-size constructor
     * leaves it null.
     */
    private String jid;

    public long getFilesSize() {
        return filesSize;
    }

    public long getId() {
        return id;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public String getJid() {
        return jid;
    }

    /**
     * Example: images 300, videos 0, files 100, voice 50 give 450; getList filters on this value
     * and sort orders by it.
     */
    public long getTotal() {
        return (imagesSize + videosSize + filesSize + voiceSize);
    }

    public long getVideosSize() {
        return videosSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    @Override
    public String toString() {
        return " ConversationSize { " +
                "id = '" + id + '\'' +
                ", jid = '" + jid + '\'' +
                ", imagesSize = '" + imagesSize + '\'' +
                ", voiceSize = '" + voiceSize + '\'' +
                ", videosSize = '" + videosSize + '\'' +
                ", filesSize = '" + filesSize + '\'' +
                ", total = " + getTotal() +
                '}';
    }

    /**
     * The cursor must already be positioned on a row that has all six named columns, because each
     * index is used without a check.
     */
    public ConversationSize(Cursor cursor) {
        int id_idx = cursor.getColumnIndex("t_c_size_field_id");
        int jid_idx = cursor.getColumnIndex("t_c_size_jid");
        int imagesSize_idx = cursor.getColumnIndex("t_c_images_size");
        int videosSize_idx = cursor.getColumnIndex("t_c_videos_size");
        int filesSize_idx = cursor.getColumnIndex("t_c_files_size");
        int voiceSize_idx = cursor.getColumnIndex("t_c_voice_size");

        // Id and sizes are read with getInt and widened to long, so each column's value passes
        // through int range.
        setId(cursor.getInt(id_idx));
        setJid(cursor.getString(jid_idx));
        setImagesSize(cursor.getInt(imagesSize_idx));
        setVideosSize(cursor.getInt(videosSize_idx));
        setFilesSize(cursor.getInt(filesSize_idx));
        setVoiceSize(cursor.getInt(voiceSize_idx));
    }

    /**
     * Leaves id at 0 and jid null, so a record built here has nothing linking it to a
     * conversation.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
    }

    /**
     * Used only by create, which needs the jid set so the saved record can later be found by
     * getConversationSize(jid).
     */
    private ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize, String jid) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
        this.jid = jid;
    }

    /**
     * Saves a record that has not been stored yet; records that are already stored go through
     * updateConversationSize instead.
     */
    private static void addConversationSize(ConversationSize size) {
        ZangiEngine.getInstance().getTransportService().saveConversationSize(size);
    }

    /**
     * Chooses a fresh build or a rebuild depending on whether a stored record exists; only the
     * background threads started by the two recalculate methods call it.
     */
    private static void calculate(final String jid) {
        Logger.info(TAG, "CALCULATE : " + jid);
        ConversationSize size = ZangiEngine.getInstance().getTransportService().getConversationSize(jid);
        if (size == null) {
            create(jid);
        } else {
            update(size);
        }
    }

    /**
     * Messages of any other type match no case and add nothing. Example: images of 300 and 200
     * plus a voice note of 50 give imagesSize 500, voiceSize 50 and a total of 550.
     */
    private static ConversationSize create(final String jid) {
        Logger.info(TAG, "CREATE  : " + jid);
        long imagesSize = 0;
        long videosSize = 0;
        long filesSize = 0;
        long voiceSize = 0;
        // Only the messages returned by this call, with these arguments, are counted.
        List<ZangiMessage> list = ZangiEngine.getInstance().getTransportService().getMessages(jid, 500, 0);
        for (ZangiMessage msg : list) {
            switch (msg.getMessageType()) {
                case image:
                    imagesSize += msg.getFileSize();
                    break;
                case voice:
                    voiceSize += msg.getFileSize();
                    break;
                case video:
                    videosSize += msg.getFileSize();
                    break;
                case file:
                    filesSize += msg.getFileSize();
                    break;
            }
        }
        ConversationSize c = new ConversationSize(imagesSize, videosSize, filesSize, voiceSize, jid);
        // Saved before returning so the next lookup for this jid finds the record, and getList
        // will not build it again.
        addConversationSize(c);
        return c;
    }

    /**
     * Every jid the transport service lists gets a record, and missing ones are created and saved
     * along the way, so the call writes to storage as well as reading from it.
     */
    public static ArrayList<ConversationSize> getList() {
        List<String> conversationJids = ZangiEngine.getInstance().getTransportService().getAllJids();
        ArrayList<ConversationSize> sizesList = new ArrayList<>();
            for (String jid : conversationJids) {
                ConversationSize conversationSize = ZangiEngine.getInstance().getTransportService().getConversationSize(jid);
                if (conversationSize == null) {
                    conversationSize = create(jid);
                }

                // Only the jid equal to the default display name is rebuilt from its messages on
                // every call; the others use their stored totals, which stay current only through
                // recalculate.
                if (jid.equals(PhoneUtils.getDefaultDisplayName())) {
                    update(conversationSize);
                }

                // A conversation whose four sizes add up to 0, such as one with only text
                // messages, is left out of the returned list.
                if (conversationSize.getTotal() > 0) {
                    sizesList.add(conversationSize);
                }
            }

        Logger.info(TAG, "GET LIST : " + sizesList.toString());
        // Sorts in place, so callers get the list largest first.
        sort(sizesList);
        return sizesList;
    }

    /**
     * Sums getTotal over the list; an empty list gives 0. Example: totals 450 and 50 give 500.
     */
    public static long getTotalSize(List<ConversationSize> list) {
        long totalSize = 0;
        for (int i = 0; i < list.size(); i++) {
            totalSize += list.get(i).getTotal();
        }
        Logger.info(TAG, "GET TOTAL SIZE : " + totalSize);
        return totalSize;
    }

    /**
     * With plus true the message's file size is added to its category, and with false it is
     * subtracted; plus is unboxed, so it must not be null.
     */
    public static void recalculate(final ZangiMessage message, Boolean plus) {
        Logger.info(TAG, "RECALCULATE : " + message.toString());
        // A message with no chat has no conversation to charge, so nothing is done.
        if (message.getChat() == null) return;
        ConversationSize cs = ZangiEngine.getInstance().getTransportService().getConversationSize

                (message.getChat());
        // With no stored record, a full calculate runs on a new thread and this method returns
        // before the record exists; the message is not applied on its own and counts only if
        // calculate's message list includes it.
        if (cs == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    calculate(message.getChat());
                }
            }).start();
        } else {
            // Only these four types change a size; for any other type the record is still written
            // back with its values unchanged.
            switch (message.getMessageType()) {
                case image:
                    if (plus) {
                        // A negative stored value is reset to 0 before adding, so an addition
                        // never starts below zero.
                        if (cs.getImagesSize() < 0) cs.setImagesSize(0);
                        cs.setImagesSize(cs.getImagesSize() + message.getFileSize());
                    } else {
                        // The result is clamped at zero. Example: imagesSize 100 minus a 150-byte
                        // image gives -50, so 0 is stored.
                        long calculate = cs.getImagesSize() - message.getFileSize();
                        if (calculate < 0) cs.setImagesSize(0);
                        else cs.setImagesSize(calculate);
                    }
                    break;
                case voice:
                    if (plus) {
                        if (cs.getVoiceSize() < 0) cs.setVoiceSize(0);
                        cs.setVoiceSize(cs.getVoiceSize() + message.getFileSize());
                    } else {
                        long calculate = cs.getVoiceSize() - message.getFileSize();
                        if (calculate < 0) cs.setVoiceSize(0);
                        else cs.setVoiceSize(calculate);
                    }
                    break;
                case video:
                    if (plus) {
                        if (cs.getVideosSize() < 0) cs.setVideosSize(0);
                        cs.setVideosSize(cs.getVideosSize() + message.getFileSize());
                    } else {
                        long calculate = cs.getVideosSize() - message.getFileSize();
                        if (calculate < 0) cs.setVideosSize(0);
                        else cs.setVideosSize(calculate);
                    }
                    break;
                case file:
                    if (plus) {
                        if (cs.getFilesSize() < 0) cs.setFilesSize(0);
                        cs.setFilesSize(cs.getFilesSize() + message.getFileSize());
                    } else {
                        long calculate = cs.getFilesSize() - message.getFileSize();
                        if (calculate < 0) cs.setFilesSize(0);
                        else cs.setFilesSize(calculate);
                    }
                    break;
            }
            // Persists the record even when the message type matched no case.
            updateConversationSize(cs);
        }
    }

    /**
     * Orders by total, largest first; a null element compares as equal to anything.
     * Collections.sort is stable, so records with equal totals keep their order. Example: totals
     * 10, 40 and 25 become 40, 25 and 10.
     */
    private static void sort(List<ConversationSize> list) {
        Collections.sort(list, new Comparator<ConversationSize>() {

            @Override
            public int compare(final ConversationSize object1, final ConversationSize object2) {
                if (list == null || object1 == null || object2 == null) {
                } else {
                    long t1 = object1.getTotal();
                    long t2 = object2.getTotal();
                    if (t1 > t2) {
                        return -1;
                    } else if (t1 < t2) {
                        return 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Recomputes all four sizes from the conversation's messages in the same way as create, but
     * for a record that is already stored.
     */
    private static void update(final ConversationSize conversationSize) {
        Logger.info(TAG, "UPDATE : " + conversationSize);
        long filesSize = 0;
        long imagesSize = 0;
        long videosSize = 0;
        long voiceSize = 0;
        List<ZangiMessage> list = ZangiEngine.getInstance().getTransportService().getMessages
                (conversationSize.getJid(), 500, 0);
        for (ZangiMessage msg : list) {
            switch (msg.getMessageType()) {
                case image:
                    imagesSize += msg.getFileSize();
                    break;
                case voice:
                    voiceSize += msg.getFileSize();
                    break;
                case video:
                    videosSize += msg.getFileSize();
                    break;
                case file:
                    filesSize += msg.getFileSize();
                    break;
            }
        }
        // Writes straight into the passed object, so the caller's instance holds the new totals;
        // getList relies on this when it filters and sorts right after the update.
        conversationSize.filesSize = filesSize;
        conversationSize.videosSize = videosSize;
        conversationSize.imagesSize = imagesSize;
        conversationSize.voiceSize = voiceSize;
        updateConversationSize(conversationSize);
    }

    /**
     * Writes a changed record back through the transport service; new records go through
     * addConversationSize instead.
     */
    public static void updateConversationSize(ConversationSize conversationSize) {
        ZangiEngine.getInstance().getTransportService().updateConversationSize(conversationSize);
    }

    /**
     * The record is found by oldMessage's chat, but the size and type come from newMessage; only
     * image and video are adjusted, and every other type writes the record back unchanged.
     */
    public static void recalculate(final ZangiMessage oldMessage, final ZangiMessage newMessage, Boolean plus) {
        if (oldMessage.getChat() == null) return;
        ConversationSize cs = ZangiEngine.getInstance().getTransportService().getConversationSize

                (oldMessage.getChat());
        if (cs == null) {
            // Same fallback as the one-message form: a background calculate for the old message's
            // chat, with neither message applied directly.
            new Thread(() -> calculate(oldMessage.getChat())).start();
        } else {
            switch (newMessage.getMessageType()) {
                case image:
                    if (plus) {
                        if (cs.getImagesSize() < 0) cs.setImagesSize(0);
                        cs.setImagesSize(cs.getImagesSize() + newMessage.getFileSize());
                    } else {
                        long calculate = cs.getImagesSize() - newMessage.getFileSize();
                        if (calculate < 0) cs.setImagesSize(0);
                        else cs.setImagesSize(calculate);
                    }
                    break;
                case video:
                    if (plus) {
                        if (cs.getVideosSize() < 0) cs.setVideosSize(0);
                        cs.setVideosSize(cs.getVideosSize() + newMessage.getFileSize());
                    } else {
                        long calculate = cs.getVideosSize() - newMessage.getFileSize();
                        if (calculate < 0) cs.setVideosSize(0);
                        else cs.setVideosSize(calculate);
                    }
                    break;
            }
            updateConversationSize(cs);
        }
    }
}
