/*
 * Publishes a photo or video to the signed-in user's profile through chained asynchronous steps.
 * First a thumbnail is uploaded, then the original file, then the caption, location and type are
 * posted to the server. A local ImageAndVideo record is saved only when the server reports the
 * media added. Each step reports a Boolean, and a false at any step ends the chain and passes
 * false to the caller's callback once. sendMediaWithoutProgress skips both uploads, posts only the
 * info, and on success updates the caption of an already stored record found by file name.
 */
package com.zalrebex.zangi.profilemedia

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.profilemedia.requests.SendMediaInfoRequest

internal class MyAccountDelegate {

    // Uploads the thumbnail, then the original file, then registers the media on the server
    fun sendMedia(model: ImageVideoTransferModel, completition: (Boolean) -> Unit, progressCompletion: (Int, Int) -> Unit) {
        val thumbPath: String? = model.thumbPath
        // Without a thumbnail path nothing is uploaded, and the caller gets false at once.
        if (thumbPath == null) {
            Logger.error(ProfileMediaSenderLog.tag, "thumb image is null for model " + model.msgId)
            completition(false)
            return
        }

        // This value is the key shared by every step: it names the remote thumbnail and original,
        // is sent in the info request, and is stored as the record's fileName.
        val fileName = ProfileImageVideoSaver.getFileExtension(model)

        this.sendThumbnail(thumbPath, fileName) { isSucsses ->
            if (isSucsses) {
                // The original is uploaded only after the thumbnail succeeded, and only its
                // progress reaches progressCompletion.
                this@MyAccountDelegate.sendOriginalMedia(model, fileName, { isSuccess ->
                    if (isSuccess) {
                        this@MyAccountDelegate.sendMediaInfoToServer(model, fileName, { isAdded ->
                            if (isAdded) {
                                // The local record is written before completition runs, so a
                                // caller reacting to true can already read it.
                                this@MyAccountDelegate.saveMediaMessage(model, fileName)
                            }
                            completition(isAdded)
                        })
                    } else {
                        completition(false)
                    }
                }, { progress, max ->
                    progressCompletion(progress, max)
                })
            } else {
                completition(false)
            }
        }
    }


    /**
     * No file is uploaded here, and success updates an existing record's caption instead of
     * inserting a new record.
     */
    fun sendMediaWithoutProgress(model: ImageVideoTransferModel, completition: (Boolean) -> Unit) {
        val fileName = ProfileImageVideoSaver.getFileExtension(model)
        this.sendMediaInfoToServer(model, fileName, { isAdded ->
            if (isAdded) {
                this@MyAccountDelegate.updateCaption(model, fileName)
            }
            completition(isAdded)
        })
    }

    private fun updateCaption(model: ImageVideoTransferModel, fileName: String) {
        val message = ZangiEngine.getInstance().transportService.getSmsByUuid(fileName)
        // If no stored record matches, only the server gets the new caption, and the caller still
        // receives true.
        if (message != null) {
            message.description = model.caption
            ZangiEngine.getInstance().transportService.updateImageAndVideo(message)
        }
    }

    private fun sendThumbnail(thumbPath: String, fileName: String, completition: (Boolean) -> Unit) {
        Logger.info(ProfileMediaSenderLog.tag, "sendThumbnail")
        // The thumbnail travels in a fresh ImageTransferModel, separate from the caller's model.
        val model = ImageTransferModel()
        // Both ids come from the clock: a thumbnail made within the millisecond of its media's
        // model got the media's id, and the media's upload was then taken for a restart of the
        // thumbnail's worker and never sent. The prefix keeps the two apart.
        model.msgId = "thumb" + model.msgId
        model.imageUrl = thumbPath
        model.conversationId = "123456789"
        // The thumbnail keeps the media's name after getNameWithoutExtension and always gets a
        // .JPEG suffix, whether the media is a photo or a video.
        model.fileRemotePath = UserProfileHelper.getUsername()!! + "/thumbnails/" + ProfileMediaFacade.getNameWithoutExtension(fileName) + ".JPEG"
        model.isConversationTransfer = false
        model.isCompress = false
        model.isSecurityOn = true
        // The worker argument is ignored, and only the success flag is passed on.
        model.completition = { isSuccess, worker ->
            if (!isSuccess) {
                Logger.error(ProfileMediaSenderLog.tag, "Thumb image faild to upload")
            }
            completition(isSuccess)
        }
        // Thumbnail progress is discarded, so the caller's progress reflects the original file
        // alone.
        model.progressCompletition = { _, _ ->
        }
        model.createMessageToDBAndSendFile()
    }

