/*
 * Keeps the app's shared icons and backgrounds in one process-wide object, loading each image from
 * resources on its first read and handing the same instance to every later reader. Most properties
 * keep a nullable backing field whose getter loads on first access and returns it with !!, so a
 * property whose loader returns null throws NullPointerException when read. The image comes either
 * as the resource's own Drawable, as a Bitmap rasterized by loadBitmap, or as a BitmapDrawable
 * wrapping such a bitmap. The object's init posts a NotificationCenter registration to the main
 * handler, and on BECOME_BACKGROUND clearCaches nulls most of those fields so the next read
 * reloads them. Properties built with by lazy are computed once and never reset.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.utils.NotificationCenter

/**
 * A Kotlin object has one instance per process, created when it is first touched; creating it runs
 * init, which schedules the background-release registration.
 */
object IconCache {
    /** The cache under the name its callers use (IconCache.instance). */
    @JvmField
    val instance: IconCache = this

    /**
     * Static method for Java callers that returns the same object as instance, so both routes
     * reach one shared cache.
     */
    @JvmStatic
    fun getInstance(): IconCache = this

    /**
     * Pattern used by most properties below: the getter loads when the field is null and caches
     * the result. The private setter lets only this object reset the field, which clearCaches does
     * to force a reload on the next read. The declared type stays nullable, but the getter returns
     * field!!.
     */
    var cancelMediaButtonDrawable: Drawable? = null
        get() {
            if(field == null) {
                // Rasterized once through loadBitmap at the icon's intrinsic size and then
                // wrapped. Every reader gets this same BitmapDrawable instance, so bounds, alpha
                // or state that one view sets on it are seen by every other view holding it.
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.cancel_media_button))
            }
            return field!!
        }
        private set

    var uploadMediaButtonDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.uploadl_media_button))
            }
            return field!!
        }
        private set

    var downloadMediaButtonDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.download_media_button))
            }
            return field!!
        }
        private set

    var playButtonBitmapDrawable: Drawable? = null
        get() {
            if(field == null) {
                // Same resource as playButtonDrawable, but rasterized to a bitmap first, so this
                // one is a fixed-size BitmapDrawable rather than the resource's own drawable type.
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.play_button))
            }
            return field!!
        }
        private set

    var gifIconDrawable: Drawable? = null
        get() {
            if(field == null) {
                // loadDrawable keeps whatever Drawable type the resource inflates to instead of
                // rasterizing it, so the icon draws at whatever bounds the reader sets.
                field = loadDrawable(R.drawable.ic_gif_icon)
            }
            return field!!
        }
        private set

    var gifBackground: Drawable? = null
        get() {
            if(field == null) {
                // ContextCompat.getDrawable inflates a new Drawable from the application context;
                // caching it here means all readers share this single instance.
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.gif_background)
            }
            return field!!
        }
        private set
    var plusActionDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_plus_action))
            }
            return field!!
        }
        private set

    var clearSearchDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_clear_search))
            }
            return field!!
        }
        private set
    var closeActionDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_close_action))
            }
            return field!!
        }
        private set

    /** The down arrow of the chat's action button, warmed up with the other chat icons. */
    var arrowActionDrawable: Drawable? = null
        get() {
            // clearCaches never resets this field, so after the first load this drawable stays for
            // the life of the process.
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_arrow_down))
            }
            return field!!
        }
        private set

    var keyboardDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_chat_keyboard))
            }
            return field!!
        }
        private set

    var playVoiceBitmap: Bitmap? = null
        get() {
            if(field == null) {
                // Plain Bitmap from loadBitmap: mutable, ARGB_8888, at the resource's intrinsic
                // pixel size. It is shared by all readers, so drawing onto it changes it for every
                // one of them.
                field = loadBitmap(R.drawable.ic_play_voice)
            }
            return field!!
        }
        private set

    var pauseVoiceBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_pause_voice)
            }
            return field!!
        }
        private set

    var deleteVoiceBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_delete_voice)
            }
            return field!!
        }
        private set

    var editTextBackground: Drawable? = null
        get () {
            if (field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_edit_text_input_background)
            }
            return field!!
        }
        private set

    var sendButtonBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.send_button_background)
            }
            return field!!
        }
        private set

    var takePhotoBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.take_photo_background)
            }
            return field!!
        }
        private set
    var locationBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.location_background)
            }
            return field!!
        }
        private set

    var fileBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.file_background)
            }
            return field!!
        }
        private set

    var playButtonDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.play_button)
            }
            return field!!
        }
        private set

    var cancelBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.cancel_background)
            }
            return field!!
        }
        private set

    var contactBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.contact_background)
            }
            return field!!
        }
        private set

    var selectedStateBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.selected_state_background)
            }
            return field!!
        }
        private set

    var selectedStateOverlay: Drawable? = null
        get() {
            if(field == null) {
                // Same resource as selectedStateBackground, but loaded as a separate Drawable
                // object, so each can carry its own bounds and state.
                field = ContextCompat.getDrawable(MainApplication.getContext(),(R.drawable.selected_state_background))
            }
            return field!!
        }
        private set

    var messageDateBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), (R.drawable.message_date_background))
            }
            return field!!
        }
        private set

    var appColorButtonBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.app_color_button)
            }
            return field!!
        }
        private set

    var sendGalleryBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_gallery)
            }
            return field!!
        }
        private set
    var notSelectedImageBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.not_selected_image)
            }
            return field!!
        }
        private set
    var sendPreviewBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_preview)
            }
            return field!!
        }
        private set
    var sendCameraBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_camera)
            }
            return field!!
        }
        private set

    var sendBigBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_big)
            }
            return field!!
        }
        private set
    var micIconGreyBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_mic_icon_grey)
            }
            return field!!
        }
        private set

    var micIconWhiteBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_mic_icon_white)
            }
            return field!!
        }
        private set
    var sendBlueBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_blue)
            }
            return field!!
        }
        private set
    private var sendAudioBitmap: Bitmap? = null

    var deleteFileDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = loadDrawable(R.drawable.deletet_file)
            }
            return field!!
        }
        private set
    var thumbnailBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.thumbnail)
            }
            return field!!
        }
        private set
    var thumbnailBitmapAlt: Bitmap? = null
        get() {
            if(field == null) {
                // Same resource as thumbnailBitmap, rasterized into a second, independent Bitmap.
                // clearCaches resets neither thumbnail field.
                field = loadBitmap(R.drawable.thumbnail)
            }
            return field!!
        }
        private set

    var zangiIconDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = loadDrawable(R.drawable.ic_zangi)
            }
            // Unlike most getters, this returns the field without !!. A failed loadDrawable
            // reaches the reader as null, and the load is tried again on the next read.
            return field
        }
        private set
    private var sendDocumentBitmap: Bitmap? = null
    var sendLocationBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_location)
            }
            return field!!
        }
        private set

    var sendFileBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_file)
            }
            return field!!
        }
        private set

    var sendContactBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_send_contact)
            }
            return field!!
        }
        private set

    var checkGreenBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_sc_icon_feather_check_green)
            }
            return field!!
        }
        private set

    var caruselGreenBackBitmap: Bitmap? = null
        get() {
            if (field == null) {
                // Decoded with BitmapFactory instead of loadBitmap, so the resource has to be a
                // raster image; decodeResource returns null otherwise. The decode runs only on API
                // 17 and above. When it doesn't run or returns null, the field stays null and the
                // !! below throws NullPointerException. clearCaches does not reset this field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    val bitmapImage = BitmapFactory.decodeResource(MainApplication.getContext().resources, R.drawable.carusel_view_green_back)
                    if (bitmapImage != null)
                        field = bitmapImage
                }
            }
            return field!!
        }
        private set

    var inviteFriendHeartTabDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = loadDrawable(R.drawable.ic_invite_frand_heart_cont_tab)
            }
            return field!!
        }
        private set

    var statusDeliveredBitmap: Bitmap? = null
        get() {
            if(field == null) {
                // The extra true selects the font-scaled loadBitmap overload. With a stored scale
                // below 1, the icon fills only the top-left part of a full-size transparent
                // bitmap; statusSeen, editedMessage, statusSent and whiteStatusSent load the same
                // way.
                field = loadBitmap(R.drawable.status_delivered, true)
            }
            return field!!
        }
        private set

    var favoriteUserTabDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = loadDrawable(R.drawable.ic_favorite_user_cont_tab)
            }
            return field!!
        }
        private set

    var statusSeenBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.status_seen, true)
            }
            return field!!
        }
        private set

    var defaultContactAvatarDrawable: Drawable? = null
        get() {
            if(field == null) {
                field = loadDrawable(R.drawable.ic_default_contact_avatar)
            }
            return field!!
        }
        private set
    var editedMessageBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_edited_message, true)
            }
            return field!!
        }
        private set

    var bubbleIncomingSmall: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_incoming)
            }
            return field!!
        }
        private set
    var timeLayoutBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_item_time_layout_background)
            }
            return field!!
        }
        private set

    var bubbleIncomingShape: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_incoming_shape)
            }
            return field!!
        }
        private set
    var voiceOutgoingShape: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_voice_outgoing_shape)
            }
            return field!!
        }
        private set
    var voiceSmallBubble: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_for_voice)
            }
            return field!!
        }
        private set
    var outgoingSmallBubble: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_small_bubble_outgoing)
            }
            return field!!
        }
        private set

    var bubbleOutgoingShape: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.conversation_bubble_outgoing_shape)
            }
            return field!!
        }
        private set

    var bottomSheetBackground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bottom_sheet_background)
            }
            return field!!
        }
        private set

    var linkShape: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.link_shape)
            }
            return field!!
        }
        private set

    var selectedCheckBoxBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_selected_check_box)
            }
            return field!!
        }
        private set

    var shareFromChatBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_share_from_chat)
            }
            return field!!
        }
        private set

    var uncheckedCheckBoxBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_checkbox_unchecked)
            }
            return field!!
        }
        private set

    var enabledCheckBoxBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.ic_selected_enable_check_box)
            }
            return field!!
        }
        private set

    var messageErrorBitmap: Bitmap? = null
        get() {
            if(field == null) {
                // clearCaches does not reset this field, so the bitmap stays loaded once it has
                // been read.
                field = loadBitmap(R.drawable.ic_message_error)
            }
            return field!!
        }
        private set

    var statusSentBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.status_sent, true)
            }
            return field!!
        }
        private set

    var whiteStatusSentBitmap: Bitmap? = null
        get() {
            if(field == null) {
                field = loadBitmap(R.drawable.white_status_sent, true)
            }
            return field!!
        }
        private set

    var statusEmptyBitmap: Bitmap? = null
        get() {
            if(field == null) {
                // Loaded through the plain overload, unlike the sent, delivered and seen status
                // bitmaps, so the font scale never shrinks this one.
                field = loadBitmap(R.drawable.status_empty)
            }
            return field!!
        }
        private set

    var blackTransparencyForeground: Drawable? = null
        get() {
            if(field == null) {
                field = ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.item_forground_black_transparency)
            }
            return field!!
        }
        private set


    var mediaMbBackground: Drawable? = null
        get() {
            if(field == null) {
                field = loadDrawable(R.drawable.media_mb_background)
            }
            return field!!
        }
        private set



    /**
     * From here on, properties use by lazy. The default synchronized lazy runs each initializer
     * once on first read, caches the result even when it is null, and clearCaches never touches
     * these, so they keep their first value for the life of the process.
     */
    val selectedBackground by lazy{
        ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.bottom_bar_selected_background)
    }
    val emotionsButtonDrawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_stickerpanel_emoji))
    }
    val blurThumbDrawable by lazy{
        loadDrawable(R.drawable.blure_thumb)
    }
    /**
     * The explicit non-null Drawable type holds because the initializer is a BitmapDrawable
     * constructor call, which never yields null in Kotlin.
     */
    val emijiTab1Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_1))
    }
    val emijiTab2Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_2))
    }
    val emijiTab3Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_3))
    }
    val emijiTab4Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_4))
    }
    val emijiTab5Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_5))
    }
    val emijiTab6Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_6))
    }
    val emijiTab7Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_7))
    }
    val emijiTab8Drawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_8))
    }
    val unselectedSmilesDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab))
    }
    val selectedSmilesDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_selected))
    }
    val unselectedGifsDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_gif_tab))
    }
    val selectedGifsDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_gif_tab_selected))
    }
    val unselectedStickerDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_stickers_tab))
    }
    val selectedStickerDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_stickers_tab_selected))
    }
    val deleteDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_delete))
    }
    val unselectedSearchDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_search))
    }
    val selectedSearchDrawable: Drawable by lazy{
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_search_selected))
    }
    val emijiTabRecentDrawable: Drawable by lazy {
        BitmapDrawable(MainApplication.getContext().resources, loadBitmap(R.drawable.ic_emoji_tab_recent))
    }
    var premiumTextIconBitmap: Bitmap? = null
        get() {
            if (field == null) {
                field = loadBitmap(R.drawable.premium_text_icon)
            }
            // Returned without !!, so a failed load reaches the reader as null and is tried again
            // on the next read. clearCaches does not reset this field.
            return field
        }
        private set

    /** The app's icon, shown as the logo on the premium screen. */
    val appLogoDrawable: Drawable? by lazy { loadDrawable(R.drawable.zangi_icon) }


    /**
     * Runs once, on whichever thread first touches the object. The registration itself is deferred
     * by posting it to the main handler.
     */
    init {
        scheduleCacheRelease()
    }


    // Drops the cached icons each time the app goes to the background.
    fun scheduleCacheRelease() {
        val mainApplication = MainApplication.getMainHandler()

        // Posting defers addObserver to the main thread's queue, so it runs only after that thread
        // finishes its current work; a BECOME_BACKGROUND sent before then clears nothing. Each
        // call of this public method posts one more registration.
        mainApplication.post {
            // The observer is registered under this object; the lambda ignores the notification's
            // argument.
            NotificationCenter.addObserver(this, NotificationCenter.NotificationId.BECOME_BACKGROUND) { _ ->
                clearCaches()
            }
        }
    }

    /**
     * Nulling a field only drops this object's reference. No Bitmap is recycled, views still
     * holding an old Drawable keep drawing it, and memory is freed only once nothing else refers
     * to it. After a reset, the next read loads a new instance, so callers comparing instances
     * across a background transition see different objects. arrowActionDrawable, thumbnailBitmap,
     * thumbnailBitmapAlt, caruselGreenBackBitmap, messageErrorBitmap, premiumTextIconBitmap and
     * the by lazy values are left as they are.
     */
    private fun clearCaches() {
        deleteFileDrawable = null
        zangiIconDrawable = null
        statusEmptyBitmap = null
        statusSentBitmap = null
        whiteStatusSentBitmap = null
        statusDeliveredBitmap = null
        statusSeenBitmap = null
        editedMessageBitmap = null
        bubbleIncomingSmall = null
        timeLayoutBackground = null
        bubbleIncomingShape = null
        voiceOutgoingShape = null
        voiceSmallBubble = null
        outgoingSmallBubble = null
        bubbleOutgoingShape = null
        bottomSheetBackground = null
        linkShape = null
        selectedCheckBoxBitmap = null
        shareFromChatBitmap = null
        uncheckedCheckBoxBitmap = null
        enabledCheckBoxBitmap = null
        plusActionDrawable = null
        clearSearchDrawable = null
        closeActionDrawable = null
        // The IconCache qualifier names this same object, so this is the ordinary keyboardDrawable
        // property.
        IconCache.keyboardDrawable = null
        playVoiceBitmap = null
        pauseVoiceBitmap = null
        deleteVoiceBitmap = null
        editTextBackground = null
        sendButtonBackground = null
        takePhotoBackground = null
        locationBackground = null
        fileBackground = null
        playButtonDrawable = null
        cancelBackground = null
        contactBackground = null
        selectedStateBackground = null
        selectedStateOverlay = null
        blackTransparencyForeground = null
        messageDateBackground = null
        appColorButtonBackground = null
        sendGalleryBitmap = null
        notSelectedImageBitmap = null
        sendPreviewBitmap = null
        sendCameraBitmap = null
        sendBigBitmap = null
        sendLocationBitmap = null
        sendDocumentBitmap = null
        sendFileBitmap = null
        sendContactBitmap = null
        inviteFriendHeartTabDrawable = null
        favoriteUserTabDrawable = null
        defaultContactAvatarDrawable = null
        cancelMediaButtonDrawable = null
        uploadMediaButtonDrawable = null
        downloadMediaButtonDrawable = null
        playButtonBitmapDrawable = null
        gifIconDrawable = null
        gifBackground = null
        mediaMbBackground = null
        micIconGreyBitmap = null
        micIconWhiteBitmap = null
        sendAudioBitmap = null
        sendBlueBitmap = null
        checkGreenBitmap = null
    }

    /**
     * Turns any drawable resource into a Bitmap by drawing it onto an ARGB_8888 canvas of the
     * drawable's intrinsic pixel size; a 24dp vector on a density-3.0 screen gives 72×72. Every
     * failure, including an exception from inflating or from createBitmap, returns null instead of
     * throwing.
     */
    fun loadBitmap( resId: Int): Bitmap? {
        try {
            // AppCompatResources can inflate vector drawables on API levels that lack native
            // support for them.
            var drawable = AppCompatResources.getDrawable(MainApplication.getContext(), resId)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable == null) {
                    return null
                }

                // Below API 21 the drawable is wrapped by DrawableCompat so tinting calls work
                // there. mutate() then gives it its own constant state, so changes to this copy
                // don't spread to other drawables from the same resource.
                drawable = DrawableCompat.wrap(drawable).mutate()
            }

            // Covers the API 21 and above path, which skips the earlier null check.
            if (drawable == null) return null

            // A drawable with no intrinsic size reports -1, as a shape without a size does.
            // createBitmap then throws IllegalArgumentException, which the catch turns into null.
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // A drawable's bounds start empty, so without this call it would draw nothing. Filling
            // the whole canvas scales the drawing to the bitmap's size.
            drawable!!.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same steps as loadBitmap(resId), but it inflates with the caller's context when one is given
     * and falls back to the application context on null. Theme attributes used by the resource
     * then resolve against that context's theme. The result is not cached anywhere.
     */
    fun loadBitmap(context: Context?, resId: Int): Bitmap? {
        try {
            var drawable = AppCompatResources.getDrawable(context ?: MainApplication.getContext(), resId)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable == null) {
                    return null
                }

                drawable = DrawableCompat.wrap(drawable).mutate()
            }

            if (drawable == null) return null

            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            drawable!!.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        } catch (e: Exception) {
            return null
        }
    }


    /**
     * Returns the inflated Drawable itself rather than a bitmap, so it keeps drawing at any
     * bounds. On API 21 and above it is returned as is; below that it is wrapped and mutated as in
     * loadBitmap. An exception gives null.
     */
    private fun loadDrawable( resId: Int): Drawable? {
        try {
            val drawable = AppCompatResources.getDrawable(MainApplication.getContext(), resId)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return drawable
            } else {
                return if (drawable != null) {
                    DrawableCompat.wrap(drawable).mutate()
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            return null
        }
    }

    // keepSize is not consulted: the icon is drawn shrunk whenever the font scale is below 1.
    private fun loadBitmap(resId: Int, keepSize: Boolean): Bitmap? {
        // Rasterizes like loadBitmap(resId), but shrinks the drawing by the stored font scale.
        // Callers select this overload by passing a Boolean.
        try {
            var drawable = AppCompatResources.getDrawable(MainApplication.getContext(), resId)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (drawable == null) {
                    return null
                }

                drawable = DrawableCompat.wrap(drawable).mutate()
            }

            if(drawable != null) {
                val bitmap = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                val engine = Engine.getInstance()

                // Reads the float under FONT_SCALE_SIZE from the engine's profile service, with 1f
                // passed as the default. Any exception from the engine is caught like the rest and
                // gives null.
                val pref = engine.profileService.getFloat("FONT_SCALE_SIZE", 1f)

                // This only scales down. The bitmap keeps its full intrinsic size, and the
                // drawable is drawn into a smaller top-left rectangle, leaving the rest
                // transparent. Example: a 60×45 icon with scale 0.85 gets bounds 51×38, since
                // 45×0.85 = 38.25 and toInt truncates it. A scale of 1 or more draws at full size
                // and never enlarges.
                if (pref < 1) {
                    val size = (canvas.width * pref).toInt()
                    val high = (canvas.height * pref).toInt()
                    drawable.setBounds(0, 0, size, high)

                } else {
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                }

                drawable.draw(canvas)

                return bitmap
            } else {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }
}
