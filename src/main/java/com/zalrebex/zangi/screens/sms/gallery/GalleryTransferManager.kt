/*
 * Keeps a process-wide registry of gallery media transfers in one object shared by all callers.
 * allModels holds the transfers in the order they were added. photoModels, videoModels and
 * modelsById hold subsets of them, by kind and by the gallery item's id. addTransfer and addModels
 * fill these collections under a lock on the object. cancelTransfer, removeAt and removeObject
 * call a model's remove() and then unlink it. currentId is a separate value that callers set and
 * read.
 */
package com.zalrebex.zangi.screens.sms.gallery

import com.zalrebex.zangi.core.FileWorker.ImageAndVideoProfileModel
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry

object GalleryTransferManager {
    /**
     * Stays -1 until setCurrentId is called; nothing else in this object reads it.
     */
    @JvmField var currentId = -1L
    /**
     * Exposed both as a JVM field and through getAllModels, so callers get the live list itself.
     * Changes made through it bypass the split lists and the id map.
     */
    @JvmField val allModels = ArrayList<ImageVideoTransferModel>()
    private val videoModels = ArrayList<ImageVideoTransferModel>()
    private val photoModels = ArrayList<ImageVideoTransferModel>()
    /**
     * Keyed by imageId for photos, videoId for videos and fileId for profile items. A photo and a
     * video with the same number share one slot, and the later one replaces the earlier.
     */
    private val modelsById = HashMap<Int, ImageVideoTransferModel>()



    fun setCurrentId(currentId: Long) {
        this.currentId = currentId
    }

    fun getCurrentId(): Long {
        return this.currentId
    }

    fun getAllModels(): ArrayList<ImageVideoTransferModel> {
        return this.allModels
    }

    fun getPhotoModels(): ArrayList<ImageVideoTransferModel> {
        return this.photoModels
    }

    fun getVideoModels(): ArrayList<ImageVideoTransferModel> {
        return this.videoModels
    }

    /**
     * Calls remove() on each model while holding the lock. It then empties all four collections
     * through clear(), which takes the lock again.
     */
    fun removeAll() {
        synchronized (this) {
            for (imageVideoModel in allModels) {
                imageVideoModel.remove()
            }
        }

        clear()
    }

