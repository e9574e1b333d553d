/*
 * Stores and reads chat members in the t_chat_members table of the core database reached through
 * DatabaseManager, and turns each row into a ChatMember through its cursor constructor. Writes use
 * the writable database and reads the readable one. Each method catches any exception, logs its
 * message and falls back to false, null, an empty list or nothing. getOrCreateMemberByChatUid
 * reads first and calls insertMember when no row matches, so it can write as well. Members belong
 * to a group through m_member_group_id, which GroupDao sets before inserting them and later uses
 * to list or delete them.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberDao {

    private static final String TAG = GroupDao.class.getSimpleName();

    private Context context;

    /**
     * Projection used by every query here: the cursor handed to ChatMember(cursor) carries only
     * these columns, in this order.
     */
    public final String[] COLUMNS = new String[] {
            "m_id",
            "m_chatjid",
            "m_chatemail",
            "m_memberjid",
            "m_memberrole",
            "m_member_group_id",
            "m_member_chat_uid",
            "m_member_configuration_id",
            "m_member_nike_name"
    };

    public ChatMemberDao(Context context) {
        this.context = context;
    }

    /**
     * Deletes the row whose m_id equals member.getId(). Returns true once delete has run, even if
     * no row matched. Returns false for a null member, a null database or an exception.
     */
    public boolean deleteMember(final ChatMember member) {
        if (member == null) return  false;
        SQLiteDatabase db;
        try {
            db = DatabaseManager.getWritableCoreDb(context);
            if (db != null) {
                db.delete("t_chat_members",
                        "m_id" + " = " + member.getId(), null);
                return true;
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
        return false;
    }
    /**
     * m_id is not supplied, so the database assigns it, and the id returned by insert (-1 if the
     * insert failed) is stored back into the member. The member's jid goes to m_chatjid and
     * getUserJidl() goes to m_memberjid.
     */
    public void insertMember(final ChatMember member) {
        if (member == null) return;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("m_chatjid", member.getMemberJid());
            values.put("m_chatemail", member.getMemberEmail());
            values.put("m_member_nike_name", member.getMemberNikeName());
            values.put("m_member_group_id", member.getGroupId());
            values.put("m_member_chat_uid", member.getGroupUid());
            // The role is stored as the enum ordinal, so reordering that enum changes what stored
            // rows mean. A null member type throws here and is caught below, leaving the member
            // unsaved.
            values.put("m_memberrole", member.getMemberType().ordinal());
            values.put("m_memberjid", member.getUserJidl());
            // Without a configuration the column is left out of the insert and takes its default.
            if(member.getMemberConfiguration()!=null){
                values.put("m_member_configuration_id", member.getMemberConfiguration().getId());
            }
            long insertId = db.insert("t_chat_members", null, values);
            member.setId(insertId);
            Logger.info("DB_INSERT_ID", "MEMBERS_INSERT_ID" + insertId);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Looks a member up by m_member_chat_uid. When none is found, it creates one whose jid is set
     * to chatId. The lookup also matches m_chatjid, so a member created here is found again.
     */
    public ChatMember getOrCreateMemberByChatUid(String chatId){
        SQLiteDatabase db;
        Cursor cursor = null;
        ChatMember member = null;
        try {
            db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) return null;
            String selection =  "(m_member_chat_uid = ? OR m_chatjid = ?)";
            String[] selectionArgs = new String[] {String.valueOf(chatId), String.valueOf(chatId)};
            cursor = db.query("t_chat_members", COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor == null) return null;
            // When several rows match, only the first is used.
            if (cursor.moveToFirst()) {
                member = new ChatMember(cursor);
            }else {
                // The new member has only its jid set before insertion, and insertMember gives it
                // the new row id.
                member = new ChatMember();
                member.setMemberJid(chatId);
                insertMember(member);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return member;
    }

    /**
     * Removes every member of the group, and a null id returns at once. The id is compared as
     * quoted text, so groupId 42 gives m_member_group_id = '42'.
     */
    public void deleteMembersByGroupId(Long groupId){
        if (groupId == null) return ;
        SQLiteDatabase db;
        try {
            db = DatabaseManager.getWritableCoreDb(context);
            if (db != null) {
                db.delete("t_chat_members","m_member_group_id" + " = '" + groupId + "'", null);
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }
    }

    /**
     * A missing database, no matching rows or an exception all give an empty list, never null. A
     * null groupId becomes the text 'null' in the selection.
     */
    public List<ChatMember> getMembersByGroupId(Long groupId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<ChatMember> memberList = new ArrayList<ChatMember>();
        try {
            db = DatabaseManager.getReadableCoreDb(context);
            if (db != null) {
                String selection =  "" + "m_member_group_id" + "='" + groupId +  "'";
                cursor = db.query("t_chat_members", COLUMNS, selection, null, null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    memberList.add(new ChatMember(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return memberList;
    }

    /**
     * Returns the first member whose m_chatjid equals jid. Returns null when none matches, the
     * database is missing or the query fails. String.valueOf turns a null jid into the text
     * "null".
     */
    public ChatMember getMemberByChatJid(final String jid) {
        SQLiteDatabase db;
        ChatMember chatMember = null;
        Cursor cursor = null;
        try {
            db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return null;
            }
            String selection =  "m_chatjid" + "=?";
            String[] selectionArgs = new String[] {String.valueOf(jid)};
            cursor = db.query("t_chat_members", COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                chatMember = new ChatMember(cursor);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatMember;
    }
}