    private fun sendOriginalMedia(model: ImageVideoTransferModel, fileName: String, completition: (Boolean) -> Unit, progressCompletion: (Int, Int) -> Unit) {
        Logger.info(ProfileMediaSenderLog.tag, "sendOriginalMedia")
        // These callbacks are set on the caller's own model before its upload starts, replacing
        // any it held.
        model.progressCompletition = { progress, max ->
            progressCompletion(progress, max)
        }

        // Any model that is not an ImageTransferModel goes to the videos folder.
        if (model is ImageTransferModel) {
            // For example, user "bob" sending "x.jpg" uploads to "bob/photos/x.jpg".
            model.fileRemotePath = UserProfileHelper.getUsername()!! + "/photos/" + fileName
        } else {
            model.fileRemotePath = UserProfileHelper.getUsername()!! + "/videos/" + fileName
        }

        model.isSecurityOn = true
        model.completition  = {
            isSuccess, worker ->
                if (!isSuccess) {
                    Logger.error(ProfileMediaSenderLog.tag, "Original image faild to upload for model " + model.msgId)
                } else {
                    Logger.info(ProfileMediaSenderLog.tag, "isSuccess")
                }

                completition(isSuccess)
        }
        model.createMessageToDBAndSendFile()
    }

    private fun sendMediaInfoToServer(model: ImageVideoTransferModel, fileName: String, completition: (Boolean) -> Unit) {
        SendMediaInfoRequest(fileName, model.caption, model.location, model.messageType, true).sendRequestAsync({ response, error, responseCode  ->
            if (response == null) {
                Logger.error(ProfileMediaSenderLog.tag, "send media info to server faild for model " + model.msgId)
                completition(false)
            } else {
                val body = (response as? HashMap<String, Any>) ?: run {
                    Logger.error(ProfileMediaSenderLog.tag, "sendInfoToServer response can't parse to dict")
                    completition(false)
                    // This leaves only the lambda, after completition(false), so the callback runs
                    // once.
                    return@sendRequestAsync
                }

                // Success needs a reply shaped like {"body": {"isAdded": true}}, and a missing or
                // mistyped key at either level yields false rather than an exception.
                val isAdded = body["body"] as? HashMap<String, Any> ?: HashMap()
                val isInserted = isAdded["isAdded"] as? Boolean ?: false
                if (!isInserted) {
                    Logger.error(ProfileMediaSenderLog.tag, "sendInfoToServer can't add media")
                }
                completition(isInserted)
            }
        })
    }

    private fun saveMediaMessage(model: ImageVideoTransferModel, fileName: String) {
        // The record stores the local path from buildStoragePath, not the remote path used for the
        // upload.
        val path: String = ProfileImageVideoSaver.buildStoragePath(model, UserProfileHelper.getUsername()!!)
        this.addMessageToDb(path, model, fileName)
    }

    private fun addMessageToDb(path: String, model: ImageVideoTransferModel, fileName: String) {
        val data: ImageAndVideo = ImageAndVideo()
        data.userNumber = UserProfileHelper.getUsername()
        data.path = path
        // isVideo is true only for VideoTransferModel instances.
        data.isVideo = model is VideoTransferModel
        data.authorName = model.authorName
        data.date = model.postDate
        data.description = model.caption
        data.fileName = fileName
        ZangiEngine.getInstance().transportService.getSmsByJid(UserProfileHelper.getUsername()!!)
        ZangiEngine.getInstance().transportService.insertImageAndVideo(data)
    }
}
