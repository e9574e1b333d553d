/*
 * Stores ZangiGroup rows in the t_group table of the core database and keeps their members in step
 * through a ChatMemberDao built in the constructor with the same context. insertGroup first gets
 * or creates the group's own chat member by uid, then inserts the group row, then stamps the new
 * row id and the uid on each member before inserting it, so getMembersByGroupId can find them.
 * updateGroupWithMembers replaces a group's stored members by deleting every member row for its id
 * and inserting the current list again. getOrCreateGroupByUid passes a new MemberConfiguration to
 * MemberConfigurationDao.INSTANCE before inserting a new group, so the row carries a configuration
 * id. Most methods log exceptions and do not rethrow them.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupDao {

    private static final String TAG = "l";
    private Context context;

    private ChatMemberDao memberDao;

    /**
     * Projection for every query that builds a ZangiGroup. resetSyncProfile queries all columns
     * instead.
     */
    public final String[] COLUMNS = new String[] {
            "g_group_id",
            "g_name",
            "g_uid",
            "g_state",
            "g_status",
            "g_members",
            "g_avatar",
            "g_type",
            "g_syncProfile",
            "g_configuration_id",
            "g_recent_id"
    };

    public GroupDao(Context context) {
        this.context = context;
        memberDao = new ChatMemberDao(context);
    }

    private ZangiGroup fromCursor(Cursor cursor) {
        return new ZangiGroup(cursor);
    }

    /**
     * Writes every group field and g_recent_id. When the member list is non-null it also replaces
     * the stored members, so an empty list deletes them all. Returns true once the statements have
     * run, even if no row has this id. Returns false on any exception, including a null group.
     */
    public  boolean updateGroupWithMembers(final ZangiGroup group) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues groupValues = new ContentValues();
            groupValues.put("g_name", group.getFiledName());
            groupValues.put("g_uid", group.getFiledUid());
            groupValues.put("g_state", group.getFiledState());
            groupValues.put("g_status", group.getFiledStatus());
            groupValues.put("g_members", group.getMembers());
            groupValues.put("g_avatar", group.getAvatar());
            groupValues.put("g_syncProfile", group.isSyncProfile());
            groupValues.put("g_type", group.getFiledType());
            groupValues.put("g_recent_id", group.getRecentId());
            if(group.getConfiguration()!=null){
                groupValues.put("g_configuration_id", group.getConfiguration().getId());
            }

            // Members are written before the group row is updated, so if the update throws
            // afterwards the new member rows are already saved. Each member gets the group's id
            // and uid before insertion.
            if(group.getAllMembers()!=null){
                memberDao.deleteMembersByGroupId(group.getFiledId());
                for(ChatMember member:group.getAllMembers()){
                    member.setGroupId(group.getFiledId());
                    member.setGroupUid(group.getFiledUid());
                    memberDao.insertMember(member);
                }
            }
            db.update("t_group", groupValues, "g_group_id" + "=" + "'" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Sets g_syncProfile to 0 on every group row. The query only checks that t_group has at least
     * one row, so an empty table gets no update. A null database returns at once. Exceptions are
     * swallowed, and the finally block closes the cursor on every path, including the early
     * return.
     */
    public void resetSyncProfile() {
        SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
        if (db == null) {
            return;
        }
        Cursor cursor = null;
        try {
            try {
                cursor = db.query("t_group", null, null, null, null, null, null);
                if ((cursor == null) || (!cursor.moveToFirst())) {
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("g_syncProfile", 0);
                db.update("t_group", values, null, null);
            } catch (Exception e) {
                // failures are silently ignored here
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the same fields as updateGroupWithMembers but leaves members and g_recent_id
     * untouched. Returns true after the update runs and false on an exception.
     */
    public  boolean updateGroup(final ZangiGroup group) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues groupValues = new ContentValues();
            groupValues.put("g_name", group.getFiledName());
            groupValues.put("g_uid", group.getFiledUid());
            groupValues.put("g_state", group.getFiledState());
            groupValues.put("g_status", group.getFiledStatus());
            groupValues.put("g_members", group.getMembers());
            groupValues.put("g_avatar", group.getAvatar());
            groupValues.put("g_syncProfile", group.isSyncProfile());
            groupValues.put("g_type", group.getFiledType());
            if(group.getConfiguration()!=null){
                groupValues.put("g_configuration_id", group.getConfiguration().getId());
            }
            db.update("t_group", groupValues, "g_group_id" + "=" + "'" + group.getFiledId() + "'", null);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Returns the first group whose g_uid equals chatId, or else creates one with that uid. The
     * new group gets a configuration that was first handed to MemberConfigurationDao.INSTANCE with
     * chatId, so insertGroup writes its getId() to g_configuration_id.
     */
    public ZangiGroup getOrCreateGroupByUid(String chatId){
        SQLiteDatabase db;
        Cursor cursor = null;
        ZangiGroup group = null;
        try {
            db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return null;
            }

            String selection =  "(g_uid = ?)";
            String[] selectionArgs = new String[] {String.valueOf(chatId)};

            cursor = db.query("t_group", COLUMNS, selection, selectionArgs, null, null, null);
            // Returns null for a missing database or cursor. After an exception it returns
            // whatever group was built, which may be unsaved.
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                group = new ZangiGroup(cursor);
            }else {
                group = new ZangiGroup();
                group.setFiledUid(chatId);
                MemberConfiguration configuration = new MemberConfiguration();
                MemberConfigurationDao.INSTANCE.insert(configuration, chatId);
                group.setConfiguration(configuration);
                insertGroup(group);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return group;
    }

    /**
     * Sets g_syncProfile to 1 on rows whose g_uid equals uid. There is no try block here, so an
     * exception from update reaches the caller.
     */
    public void markSyncProfileByUid(String uid) {
        SQLiteDatabase db;
        db = DatabaseManager.getWritableCoreDb(context);
        if (db == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("g_syncProfile", 1);
        db.update("t_group", cv, "g_uid=?", new String[] {String.valueOf(uid)});
        return;
    }

    /**
     * Writes only g_recent_id to the row matched by the group's id. removeGroupsWithoutRecent
     * treats a recent id of -1 as having none.
     */
    public  boolean updateRecentId(final ZangiGroup group) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues groupValues = new ContentValues();
            groupValues.put("g_recent_id", group.getRecentId());
            db.update("t_group", groupValues, "g_group_id" + "=" + "'" + group.getFiledId() + "'", null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }


	/**
	 * Synchronized on this GroupDao, so concurrent insertGroup calls on one instance run one at a
	 * time; no other method here is synchronized. g_syncProfile is written as 1 or 0.
	 */
	public synchronized void insertGroup(ZangiGroup group) {
		if (group == null)
			return;
		try {
			SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
			ContentValues values = new ContentValues();
			values.put("g_name", group.getFiledName());
			values.put("g_uid", group.getFiledUid());
			values.put("g_state", group.getFiledState());
			values.put("g_status", group.getFiledStatus());
			values.put("g_members", group.getMembers());
			values.put("g_avatar", group.getAvatar());
			values.put("g_syncProfile", group.isSyncProfile() ? 1 : 0);
			values.put("g_type", group.getFiledType());
			values.put("g_recent_id", group.getRecentId());
			if(group.getConfiguration()!=null){
				values.put("g_configuration_id", group.getConfiguration().getId());
			}
			// Before the row exists, the group's own chat member is fetched or created. It matches
			// m_member_chat_uid or m_chatjid equal to the group uid.
			group.setGroupChatMember(memberDao.getOrCreateMemberByChatUid(group.getFiledUid()));
			// The new row id, or -1 if the insert failed, becomes the group's id and, below, each
			// member's group id.
			long insertId = db.insert("t_group", null, values);
            group.setFiledId(insertId);
			// Members get the group's uid and new id, as in updateGroupWithMembers: the group's
			// members are read back by its id.
			if(group.getAllMembers()!=null && group.getAllMembers().size()>0){
				for(ChatMember member:group.getAllMembers()){
					member.setGroupId(insertId);
					member.setGroupUid(group.getFiledUid());
					memberDao.insertMember(member);
				}
			}
			Logger.info("DB_INSERT_ID", "GROUP_INSERT_ID" + insertId);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Lookup only: returns the first group with this uid, or null, and never inserts.
	 */
	public ZangiGroup getGroupByUid(String groupUid) {
		SQLiteDatabase db;
		Cursor cursor = null;
		ZangiGroup group = null;
		try {
			db = DatabaseManager.getReadableCoreDb(context);
			if (db == null) {
				return null;
			}

			String selection =  "(g_uid = ?)";
			String[] selectionArgs = new String[] {String.valueOf(groupUid)};

			cursor = db.query("t_group", COLUMNS, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				group = fromCursor(cursor);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return group;
	}

	/**
	 * Returns every t_group row as a ZangiGroup. The list is empty, never null, when the database
	 * is missing, the table is empty or the query fails.
	 */
	public List<ZangiGroup> getAllGroups() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<ZangiGroup> groupList = new ArrayList<ZangiGroup>();
		try {
			db = DatabaseManager.getReadableCoreDb(context);
			if (db != null) {
				cursor = db.query("t_group", COLUMNS, null, null, null, null, null);
			}
			if (cursor != null && cursor.moveToFirst()) {
				do {
					groupList.add(fromCursor(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return groupList;
	}

	/**
	 * Walks all matching rows and keeps the last, which is the single row when ids are unique.
	 * Returns null when none matches. A null id becomes 'null' in the selection.
	 */
	public ZangiGroup getGroupById(Long groupId) {
         SQLiteDatabase db;
		Cursor cursor = null;
		ZangiGroup group = null;
		try {
			db = DatabaseManager.getReadableCoreDb(context);
			if (db == null) {
				return null;
			}

			String selection =  "" + "g_group_id" + "='" + groupId +  "'";

			cursor = db.query("t_group", COLUMNS, selection, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					group = fromCursor(cursor);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return group;
	}

	/**
	 * Deletes only the t_group row. Member rows have to be removed separately, as
	 * removeGroupsWithoutRecent does.
	 */
	public void deleteGroup(Long id) {
		if (id == null) return;

		SQLiteDatabase db;
		try {
			db = DatabaseManager.getWritableCoreDb(context);
			if (db != null) {
				db.delete("t_group",
						"g_group_id" + " = '" + id + "'", null);
			}
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}
	}

	/**
	 * Empties t_group only and does not touch t_chat_members. A null database throws inside the
	 * try, and the exception is logged.
	 */
	public void deleteAll() {
		try {
			SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
			db.delete("t_group", null, null);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Loads all groups, then deletes each group whose recent id is -1, first its row and then its
	 * members by group id. With recent ids 7 and -1, only the second group and its members are
	 * removed.
	 */
	public void removeGroupsWithoutRecent() {
		List<ZangiGroup> groups = getAllGroups();
		for (ZangiGroup group : groups) {
			if (group.getRecentId() == -1) {
				deleteGroup(group.getFiledId());
				memberDao.deleteMembersByGroupId(group.getFiledId());
			}
		}
	}
}
