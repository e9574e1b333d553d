/*
 * Builds the app's storage directory layout from one root folder and hands out media file paths by
 * message content type. setRootDir must run first: it fills every lateinit path field and creates
 * one path provider per media kind. Until then, any getter or path lookup fails with
 * UninitializedPropertyAccessException. getPath, getMessagePath and getPathByFileName all choose a
 * provider through getPathProvider and turn a missing provider or result into an empty string.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.enummap.FilePathProvider
import com.zalrebex.zangi.core.utils.enummap.GifPathProvider
import com.zalrebex.zangi.core.utils.enummap.GifTempPathProvider
import com.zalrebex.zangi.core.utils.enummap.ImagePathProvider
import com.zalrebex.zangi.core.utils.enummap.JpegPathProvider
import com.zalrebex.zangi.core.utils.enummap.MediaPathProvider
import com.zalrebex.zangi.core.utils.enummap.MessageContentType
import com.zalrebex.zangi.core.utils.enummap.Mp4PathProvider
import com.zalrebex.zangi.core.utils.enummap.RawPathProvider
import com.zalrebex.zangi.core.utils.enummap.ThumbnailPathProvider
import com.zalrebex.zangi.core.utils.enummap.VideoPathProvider
import com.zalrebex.zangi.core.utils.enummap.VoicePathProvider

object StoragePaths {
    @get:JvmName("zangiDirValue")
    lateinit var zangiDir: String
    @get:JvmName("tempDirValue")
    lateinit var tempDir: String
    @get:JvmName("cacheDirValue")
    lateinit var cacheDir: String
    @get:JvmName("incomingDirValue")
    lateinit var incomingDir: String

    // Same directory as incomingDir
    @get:JvmName("incomingDirAliasValue")
    val incomingDirAlias: String
        get() = incomingDir
    @get:JvmName("incomingDirHiddenValue")
    lateinit var incomingDirHidden: String

    // Same directory as incomingDirHidden
    @get:JvmName("incomingDirHiddenAliasValue")
    val incomingDirHiddenAlias: String
        get() = incomingDirHidden
    @get:JvmName("stickersDirValue")
    lateinit var stickersDir: String
    @get:JvmName("animationsDirValue")
    lateinit var animationsDir: String
    @get:JvmName("recordDirValue")
    lateinit var recordDir: String
    @get:JvmName("linkImageDirValue")
    lateinit var linkImageDir: String
    @get:JvmName("profileImageDirValue")
    lateinit var profileImageDir: String
    /**
     * Set to the same path as stickersDir, so sticker files and the sticker cache share one
     * folder.
     */
    lateinit var stickersCacheDir: String
    @get:JvmName("groupChatDirValue")
    lateinit var groupChatDir: String
    lateinit var imagesDir: String
    @get:JvmName("backgroundsDirValue")
    lateinit var backgroundsDir: String
    @get:JvmName("stickDirValue")
    lateinit var stickDir: String
    @get:JvmName("thumbBackgroundsDirValue")
    lateinit var thumbBackgroundsDir: String
    lateinit var customThumbDir: String

    lateinit var binDir: String

    // Callers read the directories through getters, as from Java.
    fun getZangiDir(): String = zangiDir
    fun getTempDir(): String = tempDir
    fun getCacheDir(): String = cacheDir
    fun getIncomingDir(): String = incomingDir
    fun getIncomingDirAlias(): String = incomingDirAlias
    fun getIncomingDirHidden(): String = incomingDirHidden
    fun getIncomingDirHiddenAlias(): String = incomingDirHiddenAlias
    fun getStickersDir(): String = stickersDir
    fun getAnimationsDir(): String = animationsDir
    fun getRecordDir(): String = recordDir
    fun getLinkImageDir(): String = linkImageDir
    fun getProfileImageDir(): String = profileImageDir
    fun getGroupChatDir(): String = groupChatDir
    fun getBackgroundsDir(): String = backgroundsDir
    fun getStickDir(): String = stickDir
    fun getThumbBackgroundsDir(): String = thumbBackgroundsDir

    // The same directories under the names other callers use: the log files sit in the root
    // (read without its slash), GIFs with the animations, thumbnails in the temp folder as the
    // thumbnail provider keeps them, edited images in the images folder.
    fun getAppDir(): String = zangiDir
    fun getGifDir(): String = animationsDir
    fun getThumbnailDir(): String = tempDir
    fun getImageDir(): String = imagesDir

    /**
     * The providers are built in setRootDir and chosen only through getPathProvider, each matching
     * one MessageContentType.
     */
    private lateinit var filePathProvider: MediaPathProvider
    private lateinit var voicePathProvider: MediaPathProvider
    private lateinit var imagePathProvider: MediaPathProvider
    private lateinit var videoPathProvider: MediaPathProvider
    private lateinit var gifPathProvider: MediaPathProvider
    private lateinit var gifTempPathProvider: MediaPathProvider
    private lateinit var thumbnailPathProvider: MediaPathProvider
    private lateinit var profileImagesPathProvider: MediaPathProvider
    private lateinit var profileVideosPathProvider: MediaPathProvider
    private lateinit var profileThumbPathProvider: MediaPathProvider

    /**
     * Every subfolder path is derived from the root and ends with '/', while the root keeps
     * whatever form the caller passes. Calling this again overwrites all paths and replaces every
     * provider.
     */
    fun setRootDir(zangiDir: String?) {

        // A null root falls back to the app's external files folder. For package "a.b" that gives
        // "/storage/emulated/0/Android/data/a.b/files/zangi".
        this.zangiDir = zangiDir
            ?: "/storage/emulated/0/Android/data/${MainApplication.getMainContext().packageName}/files/zangi"

        // With root "/x/zangi" this gives "/x/zangi/.temp/", and the later lines follow the same
        // pattern, such as "/x/zangi/.images/.backgrounds/".
        this.tempDir = "${this.zangiDir}/.temp/"
        this.cacheDir = "${this.zangiDir}/.cache/"
        // The joined literals give "/x/zangi/Socios Files/". The hidden variant on the next line
        // differs only by a leading dot: "/x/zangi/.Socios Files/".
        this.incomingDir = "${this.zangiDir}/" + ("Socios" + " Files") + "/"
        this.incomingDirHidden = "${this.zangiDir}/." + ("Socios" + " Files") + "/"
        this.stickersDir = "${this.zangiDir}/.stickers/"
        this.animationsDir = "${this.zangiDir}/.animations/"
        this.recordDir = "${this.zangiDir}/.audiorecord/"
        this.linkImageDir = "${this.zangiDir}/.linktumb/"
        this.profileImageDir = "${this.zangiDir}/.profilepicture/"
        this.stickersCacheDir = "${this.zangiDir}/.stickers/"
        this.groupChatDir = "${this.zangiDir}/.groupchat/"
        this.imagesDir = "${this.zangiDir}/.images/"
        this.backgroundsDir = "${this.zangiDir}/.images/.backgrounds/"
        this.stickDir = "${this.zangiDir}/.images/.stickers/"
        this.thumbBackgroundsDir = "${this.zangiDir}/.images/.backgrounds/.thumbs/"
        // No slash is added here because thumbBackgroundsDir already ends in one, giving
        // "/x/zangi/.images/.backgrounds/.thumbs/.custom/".
        this.customThumbDir = "${this.thumbBackgroundsDir}.custom/"

        this.binDir = "/${this.zangiDir}/.bin/"

        // The providers are created only after every path field above has been assigned, and a new
        // set replaces the old one on each call.
        filePathProvider = FilePathProvider()
        voicePathProvider = VoicePathProvider()
        imagePathProvider = ImagePathProvider()
        videoPathProvider = VideoPathProvider()
        gifPathProvider = GifPathProvider()
        gifTempPathProvider = GifTempPathProvider()
        thumbnailPathProvider = ThumbnailPathProvider()
        profileImagesPathProvider = RawPathProvider()
        profileVideosPathProvider = Mp4PathProvider()
        profileThumbPathProvider = JpegPathProvider()
    }

    // Message media is kept in the hidden incoming folder; a file not found there is looked for
    // in the visible one, as the media path providers do.
    fun getFilesDir(): String = incomingDirHiddenAlias
    fun getSecondaryFilesDir(): String = incomingDir

    // An incoming document: in the visible incoming folder, else in the hidden one
    fun getIncomingFilePath(message: ZangiMessage?): String = filePathProvider.getFilePath(message)

    /**
     * Returns "" in three cases: a null file name, a type getPathProvider does not map, or a null
     * path from the provider.
     */
    fun getPath(fileName: String?, type: MessageContentType): String {
        if (fileName == null) return ""
        val provider = getPathProvider(type)
        return provider?.getPath(fileName).orEmpty()
    }

    /**
     * The argument is used as a transfer id to find the message through the transport service.
     * Whatever the lookup returns is passed on unchecked, and the content type then decides the
     * folder.
     */
    fun getPathByFileName(transferId: String?): String {
        if (transferId == null) return ""
        return getMessagePath(ZangiEngine.getInstance().getTransportService().findMessage(transferId))
    }

    /**
     * The provider is picked from the type MessageContentType derives for the message. The
     * provider builds the full path itself, and a null result becomes "".
     */
    fun getMessagePath(message: ZangiMessage?): String {
        val provider = getPathProvider(MessageContentType.getContentType(message))
        return provider?.getFilePath(message).orEmpty()
    }

    /**
     * Maps ten content types to their providers; any other type yields null, and the public
     * callers turn that into an empty path.
     */
    private fun getPathProvider(type: MessageContentType): MediaPathProvider? {
        return when (type) {
            MessageContentType.image -> imagePathProvider
            MessageContentType.video -> videoPathProvider
            MessageContentType.voice -> voicePathProvider
            MessageContentType.file -> filePathProvider
            MessageContentType.gif -> gifPathProvider
            MessageContentType.gifTemp -> gifTempPathProvider
            MessageContentType.thumbnail -> thumbnailPathProvider
            MessageContentType.profileImages -> profileImagesPathProvider
            MessageContentType.profileVideos -> profileVideosPathProvider
            MessageContentType.profileThumb -> profileThumbPathProvider
            else -> {
                null
            }
        }
    }

}
