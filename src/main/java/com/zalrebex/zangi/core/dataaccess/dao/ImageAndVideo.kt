/*
 * Holds one row of the t_image_and_video table as a mutable object tagged as the image-and-video
 * gallery type. The cursor constructor copies each column it finds by name, and ImageAndVideoDao
 * writes the same fields back through its toContentValues.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.database.Cursor
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.utils.Placeholder
import com.zalrebex.zangi.core.utils.Typed

class ImageAndVideo : Placeholder, Typed {

    var fieldId: Long = -1
    /**
     * A value of zero or below means unset, and ImageAndVideoDao.toContentValues stores the
     * current time in its place; a null here makes that method throw.
     */
    var date: Long? = 0
    var userNumber: String? = null
    var fileId: Int? = null
        /**
         * Only the cursor constructor assigns it, so an object built with the no-argument
         * constructor keeps it null.
         */
        private set
    var path: String? = null
    var isVideo: Boolean = false
    var description: String? = null
    var authorName: String? = null
    var fileName: String? = null

    constructor() : super() {
    }

    /**
     * getColumnIndex gives -1 for a column that is missing from the query, so each such field
     * keeps its default. For example, a query that selects only the path column leaves fieldId at
     * -1 and isVideo false.
     */
    constructor(cursor: Cursor) {
        val fieldIdIndex = cursor.getColumnIndex("t_image_and_video_field_id")
        val userNumberIndex = cursor.getColumnIndex("t_image_and_video_user_number")
        val fileIndex = cursor.getColumnIndex("t_image_and_video_file_id")
        val pathIndex = cursor.getColumnIndex("t_image_and_video_path")
        val isVideoIndex = cursor.getColumnIndex("t_image_and_video_is_video")
        val descriptionIndex = cursor.getColumnIndex("t_image_and_video_description")
        val dateIndex = cursor.getColumnIndex("t_image_and_video_date")
        val authorNameIndex = cursor.getColumnIndex("t_image_and_video_author_name")
        val fileNameIndex = cursor.getColumnIndex("t_image_and_video_file_name")

        if (fieldIdIndex != -1) {
            this.fieldId = cursor.getLong(fieldIdIndex)
        }
        if (userNumberIndex != -1) {
            this.userNumber = cursor.getString(userNumberIndex)
        }
        if (fieldId != -1L) {
            this.fileId = cursor.getInt(fileIndex)
        }
        if (pathIndex != -1) {
            this.path = cursor.getString(pathIndex)
        }
        if (isVideoIndex != -1) {
            // The flag is stored as an integer, and only 1 counts as true, so 2 or any other value
            // reads as false.
            this.isVideo = cursor.getInt(isVideoIndex) == 1
        }
        if (descriptionIndex != -1) {
            this.description = cursor.getString(descriptionIndex)
        }
        if(dateIndex != -1){
            this.date = cursor.getLong(dateIndex)
        }
        if(authorNameIndex != -1){
            this.authorName = cursor.getString(authorNameIndex)
        }
        if(fileNameIndex!= -1){
            this.fileName = cursor.getString(fileNameIndex)
        }
    }

    override fun getType(): GalleryObjectType {
        return GalleryObjectType.IMAGE_AND_VIDEO_TYPE
    }
}
