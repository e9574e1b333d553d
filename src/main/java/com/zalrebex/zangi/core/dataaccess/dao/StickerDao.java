/*
 * Stores and loads sticker buckets and their nested parts in four SQLite tables: bucket,
 * bucket_images, bucket_box and box_images. Writes turn model objects into ContentValues, and
 * reads turn cursor rows back into models by column name. insertBucket creates the bucket row
 * under the model's own id. saveBucket then adds the bucket's images, boxes and box images and
 * rewrites that row, so insertBucket must run first for the final update to match anything.
 * Loading fans out: getBoxes runs one query per box for its box images, and one more per box image
 * for its bucket image.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.db.DatabaseHelper;
import com.zalrebex.zangi.core.model.sticker.BoxImage;
import com.zalrebex.zangi.core.model.sticker.BucketBox;
import com.zalrebex.zangi.core.model.sticker.BucketImage;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class StickerDao {

    private static final String TAG = "x";
    private Context context;
    /**
     * readBucket looks each column up by name, so the order here does not matter, but every name
     * must exist in the bucket table.
     */
    public static final String[] BUCKET_COLUMNS = new String[]{"id", "key", "title", "path", "downloaded", "fake", "show", "sort_id", "is_sticker_seen", "is_for_info"};
    public static final String[] BUCKET_IMAGE_COLUMNS = new String[]{"id", "bucket_id", "title", "path"};
    public static final String[] BUCKET_BOX_COLUMNS = new String[]{"id", "bucket_id", "row_count", "column_count"};
    /**
     * No id column is listed for box_images; box_id and image_id are the links from a row to its
     * box and to its bucket image.
     */
    public static final String[] BOX_IMAGE_COLUMNS = new String[]{"box_id", "image_id", "x_count", "y_count", "x_position", "y_position", "file_path"};

    public StickerDao(Context ctx) {
        this.context = ctx;
    }

    public List<com.zalrebex.zangi.core.model.sticker.StickerBucket> getBuckets() {
        List<com.zalrebex.zangi.core.model.sticker.StickerBucket> bucketList = new ArrayList<com.zalrebex.zangi.core.model.sticker.StickerBucket>();
        Cursor cursor = null;
        // There is no catch here, so a query error reaches the caller; the finally block still
        // closes the cursor.
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            // is_for_info is stored as 0 or 1, so regular buckets come before info buckets, and
            // each group is ordered by sort_id.
            cursor = db.query("bucket", BUCKET_COLUMNS, null, null, null, null, "is_for_info ASC , sort_id ASC");
            bucketList = fillBuckets(bucketList, cursor);
        } finally {
        	if (cursor != null) {
        		cursor.close();	
			}
        }
        return bucketList;
    }

    /**
     * Writes the bucket's child rows, then its own fields, using the open writable core database
     * and no transaction. An exception stops the remaining inserts, leaves the rows already
     * written in place, and is only logged.
     */
    public void saveBucket(com.zalrebex.zangi.core.model.sticker.StickerBucket sBucket) {
        try {
        	SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            int bId = sBucket.getId();
            // Images go in before boxes because each box image later copies the generated id of
            // its bucket image.
            for (com.zalrebex.zangi.core.model.sticker.BucketImage image : sBucket.getImages()) {
                image.setBucketId(bId);

                ContentValues bucketImageToValues = bucketImageToValues(image);
                long id = db.insert("bucket_images", null, bucketImageToValues);

                // insert returns the new row id, or -1 if the insert failed; the long is narrowed
                // to int to match the model's id type.
                image.setId(Long.valueOf(id).intValue());
            }
            for (com.zalrebex.zangi.core.model.sticker.BucketBox box : sBucket.getBoxes()) {
                box.setBucketId(bId);

                ContentValues boxToValues = boxToValues(box);
                long pk = db.insert("bucket_box", null, boxToValues);

                box.setId(Long.valueOf(pk).intValue());
                // The bucket image linked here must be an instance from sBucket.getImages(); only
                // those instances received their new ids in the first loop.
                for (com.zalrebex.zangi.core.model.sticker.BoxImage image : box.getBoxImages()) {
                    image.setBoxId(box.getId());
                    image.setImageId(image.getBucketImage().getId());

                ContentValues boxImageToValues = boxImageToValues(image);
                db.insert("box_images", null, boxImageToValues);
                }
            }
            // This only updates an existing row. If insertBucket was never called for this id, the
            // update matches zero rows and the bucket row is not created.
            updateBucket(sBucket);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public void updateBucket(com.zalrebex.zangi.core.model.sticker.StickerBucket bucket) {
        try {
        	// bucketToValues omits id, so the update changes every other column but keeps the
        	// row's id.
        	String whereClause = "id=" + bucket.getId();

            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues bucketToValues = bucketToValues(bucket);
            db.update("bucket", bucketToValues, whereClause, null);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns null when no row has this id or when the query throws; only the first matching row
     * is read.
     */
    public com.zalrebex.zangi.core.model.sticker.BucketImage getBucketImage(int bucketImageId) {
        String whereClause = "(id = " + bucketImageId + ")";
        com.zalrebex.zangi.core.model.sticker.BucketImage res = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getReadableCoreDb(context);
            cursor = db.query("bucket_images", BUCKET_IMAGE_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToFirst()) {
                res = readBucketImage(cursor);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Finds a bucket by its key column rather than its id; a missing key gives null, and errors
     * are logged as warnings.
     */
    public com.zalrebex.zangi.core.model.sticker.StickerBucket getBucketByKey(int bucketKey) {
        String whereClause =  "(key = " + bucketKey + ")";
        com.zalrebex.zangi.core.model.sticker.StickerBucket res = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getReadableCoreDb(context);
            cursor = db.query("bucket", BUCKET_COLUMNS, whereClause, null, null, null, null);
            if (cursor.moveToFirst()) {
                res = readBucket(cursor);
            }
        } catch (Exception e) {
            Logger.warning(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

	public void deleteBucketByKey(long bucketKey) {
		try {
            // Gets the database through DatabaseHelper instead of DatabaseManager, and only
            // deletes when that database is non-null.
            SQLiteDatabase db = DatabaseHelper.DatabaseManager.getOrCreate(context).getWritableDatabase();
            if (db != null) {
                // Removes every bucket row whose key matches; rows in the child tables are not
                // touched here.
                db.delete("bucket", "key = '" + bucketKey + "'", null);
            }
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}
	
	/**
	 * Columns are looked up by name, so this works with any cursor that includes these four
	 * columns.
	 */
	private BucketImage readBucketImage(Cursor cursor) {
		BucketImage bImage = new BucketImage();
		bImage.setId(cursor.getInt(cursor.getColumnIndex("id")));
		bImage.setBucketId(cursor.getInt(cursor.getColumnIndex("bucket_id")));
		bImage.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		bImage.setPath(cursor.getString(cursor.getColumnIndex("path")));
		return bImage;
	}
	
	/**
	 * The pack's id is written as the row id, so the "id=" updates find the row by the same id.
	 */
	public void insertBucket(com.zalrebex.zangi.core.model.sticker.StickerBucket sBucket) {
		try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = bucketToValues(sBucket);
            // Puts id on top of the shared field mapping so the new row takes the model's id
            // instead of a generated one.
            values.put("id", sBucket.getId());
            db.insert("bucket", null, values);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}

    /**
     * This method and setBucketDownloaded have no try/catch, so database errors reach the caller.
     */
    public void updateSortId(int bucketId, long sortId) {
        SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
        ContentValues values = new ContentValues();
        values.put("sort_id", sortId);
        db.update("bucket", values, "id=" + bucketId, null);
    }

    /**
     * An empty cursor makes moveToFirst return false, and the list is returned unchanged.
     */
    private List<StickerBucket> fillBuckets(List<com.zalrebex.zangi.core.model.sticker.StickerBucket> bucketList, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	com.zalrebex.zangi.core.model.sticker.StickerBucket bucket = readBucket(cursor);
            	bucketList.add(bucket);
                cursor.moveToNext();
            }
        }
        return bucketList;
    }

    /**
     * Booleans are stored as 1 or 0, and readBucket treats only exactly 1 as true.
     */
    private ContentValues bucketToValues(com.zalrebex.zangi.core.model.sticker.StickerBucket sBucket) {
    	ContentValues values = new ContentValues();
    	values.put("key", sBucket.getKey());
    	values.put("title", sBucket.getTitle());
    	values.put("path", sBucket.getPath());
    	values.put("downloaded", sBucket.isDownloaded() ? 1 : 0);
    	values.put("is_for_info", sBucket.isForInfo() ? 1 : 0);
    	values.put("is_sticker_seen", sBucket.isStickerSeen() ? 1 : 0);
        values.put("fake", sBucket.isFake() ? 1 : 0);
        values.put("show", sBucket.isShow() ? 1 : 0);
    	values.put("sort_id", sBucket.getSortId());
		return values;
	}

	public List<com.zalrebex.zangi.core.model.sticker.BoxImage> getBoxImages(int boxId) {
        List<com.zalrebex.zangi.core.model.sticker.BoxImage> bucketList = new ArrayList<com.zalrebex.zangi.core.model.sticker.BoxImage>();
        String whereClause = "(box_id = " + boxId + ")";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            cursor = db.query("box_images", BOX_IMAGE_COLUMNS, whereClause, null, null, null, null);
            // fillBoxImages runs one extra bucket_images query for each row, all while this cursor
            // is still open.
            bucketList = fillBoxImages(bucketList, cursor);
        } finally {
        	if (cursor != null) {
        		cursor.close();	
			}
        }
        return bucketList;
	}
	
	private BoxImage readBoxImage(Cursor cursor) {
		BoxImage bImage = new BoxImage();
		bImage.setBoxId(cursor.getInt(cursor.getColumnIndex("box_id")));
		bImage.setImageId(cursor.getInt(cursor.getColumnIndex("image_id")));
		bImage.setXCount(cursor.getInt(cursor.getColumnIndex("x_count")));
		bImage.setYCount(cursor.getInt(cursor.getColumnIndex("y_count")));
		bImage.setXPosition(cursor.getInt(cursor.getColumnIndex("x_position")));
		bImage.setYPosition(cursor.getInt(cursor.getColumnIndex("y_position")));
		bImage.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
		return bImage;
	}

	public void setBucketDownloaded(int bucketId, boolean b) {
        SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
        ContentValues values = new ContentValues();
        values.put("downloaded", b ? 1 : 0);
        db.update("bucket", values, "id=" + bucketId, null);
	}

    private List<BoxImage> fillBoxImages(List<com.zalrebex.zangi.core.model.sticker.BoxImage> boxImageList, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
            	com.zalrebex.zangi.core.model.sticker.BoxImage boxImage = readBoxImage(cursor);
                // each box image refers to a bucket image by its id
                com.zalrebex.zangi.core.model.sticker.BucketImage bucketImage = getBucketImage(boxImage.getImageId());
                // If the referenced bucket image row is gone, getBucketImage returns null and the
                // box image keeps a null bucket image.
                boxImage.setBucketImage(bucketImage);
            	boxImageList.add(boxImage);
                cursor.moveToNext();
            }
        }
        return boxImageList;
    }

	public List<com.zalrebex.zangi.core.model.sticker.BucketBox> getBoxes(int bucketId) {
        String whereClause = "(bucket_id = " + bucketId + ")";
        List<com.zalrebex.zangi.core.model.sticker.BucketBox> bucketList = new ArrayList<com.zalrebex.zangi.core.model.sticker.BucketBox>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            cursor = db.query("bucket_box", BUCKET_BOX_COLUMNS, whereClause, null, null, null, null);
            bucketList = fillBoxes(bucketList, cursor);
        } finally {
        	if (cursor != null) {
        		cursor.close();	
			}
        }
        return bucketList;
	}
	
	private StickerBucket readBucket(Cursor cursor) {
		StickerBucket bucket = new StickerBucket();
		int columnIndex = cursor.getColumnIndex("id");
		bucket.setId(cursor.getInt(columnIndex));
		
		columnIndex = cursor.getColumnIndex("key");
		bucket.setKey(cursor.getInt(columnIndex));

        columnIndex = cursor.getColumnIndex("title");
        bucket.setTitle(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("path");
        bucket.setPath(cursor.getString(columnIndex));

        columnIndex = cursor.getColumnIndex("downloaded");
        bucket.setDownloaded(cursor.getInt(columnIndex) == 1);

        columnIndex = cursor.getColumnIndex("is_for_info");
        bucket.setForInfo(cursor.getInt(columnIndex) == 1);

        columnIndex = cursor.getColumnIndex("is_sticker_seen");
        bucket.setStickerSeen(cursor.getInt(columnIndex) == 1);

        columnIndex = cursor.getColumnIndex("fake");
        bucket.setFake(cursor.getInt(columnIndex) == 1);

        columnIndex = cursor.getColumnIndex("show");
        bucket.setShow(cursor.getInt(columnIndex) == 1);

        columnIndex = cursor.getColumnIndex("sort_id");
        // sort_id is read as an int and widened to long by parsing its decimal text; for example,
        // 7 becomes "7" and then 7L.
        int sortId = cursor.getInt(columnIndex);
        bucket.setSortId(Long.parseLong(String.valueOf(sortId)));
		return bucket;
	}

    private List<BucketBox> fillBoxes(List<com.zalrebex.zangi.core.model.sticker.BucketBox> boxes, Cursor cursor) {
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                com.zalrebex.zangi.core.model.sticker.BucketBox bBox = readBox(cursor);
                // Each box triggers getBoxImages, which in turn queries each image's bucket image,
                // so a bucket with 3 boxes of 4 images runs 1 + 3 + 12 queries.
                bBox.setBoxImages(getBoxImages(bBox.getId()));
                boxes.add(bBox);
                cursor.moveToNext();
            }
        }
        return boxes;
    }

	private BucketBox readBox(Cursor cursor) {
		BucketBox bucketBox = new BucketBox();
		int columnIndex = cursor.getColumnIndex("id");
		bucketBox.setId(cursor.getInt(columnIndex));
		columnIndex = cursor.getColumnIndex("bucket_id");
		bucketBox.setBucketId(cursor.getInt(columnIndex));
		columnIndex = cursor.getColumnIndex("row_count");
		int int2 = cursor.getInt(columnIndex);;
		bucketBox.setRowCount(int2);
		columnIndex = cursor.getColumnIndex("column_count");
		int int3 = cursor.getInt(columnIndex);;
		bucketBox.setColumnCount(int3);
		return bucketBox;
	}
	
	private ContentValues bucketImageToValues(com.zalrebex.zangi.core.model.sticker.BucketImage image) {
    	ContentValues values = new ContentValues();
    	values.put("bucket_id", image.getBucketId());
    	values.put("title", image.getTitle());
    	values.put("path", image.getPath());
		return values;
	}

	private ContentValues boxToValues(com.zalrebex.zangi.core.model.sticker.BucketBox box) {
    	ContentValues values = new ContentValues();
    	values.put("bucket_id", box.getBucketId());
    	values.put("row_count", box.getRowCount());
    	values.put("column_count", box.getColumnCount());
		return values;
	}
	
	/**
	 * image_id must already hold the bucket image's database id; saveBucket sets it just before
	 * calling this.
	 */
	private ContentValues boxImageToValues(com.zalrebex.zangi.core.model.sticker.BoxImage image) {
    	ContentValues values = new ContentValues();
    	values.put("box_id", image.getBoxId());
    	values.put("image_id", image.getImageId());
    	values.put("x_count", image.getXCount());
    	values.put("y_count", image.getYCount());
    	values.put("x_position", image.getXPosition());
    	values.put("y_position", image.getYPosition());
    	values.put("file_path", image.getFilePath());
		return values;
	}

	/**
	 * Despite its name, forEach is just the flag value stored as 1 or 0 in is_sticker_seen for the
	 * row with this id.
	 */
	public void setBucketSeen(int bucketId, boolean forEach) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = new ContentValues();
            values.put("is_sticker_seen", forEach ? 1 : 0);
            db.update("bucket", values, "id=" + bucketId, null);
        } catch (Exception e) {
            Logger.error(TAG, "setBucketSeenByKey e = " + e.toString());
        }
	}
}
