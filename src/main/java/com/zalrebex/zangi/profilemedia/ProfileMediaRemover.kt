/*
 * Deletes one profile media item from each place it is kept: the server record, the remote
 * thumbnail and video files, then the local database row and stored file. deleteMedia chains these
 * asynchronous steps in that fixed order. Each step starts only from the previous step's success
 * callback, and any failure reports false and leaves the later steps undone. Remote removal first
 * asks GetFileTransferPaths for delete paths, then sends a FileDeleteRequest for each one.
 */
package com.zalrebex.zangi.profilemedia

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileDeleteRequest
import com.zalrebex.zangi.core.FileWorker.FileTransferPathsMethod
import com.zalrebex.zangi.core.FileWorker.GetFileTransferPaths
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.social.requests.DeleteProfileMediaRequest
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

class ProfileMediaRemover {

    fun deleteMedia(media: ImageAndVideo, completition: (isSuccess: Boolean) -> Unit) {
        val fileName = media.fileName
        if (fileName == null) {
            Logger.error(ProfileMediaRemoverTag.tag, "can't delete file, because file name is null")
            completition(false)
            return
        }

        // The local path is read before any request starts and is used at the end to find the
        // database row; a null path throws here.
        val path = media.path!!

        deleteFromServer(fileName) { success ->
            if (success) {
                // Remote paths are built from the signed-in user's name, and the thumbnail path
                // drops the extension, so "clip.mp4" maps to "<user>/thumbnails/clip".
                val thumb =
                    "${UserProfileHelper.getUsername()!!}/thumbnails/${ProfileMediaFacade.getNameWithoutExtension(
                        fileName
                    )}"
                deleteRemoteFiles(thumb) { thumbSuccess ->
                    if (thumbSuccess) {
                        val video = "${UserProfileHelper.getUsername()!!}/videos/${fileName}"
                        deleteRemoteFiles(video) { videoSuccess ->
                            if (videoSuccess) {
                                // true is reported after the local cleanup even if deleteFromDb
                                // finds no row.
                                deleteFromDb(path)
                                completition(true)
                            } else {
                                completition(false)
                            }
                        }
                    } else {
                        completition(false)
                    }
                }

            } else {
                completition(false)
            }
        }
    }

    /**
     * Any non-null response counts as success; the other callback arguments are ignored.
     */
    private fun deleteFromServer(s: String, completion: (isSuccess: Boolean) -> Unit) {
        val req = DeleteProfileMediaRequest(s)
        req.sendRequestAsync { response, _, _ ->
            if (response != null) {
                completion(true)
            } else {
                Logger.error(ProfileMediaRemoverTag.tag, "can't delete file, because server return faild")
                completion(false)
            }
        }
    }

    /**
     * Only ever reports true: the results of the single deletes are ignored, and completion runs
     * at once when no paths or a non-list response come back. Example: with three returned paths,
     * true is reported after the third delete callback.
     */
    private fun deleteRemoteFiles(s: String, completition: (isSuccess: Boolean) -> Unit) {
        val array = ArrayList<String>()
        array.add(s)
        val request = GetFileTransferPaths(array, "sociosprofile", FileTransferPathsMethod.delete)

        request.sendRequestAsync { response, _, _ ->
            val paths = (response as? ArrayList<*>?)

            if (paths != null && paths.count() > 0) {
                // every returned path is deleted separately; completion is reported once all have finished
                val remaining = AtomicInteger(paths.count())
                for (i in 0 until paths.count()) {
                    val value = paths[i] as String
                    // The AtomicInteger keeps the countdown correct if these callbacks arrive on
                    // different threads.
                    FileDeleteRequest(value).sendRequestAsync { _, _, _ ->
                        if (remaining.decrementAndGet() == 0) {
                            completition(true)
                        }
                    }
                }
                return@sendRequestAsync
            }

            completition(true)
        }

    }

    /**
     * Removes only the first row that matches the path and then the stored file at that path; with
     * no match it logs and changes nothing.
     */
    private fun deleteFromDb(s: String) {
        val list = ZangiEngine.getInstance().transportService.searchImageAndVideo(s)!!
        var image: ImageAndVideo? = null
        if (list.size > 0) {
            image = list[0]
        }
        if (image != null) {
            ZangiEngine.getInstance().transportService.deleteImageAndVideo(image)
            ProfileImageVideoSaver.deleteProfileMedia(s)
        } else {
            Logger.error(ProfileMediaRemoverTag.tag, "something went wrong in delete media from db")
        }
    }
}