    /**
     * Matches by the item's image or video id rather than by reference, so a different PhotoEntry
     * object with the same imageId counts as contained.
     */
    fun containsObject(galleryObject: Typed?): Boolean {
        synchronized (this) {
            val id = getGalleryId(galleryObject)
            for (imageVideoModel in allModels) {
                if (getGalleryId(imageVideoModel.galleryObject) == id) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Finds the model through modelsById instead of scanning the list. An id of -1 is never looked
     * up, and cancelTransfer then returns at once on the null model.
     */
    fun removeObject(galleryObject: Typed?) {
        val objectId = getGalleryId(galleryObject)
        val model: ImageVideoTransferModel?

        synchronized (this) {
            model = if (objectId != -1) { modelsById[objectId] } else { null }
        }

        cancelTransfer(model)
    }

    /**
     * Only unlinks the model from the collections and does not stop it; stopping is
     * cancelTransfer's job. The id map is cleared under model.galleryId, which is the key the
     * create methods store.
     */
    fun removeModel(model: ImageVideoTransferModel?) {
        if (model == null) return

        allModels.remove(model)
        photoModels.remove(model)
        videoModels.remove(model)
        modelsById.remove(model.galleryId)
    }

    /**
     * Returns the key used for modelsById: videoId for a VideoEntry, imageId for a PhotoEntry, and
     * -1 for null or any other type.
     */
    private fun getGalleryId(galleryObject: Typed?): Int {
        return when (galleryObject) {
            is VideoEntry -> {
                galleryObject.videoId
            }
            is PhotoEntry -> {
                galleryObject.imageId
            }
            else -> { -1 }
        }
    }

    /**
     * Any other Typed item is silently ignored and no transfer is created.
     */
    fun addTransfer(objectType: Typed, conversationId: String) {
        // The create methods write to the shared collections, so they run under the object's lock.
        synchronized (this) {
            if (objectType is VideoEntry) {
                createVideoTransfer(objectType, conversationId)
            } else if (objectType is PhotoEntry) {
                createPhotoTransfer(objectType, conversationId)
            } else if (objectType is ImageAndVideo) {
                createProfileTransfer(objectType, conversationId)
            }
        }
    }

    /**
     * The model is stopped through remove() before it is unlinked. Both steps run under one lock,
     * so no other locked call sees a removed model still listed.
     */
    fun cancelTransfer(model: ImageVideoTransferModel?) {
        if (model == null) return

        synchronized (this) {
            model.remove()
            removeModel(model)
        }
    }

    fun removeAt(index: Int): ImageVideoTransferModel? {
        // An index out of range returns null and changes nothing; this bounds check runs before
        // the lock is taken.
        if (index < 0 || index >= allModels.size) return null

        val model: ImageVideoTransferModel
        synchronized(this) {
            model = allModels[index]
        }

        cancelTransfer(model)

        return model
    }

    fun clear() {
        synchronized (this) {
            allModels.clear()
            photoModels.clear()
            videoModels.clear()
            modelsById.clear()
        }
    }

    /**
     * Each model is routed by galleryObject.type. A model whose item is null or of another type
     * lands only in allModels. The casts assume that PHOTO_ENTRY items are PhotoEntry and
     * VIDEO_ENTRY items are VideoEntry.
     */
    fun addModels(list: ArrayList<ImageVideoTransferModel>) {
        synchronized (this) {
            allModels.addAll(list)
            for (i in list.indices) {
                val model = list[i]
                if (model.galleryObject?.type === GalleryObjectType.PHOTO_ENTRY) {
                    photoModels.add(model)
                    val entry: PhotoEntry = model.galleryObject as PhotoEntry
                    modelsById[entry.imageId] = model
                } else if (model.galleryObject?.type === GalleryObjectType.VIDEO_ENTRY) {
                    videoModels.add(model)
                    val entry: VideoEntry = model.galleryObject as VideoEntry
                    modelsById[entry.videoId] = model
                }
            }
        }
    }

    /**
     * Builds an ImageTransferModel from the entry's id, path and description. With an empty
     * conversation id the model is marked as not a conversation transfer and is not prepared.
     * Otherwise prepareAsync starts right away.
     */
    fun createPhotoTransfer(photoEntry: PhotoEntry, conversationId: String) {
        val model = ImageTransferModel()
        model.galleryObject = photoEntry

        model.galleryId = photoEntry.imageId
        model.imageUrl = photoEntry.path
        model.caption = photoEntry.description

        // Transfers outside a conversation use a placeholder conversation id
        if (conversationId == "") {
            model.conversationId = "123456789"
            model.isConversationTransfer = false
        } else {
            model.conversationId = conversationId
            model.prepareAsync()
        }

        addModel(model)
        modelsById[photoEntry.imageId] = model
    }

    /**
     * fileId must be non-null here; a null fileId throws at the !! before the model is added
     * anywhere. A null description becomes an empty caption.
     */
    private fun createProfileTransfer(imageAndVideo: ImageAndVideo, conversationId: String) {
        val model = ImageAndVideoProfileModel(imageAndVideo.isVideo)
        model.galleryObject = imageAndVideo

        model.galleryId = imageAndVideo.fileId!!

        model.fileUrl = imageAndVideo.path
        model.isVideo = imageAndVideo.isVideo
        model.caption = imageAndVideo.description ?: ""

        if (conversationId == "") {
            model.conversationId = "123456789"
            model.isConversationTransfer = false
        } else {
            model.conversationId = conversationId
            model.prepareAsync()
        }

        // addModel also lists this profile model in photoModels.
        addModel(model)
        modelsById[imageAndVideo.fileId!!] = model
    }

    /**
     * Takes no lock itself; the create methods call it from inside addTransfer's lock.
     */
    fun addModel(model: ImageVideoTransferModel) {
        allModels.add(model)
        photoModels.add(model)
    }

    fun createVideoTransfer(videoEntry: VideoEntry, conversationId: String) {
        val model = VideoTransferModel()
        model.galleryObject = videoEntry

        model.galleryId = videoEntry.videoId
        model.videoUrl = videoEntry.path
        model.caption = videoEntry.description

        if (conversationId == "") {
            model.conversationId = "123456789"
            model.isConversationTransfer = false
        } else {
            model.conversationId = conversationId
            model.prepareAsync()
        }

        // Videos go straight into videoModels instead of through addModel.
        allModels.add(model)
        videoModels.add(model)
        modelsById[videoEntry.videoId] = model
    }
}
