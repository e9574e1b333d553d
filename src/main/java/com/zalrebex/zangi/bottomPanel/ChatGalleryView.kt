/*
 * Shows a chat attachment panel. A horizontal RecyclerView of gallery media sits at the bottom,
 * with a row of five icon buttons drawn straight onto the canvas above it. In place of the list,
 * the panel can instead show a storage-permission prompt or an empty-gallery message. Albums load
 * on a background thread and are applied on the UI thread of ChatScreenManager's activity, and
 * content observers registered while attached reload them when MediaStore images change. Adapter
 * selection callbacks switch between the unselected and selected button sets, and most button
 * actions end in a weakly held GalleryCallback. Positions computed in onLayout are read back in
 * dispatchDraw and in the touch handlers, so drawing and hit testing rely on a prior layout pass.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Pair
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.callbacks.GalleryAlbumListener
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ImageTextView
import com.zalrebex.zangi.screens.ImageTextViewListener
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.gallery.GalleryMediaLoader
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * The view acts as its own adapter selection listener, album listener, button tap listener and
 * touch listener. thisHeight is the panel height passed in by the caller, and it is used for all
 * vertical placement instead of the measured height.
 */
class ChatGalleryView(context: Context, thisHeight: Int) : FrameLayout(context), ConversationGalleryAdapter.SelectionListener, GalleryAlbumListener, ImageTextViewListener, View.OnTouchListener {

    /**
     * Layout for the permission message. It is built only when the albums come back empty and the
     * permission check fails, and its width is deviceMinWidth minus 16dp on each side.
     */
    private var descriptionLayout: StaticLayout? = null
    /**
     * Layout for the empty-gallery body text, built only when the albums come back empty but the
     * permission check passes.
     */
    private var emptyViewDescriptionLayout: StaticLayout? = null
    /**
     * Single-line layout for the empty-gallery title, sized to the title's own measured width.
     */
    private var emptyViewTitleLayout: StaticLayout? = null
    /**
     * Layout for the label of the permission button. It is drawn inside permissionBtnBackground's
     * bounds.
     */
    private var turnOnLayout: StaticLayout? = null
    private var chatGalleryRecycler: RecyclerView? = null
    private var permissionText: String? = null
    private var adapter: ConversationGalleryAdapter? = null
    /**
     * Held weakly so this view does not keep the host alive. Every use goes through get() with
     * safe calls, so once the host is collected or before setChatGalleryListener runs, those
     * actions do nothing.
     */
    private var mChatGalleryCallback: WeakReference<GalleryCallback>? = null
    private var noPhotoVideoTitle: String? = null
    private var noPhotoVideoDescription: String? = null
    private var permissionBtnText: String? = null
    private var permissionBtnBackground: Drawable? = null

    /**
     * Shared background for the gallery button in both sets and for the preview and file buttons
     * in the selected set.
     */
    private var selectedStateBackground: Drawable? = IconCache.selectedStateOverlay

    /**
     * Width of this view, set in onLayout; it stays 0 until the first layout pass.
     */
    private var deviceWidth = 0
    private val sizes = AppUtils.getCachedScreenSize(MainApplication.getMainContext())
    /**
     * The smaller screen side. The icon row spans this width and is centred when the view is
     * wider, so landscape keeps the portrait spacing. For example, a 1080x2340 screen gives 1080.
     */
    private var deviceMinWidth = Math.min(sizes[0], sizes[1])

    private var allDrawablesLeft = 0
    /**
     * Top and bottom of the icon row, shared by every button in both sets and recomputed on each
     * layout.
     */
    private var allDrawablesTop = 0
    private var allDrawablesRight = 0
    private var allDrawablesBottom = 0
    private var textMaxPadding = 0
    private var permissionDescriptionPadding = 0
    private var descriptionsTextPadding = 0
    /**
     * Pixel size of each square icon background, read from a dimension resource.
     */
    private var drawablesSize = 0
    private var drawablePadding = 0
    private var adapterPadding = 0
    private var textsHeight = 0
    /**
     * Overwritten with 105dp in createView before the adapter receives it.
     */
    private var adapterWithHeight = 0
    /**
     * The anchors from here down are computed in onLayout and consumed in dispatchDraw. The
     * permission-button anchors also decide the background bounds used for touch hit tests.
     */
    private var titlesTextLeft = 0
    private var titlesTextTop = 0
    private var descriptionsLayoutLeft = 0
    private var descriptionsLayoutTop = 0
    private var descriptionsLayoutRight = 0
    private var descriptionsLayoutBottom = 0

    /**
     * Only one of the two sets is measured, laid out, drawn and offered touches at a time, chosen
     * by isSelectedMode. List order is the left-to-right order on screen.
     */
    private val buttonsInSelectedMode = ArrayList<ImageTextView>()
    private val unselectedModeButtons = ArrayList<ImageTextView>()
    private var internalObserver: InternalImageObserver? = null
    private var externalObserver: ExternalImageObserver? = null
    /**
     * Snapshot of the adapter selection, taken when the gallery or preview screen is opened.
     * onAttachedToWindow and the edit-activity notification read and clear it.
     */
    private var mSelectedItems: ArrayList<ImageVideoTransferModel>? = null
    private var cancelItem: ImageTextView? = null
    /**
     * While false, neither button set is measured, laid out or drawn, so only the permission
     * prompt remains.
     */
    private var hasPermissionAndFiles = false
    private var thisHeight = 0
    /**
     * Selection size seen on the previous call to isDifferenceSelectedItemsCount. It is used to
     * detect crossing between zero and one selected item.
     */
    private var lastSelectedItemCount = 0
    /**
     * True while the adapter reports at least one selected item; it chooses which button set is
     * active.
     */
    private var isSelectedMode = false
    /**
     * Passed to every drawn button through setAnimating on each draw pass.
     */
    var isAnimation = false

    init {
        val resources = context.resources
        // Horizontal text margin; each button may measure up to drawablesSize plus twice this
        // value.
        textMaxPadding = resources?.getDimension(R.dimen.bottom_sheet_gallery_view_margin)?.toInt() ?: 0
        permissionDescriptionPadding = dpToPx(16)
        descriptionsTextPadding = dpToPx(10)

        drawablesSize = context.resources
            .getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
        drawablePadding = 10
        adapterPadding = dpToPx(11)
        textsHeight = dpToPx(30)
        adapterWithHeight = dpToPx(15)

        // Starts true so the buttons are drawn while the first album load is still running.
        hasPermissionAndFiles = true
        // Clears the flag that lets a ViewGroup skip its own drawing, since the buttons and texts
        // are painted by this view rather than by child views.
        setWillNotDraw(false)
        this.thisHeight = thisHeight
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // Computed here so the spacing has a value before the first layout; onLayout recomputes it
        // the same way. If five icons are wider than deviceMinWidth, the result is negative and
        // neighbouring icons overlap.
        drawablePadding = (deviceMinWidth - drawablesSize * 5) / 6

        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        // Touches on this view reach onTouch, which dispatches them to the button objects drawn on
        // the canvas.
        setOnTouchListener(this)
        // createView must run before loadGalleryPhotosAlbums, because the UI-thread part of the
        // load reads chatGalleryRecycler and adapter.
        createView()
        loadGalleryPhotosAlbums()
    }

    private fun contactButtonFunctional() {
        mChatGalleryCallback?.get()?.openSendContactActivity()
    }

    /**
     * The paint passed in uses CENTER alignment, so each line is centred on the layout's x origin.
     * dispatchDraw therefore translates to deviceWidth / 2 rather than to a left edge. The method
     * always returns true.
     */
    private fun createDescLayout(width: Int, text: String, textPaint: TextPaint): Boolean {
        descriptionLayout = StaticLayout(
            text, 0, text.length, textPaint, width,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )
        return true
    }

    /**
     * Builds the empty-gallery body layout at the given width; it always returns true.
     */
    private fun createEmptyViewDescriptionLayout(
        width: Int,
        text: String,
        textPaint: TextPaint
    ): Boolean {
        emptyViewDescriptionLayout = StaticLayout(
            text, 0, text.length, textPaint, width,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )
        return true
    }

    /**
     * Builds the empty-gallery title layout. Its width comes from getTextWidth, so the title fits
     * on one line. It always returns true.
     */
    private fun createEmptyViewTitleLayout(width: Int, text: String, textPaint: TextPaint): Boolean {
        emptyViewTitleLayout = StaticLayout(
            text, 0, text.length, textPaint, width,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )
        return true
    }

    /**
     * Builds the permission-button label layout at the label's measured width; it always returns
     * true.
     */
    private fun createTurnOnLayout(width: Int, text: String, textPaint: TextPaint): Boolean {
        turnOnLayout = StaticLayout(
            text, 0, text.length, textPaint, width,
            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false
        )
        return true
    }

    /**
     * Creates the only child view, a horizontal list of gallery items. The button sets are built
     * afterwards and are not added as children.
     */
    private fun createView() {
        chatGalleryRecycler = RecyclerView(context)
        this.addView(chatGalleryRecycler)
        val galleryLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapterWithHeight = dpToPx(105)
        adapter = ConversationGalleryAdapter(context, adapterWithHeight)
        chatGalleryRecycler?.layoutManager = galleryLayoutManager
        chatGalleryRecycler?.adapter = adapter
        // The adapter gets a weak reference, so selection changes reach onSelectionChanged without
        // the adapter keeping this view alive.
        adapter?.setListener(WeakReference<ConversationGalleryAdapter.SelectionListener>(this))
        initButtonsList()
    }

    /**
     * Preview action. It passes the current conversation's jid and group flag to the edit screen
     * in a Bundle, and keeps a snapshot of the selection in mSelectedItems.
     */
    private fun editFloatingBtnOnClick() {
        Engine.getInstance().accountService.playSound(R.raw.open_screen)
        Engine.getInstance().accountService.onPanelClosed()
        val destinationNumber = Bundle()
        destinationNumber.putString(
            "DESTINATION_NUMBER_KEY",
            ZangiEngine.getInstance().messagingService.currentConversation.conversationJid
        )
        destinationNumber.putBoolean(
            "IS_FOR_GROUP",
            ZangiEngine.getInstance().messagingService.currentConversation.isGroup
        )
        mSelectedItems = adapter?.selectedItems as ArrayList<ImageVideoTransferModel>
        mChatGalleryCallback?.get()?.openEditGalleryActivity(destinationNumber)
    }

    /**
     * A true result from requestPermission and a granted result in the callback both lead to
     * openNativeFiles. The file picker therefore opens either right away or after the user answers
     * the request.
     */
    private fun fileTransferFunctional() {
        if (PermissionHelper.requestPermission(
                ChatScreenManager.activityRef?.get(), 1007,
                true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(actions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                        if (result) {
                            mChatGalleryCallback?.get()?.openNativeFiles()
                        }
                    }
                })
        ) {
            mChatGalleryCallback?.get()?.openNativeFiles()
        }
    }

    /**
     * Gallery action. It rebuilds GalleryTransferManager's list from the current selection for the
     * current conversation, then opens the gallery screen with HAVE_SELECTED_LIST set.
     */
    private fun galleryFloatingBtnOnClick() {
        Engine.getInstance().accountService.playSound(R.raw.open_screen)
        Engine.getInstance().accountService.onPanelClosed()
        val destinationNumber = Bundle()
        mSelectedItems = adapter?.selectedItems as ArrayList<ImageVideoTransferModel>
        // Cleared first so transfers queued by an earlier opening do not carry over into this one.
        GalleryTransferManager.clear()
        for (m in mSelectedItems!!) {
            // Selected models without a galleryObject are skipped, so they are not handed to the
            // gallery screen.
            if (m.galleryObject != null) {
                GalleryTransferManager.addTransfer(
                    m.galleryObject!!,
                    ChatScreenManager.currentConversationJid!!
                )
            }
        }
        destinationNumber.putBoolean("HAVE_SELECTED_LIST", true)
        destinationNumber.putString(
            "DESTINATION_NUMBER_KEY",
            ChatScreenManager.currentConversationJid!!
        )
        destinationNumber.putBoolean("IS_FOR_GROUP", ChatScreenManager.currentConversation!!.isGroup)
        mChatGalleryCallback?.get()?.openFileGalleryActivity(destinationNumber)
    }

    /**
     * Builds five unselected buttons (camera, gallery, location, file, contact) and five
     * selected-mode buttons (cancel, gallery, preview, file, send). onLayout spaces exactly five
     * icons across the row, so each list must keep five entries to fill it evenly.
     */
    private fun initButtonsList() {
        var title = context.getString(R.string.camera)
        var image: Drawable = BitmapDrawable(
            resources, IconCache.sendCameraBitmap
        )
        var background = IconCache.takePhotoBackground
        var attachType = ImageTextView.AttachType.CAMERA
        unselectedModeButtons.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        title = context.getString(R.string.gallery_title)
        image = BitmapDrawable(
            resources, IconCache.sendGalleryBitmap
        )
        background = selectedStateBackground
        attachType = ImageTextView.AttachType.GALLERY
        unselectedModeButtons.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        title = context.getString(R.string.locaion)
        image = BitmapDrawable(
            resources, IconCache.sendLocationBitmap
        )
        background = IconCache.locationBackground
        attachType = ImageTextView.AttachType.LOCATION
        unselectedModeButtons.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        title = context.getString(R.string.file_title)
        image = BitmapDrawable(
            resources, IconCache.sendFileBitmap
        )
        background = IconCache.fileBackground
        attachType = ImageTextView.AttachType.FILE
        unselectedModeButtons.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        // The contact button is created with an empty title, so it has no label under its icon.
        title = ""
        image = BitmapDrawable(
            resources, IconCache.sendContactBitmap
        )
        background = IconCache.contactBackground
        attachType = ImageTextView.AttachType.CONTACT
        unselectedModeButtons.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        // The cancel button has no fixed label. onSelectionChanged writes the selection count into
        // it, and the styling below makes that count large, bold and pushed down by the inset.
        title = ""
        image = IconCache.closeActionDrawable!!
        background = IconCache.cancelBackground
        attachType = ImageTextView.AttachType.CANCEL
        cancelItem = ImageTextView(
            context, title,
            image, background, attachType, this
        )
        cancelItem?.setTextSize(18)
        cancelItem?.setInset(dpToPx(12))
        // The text offset is 6dp plus the button's inset, so the count sits below the inset edge
        // rather than at the top of the icon.
        cancelItem?.setTextOffsetY(dpToPx(6) + (cancelItem?.inset ?: 0))
        cancelItem?.setBold(true)
        cancelItem?.setMirrored(true)
        buttonsInSelectedMode.add(cancelItem!!)
        title = context.getString(R.string.gallery_title)
        image = BitmapDrawable(
            resources, IconCache.sendGalleryBitmap
        )
        background = selectedStateBackground
        attachType = ImageTextView.AttachType.GALLERY
        buttonsInSelectedMode.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        title = context.getString(R.string.preview)
        image = BitmapDrawable(
            resources, IconCache.sendPreviewBitmap
        )
        background = selectedStateBackground
        attachType = ImageTextView.AttachType.PREVIEW
        buttonsInSelectedMode.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        title = context.getString(R.string.file_title)
        image = BitmapDrawable(
            resources, IconCache.sendFileBitmap
        )
        background = selectedStateBackground
        attachType = ImageTextView.AttachType.FILE
        buttonsInSelectedMode.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
        title = context.getString(R.string.send)
        image = BitmapDrawable(
            resources, IconCache.sendBigBitmap
        )
        background = IconCache.sendButtonBackground
        attachType = ImageTextView.AttachType.SEND
        buttonsInSelectedMode.add(
            ImageTextView(
                context, title,
                image, background, attachType, this
            )
        )
    }

    /**
     * Runs the album query off the UI thread, then applies one of three states on the activity's
     * UI thread: no permission, permission but no media, or albums present. If ChatScreenManager
     * has no live activity, the UI part never runs and nothing changes. Exceptions in the UI part
     * are caught and ignored.
     */
    private fun loadGalleryPhotosAlbums() {
        val thread = Thread(object : Runnable {
            override fun run() {
                val gmGallery = GalleryMediaLoader.getGalleryService()
                // A null album list is treated as an empty one, so it takes the empty-gallery or
                // permission path.
                val albums: MutableList<Typed> = gmGallery.getAlbums() ?: ArrayList()
                ChatScreenManager.activityRef?.get()?.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            if (albums.isEmpty()) {
                                // Called with false and no callback. A true result is taken to
                                // mean the permission is already held, so an empty album list
                                // means there is no media.
                                if (PermissionHelper.requestPermission(
                                        ChatScreenManager.activityRef?.get(), 1007,
                                        false, null
                                    )
                                ) {
                                    hasPermissionAndFiles = true
                                    chatGalleryRecycler?.visibility = GONE
                                    noPhotoVideoTitle = resources
                                        .getString(R.string.no_data_available_gallery_title)
                                    noPhotoVideoDescription = resources
                                        .getString(R.string.no_data_available_gallery_body)
                                    permissionText = null
                                    permissionBtnText = null
                                    permissionBtnBackground = null
                                    var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                                    textPaint.setColor(Color.BLACK)
                                    // Text sizes here are raw pixels, not dp, so the text looks
                                    // smaller on denser screens.
                                    textPaint.textSize = 45f
                                    textPaint.setTypeface(Typeface.DEFAULT_BOLD)
                                    textPaint.setTextAlign(Paint.Align.CENTER)
                                    textPaint.setStyle(Paint.Style.FILL)
                                    // The title layout is only as wide as the title itself.
                                    // Together with the CENTER paint and the deviceWidth / 2
                                    // anchor, this keeps it centred on one line.
                                    var textWidth = getTextWidth(
                                        noPhotoVideoTitle!!, textPaint,
                                        Rect()
                                    )
                                    createEmptyViewTitleLayout(
                                        textWidth,
                                        noPhotoVideoTitle!!, textPaint
                                    )
                                    textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                                    textPaint.setColor(Color.BLACK)
                                    textPaint.textSize = 35f
                                    textPaint.setTextAlign(Paint.Align.CENTER)
                                    textPaint.setStyle(Paint.Style.FILL)
                                    // The description wraps within deviceMinWidth, keeping 16dp
                                    // clear on each side.
                                    textWidth = deviceMinWidth - permissionDescriptionPadding * 2
                                    createEmptyViewDescriptionLayout(
                                        textWidth,
                                        noPhotoVideoDescription!!, textPaint
                                    )
                                } else {
                                    // Permission is missing. The list is hidden, the icon buttons
                                    // stop drawing, and the message and its button are prepared
                                    // instead.
                                    chatGalleryRecycler?.visibility = GONE
                                    hasPermissionAndFiles = false
                                    noPhotoVideoTitle = null
                                    noPhotoVideoTitle = null
                                    permissionText = resources
                                        .getString(R.string.chat_gallery_fragment_storage_perm_message)
                                    permissionBtnText = resources
                                        .getString(R.string.permission_contacts_button_text)
                                    // A non-null background is also what turns on the
                                    // permission-button hit test in dispatchTouchEvent and
                                    // onTouch.
                                    permissionBtnBackground = IconCache.appColorButtonBackground
                                    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                                    textPaint.setColor(Color.BLACK)
                                    textPaint.textSize = 40f
                                    textPaint.setTextAlign(Paint.Align.CENTER)
                                    textPaint.setStyle(Paint.Style.FILL)
                                    var textWidth = deviceMinWidth - permissionDescriptionPadding * 2
                                    createDescLayout(
                                        textWidth,
                                        permissionText!!, textPaint
                                    )
                                    val turnOnTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                                    turnOnTextPaint.setColor(Color.WHITE)
                                    turnOnTextPaint.textSize = 40f
                                    turnOnTextPaint.setStyle(Paint.Style.FILL)
                                    // The label layout takes the label's own width, and onLayout
                                    // centres the button horizontally from that width.
                                    textWidth = getTextWidth(
                                        permissionBtnText!!,
                                        turnOnTextPaint, Rect()
                                    )
                                    createTurnOnLayout(
                                        textWidth,
                                        permissionBtnText!!, turnOnTextPaint
                                    )
                                }
                            } else {
                                // Albums are present. Clearing permissionText and
                                // noPhotoVideoTitle stops dispatchDraw from painting either
                                // overlay, and the null background turns off the permission hit
                                // test.
                                hasPermissionAndFiles = true
                                chatGalleryRecycler?.visibility = VISIBLE
                                descriptionLayout = null
                                noPhotoVideoTitle = null
                                noPhotoVideoTitle = null
                                permissionText = null
                                permissionBtnText = null
                                permissionBtnBackground = null
                            }
                            if (ChatScreenManager.activityRef != null) {
                                // Items are replaced on every load, including with an empty list,
                                // so a panel that loses its media or permission also clears its
                                // list.
                                adapter?.setItems(albums)
                                adapter?.notifyDataSetChanged()
                            }
                        } catch (ex: Exception) {
                        }
                    }
                })
            }
        })
        // Each call starts a new thread. Observer changes and permission grants can therefore run
        // several loads at once, and whichever finishes last sets the state.
        thread.start()
    }

    /**
     * Same pattern as fileTransferFunctional: the location screen opens either right away or after
     * the permission request is granted.
     */
    private fun locationButtonFunctional() {
        if (PermissionHelper.requestPermission(
                ChatScreenManager.activityRef?.get(),
                1005,
                true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(actions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                        if (result) {
                            mChatGalleryCallback?.get()?.openLocationActivity()
                        }
                    }
                })
        ) {
            mChatGalleryCallback?.get()?.openLocationActivity()
        }
    }

    /**
     * Forwards the flag unchanged to the adapter's selectAll. The cancel button calls this with
     * true.
     */
    fun clearSelectedItems(_isClear: Boolean) {
        adapter?.selectAll(_isClear)
    }

    /**
     * Children (the list) are drawn first. The active button set and any prompt text are painted
     * over them at the positions stored by onLayout.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (canvas == null) {
            return
        }
        if (hasPermissionAndFiles) {
            if (isSelectedMode) {
                for (button in buttonsInSelectedMode) {
                    button.setAnimating(isAnimation)
                    // Alpha is forced to 255 here on every draw, whatever value onLayout gave the
                    // button.
                    button.setAlpha(255)
                    button.setVisible(true)
                    button.draw(canvas)
                    allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                    allDrawablesRight = allDrawablesLeft + drawablesSize
                }
            } else {
                for (button in unselectedModeButtons) {
                    button.setAnimating(isAnimation)
                    button.setAlpha(255)
                    button.setVisible(true)
                    button.draw(canvas)
                    allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                    allDrawablesRight = allDrawablesLeft + drawablesSize
                }
            }
        }
        // The permission message is drawn with its origin at (titlesTextLeft, titlesTextTop), and
        // the canvas is moved back afterwards. The button is then drawn at the anchors computed
        // for it.
        if (!TextUtils.isEmpty(permissionText)) {
            canvas.translate(titlesTextLeft.toFloat(), titlesTextTop.toFloat())
            descriptionLayout?.draw(canvas)
            canvas.translate(-titlesTextLeft.toFloat(), -titlesTextTop.toFloat())
            if (permissionBtnText != null) {
                if (permissionBtnBackground != null) {
                    // The bounds reach descriptionsTextPadding above and left of the label, and
                    // onLayout already added the same padding to the right and bottom. For
                    // example, a 200 px label at left 440 with 30 px padding gives a background
                    // from 410 to 670.
                    permissionBtnBackground?.setBounds(
                        descriptionsLayoutLeft - descriptionsTextPadding,
                        descriptionsLayoutTop - descriptionsTextPadding,
                        descriptionsLayoutRight,
                        descriptionsLayoutBottom
                    )
                    permissionBtnBackground?.draw(canvas)
                }
                canvas.translate(
                    descriptionsLayoutLeft.toFloat(),
                    descriptionsLayoutTop.toFloat()
                )
                turnOnLayout?.draw(canvas)
            }
        }
        // Empty-gallery state: the title is drawn centred at (titlesTextLeft, titlesTextTop), then
        // the description at the description anchors.
        if (!TextUtils.isEmpty(noPhotoVideoTitle)) {
            canvas.translate(titlesTextLeft.toFloat(), titlesTextTop.toFloat())
            emptyViewTitleLayout?.draw(canvas)
            canvas.translate(
                -descriptionsTextPadding.toFloat(),
                -titlesTextTop.toFloat()
            )
            canvas.translate(
                descriptionsLayoutLeft.toFloat(),
                descriptionsLayoutTop.toFloat()
            )
            emptyViewDescriptionLayout?.draw(canvas)
        }
    }

    /**
     * Catches ACTION_DOWN inside the permission button before the children see it. It asks for the
     * permission, reloads the albums through updateGalleryAlbom if granted, and consumes the
     * event. All other events follow normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (permissionBtnBackground != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                if (permissionBtnBackground!!.bounds.contains(
                        event.x.toInt(),
                        event.y.toInt()
                    )
                ) {
                    PermissionHelper.requestPermission(
                        context, 1007,
                        true, object : PermissionHelper.PermissionCallback {
                            override fun onResult(actions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                                if (result) {
                                    updateGalleryAlbom()
                                }
                            }
                        })
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Returns the adapter's own selection list, cast to a mutable list.
     */
    val selectedItems: MutableList<ImageVideoTransferModel>
        get() = adapter?.selectedItems as MutableList<ImageVideoTransferModel>

    /**
     * Reads 0 when there is no adapter.
     */
    val selectedItemsCount: Int
        get() = adapter?.selectedItems?.size ?: 0

    /**
     * Fills bounds with the text's pixel bounds and returns their width plus 2dp. For example, 300
     * px of text at density 3 gives 306.
     */
    fun getTextWidth(text: String, textPaint: TextPaint, bounds: Rect): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width() + dpToPx(2)
    }

    /**
     * Sets isAnimation only when the count crosses between 0 and 1, which is when the button set
     * switches. Going 0 to 1 gives true, 1 to 2 gives false, and an unchanged count keeps the
     * previous value.
     */
    fun isDifferenceSelectedItemsCount() {
        val newCount = selectedItemsCount
        if (lastSelectedItemCount != newCount) {
            if (lastSelectedItemCount == 0 && newCount == 1 || lastSelectedItemCount == 1 && newCount == 0) {
                lastSelectedItemCount = newCount
                isAnimation = true
            } else {
                lastSelectedItemCount = newCount
                isAnimation = false
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If the selection snapshot was emptied while the panel was detached, the unselected
        // buttons are shown again.
        if (mSelectedItems != null && mSelectedItems != null && mSelectedItems!!.size == 0) {
            isSelectedMode = false
        }
        // Registration runs on the executor. When both observer fields are null on attach, the
        // first block creates and registers the external observer. The second block then returns
        // early because externalObserver is set, so in that case only the external observer is
        // registered.
        MainApplication.getExecutor().execute(object : Runnable {
            override fun run() {
                try {
                    if (internalObserver == null) {
                        externalObserver = ExternalImageObserver()
                        MainApplication.getMainContext().contentResolver
                            .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, externalObserver!!)
                    }
                } catch (ex: Exception) {
                }
                try {
                    if (externalObserver != null) {
                        return
                    }
                    internalObserver = InternalImageObserver()
                    MainApplication.getMainContext().contentResolver
                        .registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver!!)
                } catch (ex: Exception) {
                }
            }
        })
        // Handles the edit activity's result. If an Intent came back and GalleryTransferManager
        // still holds models, they become the adapter's selection and the manager is emptied.
        // Otherwise the snapshot is cleared and the adapter is released and redrawn.
        NotificationCenter.addObserver(
            this,
            com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId.IMAGE_VIDEO_EDIT_ACTIVITY
        ) {
            val result = it
            if (result != null && result is Intent) {
                val list = GalleryTransferManager.allModels
                if (list != null && !list.isEmpty()) {
                    adapter?.updateSelectedItems(GalleryTransferManager.allModels)
                    GalleryTransferManager.clear()
                    return@addObserver
                }
            }
            mSelectedItems?.clear()
            adapter?.release()
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Both observers are unregistered and set to null, so the next attach registers fresh ones.
     * The NotificationCenter registration from onAttachedToWindow is also removed.
     */
    override fun onDetachedFromWindow() {
        internalObserver?.let { MainApplication.getMainContext().contentResolver.unregisterContentObserver(it) }
        externalObserver?.let { MainApplication.getMainContext().contentResolver.unregisterContentObserver(it) }
        internalObserver = null
        externalObserver = null
        com.zalrebex.zangi.core.utils.NotificationCenter.removeObserverFromAll(this)
        super.onDetachedFromWindow()
    }

    /**
     * Routes taps from the drawn buttons. The camera is refused with a toast while a video call
     * screen is visible in full screen. CANCEL only clears the adapter selection; the other
     * actions go through helpers or straight to the callback.
     */
    override fun onImageTextViewTap(tag: ImageTextView.AttachType) {
        when (tag) {
            ImageTextView.AttachType.CAMERA -> if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible && VideoCallScreen.isInFullScreen) {
                context?.apply {
                    Toast.makeText(this, getString(R.string.camera_busy), Toast.LENGTH_SHORT).show()
                }
            } else {
                mChatGalleryCallback?.get()?.takePhotoVideoFunctionality()
            }
            ImageTextView.AttachType.GALLERY -> galleryFloatingBtnOnClick()
            ImageTextView.AttachType.LOCATION -> locationButtonFunctional()
            ImageTextView.AttachType.FILE -> fileTransferFunctional()
            ImageTextView.AttachType.CONTACT -> contactButtonFunctional()
            ImageTextView.AttachType.CANCEL -> clearSelectedItems(true)
            ImageTextView.AttachType.PREVIEW -> editFloatingBtnOnClick()
            ImageTextView.AttachType.ORIGINAL_FILE -> fileTransferFunctional()
            ImageTextView.AttachType.SEND -> mChatGalleryCallback?.get()?.sendSelectedFiles()
            else -> {
            }
        }
    }

    /**
     * Places the list at the bottom of thisHeight, then the icon row, then whichever text anchors
     * the current state needs. All positions are in this view's coordinates.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        deviceWidth = right - left
        // The list is laid out only when its visibility matches this view's. A list hidden by the
        // permission or empty states keeps its old position.
        if (chatGalleryRecycler != null && chatGalleryRecycler!!.visibility == visibility) {
            if (chatGalleryRecycler != null) {
                // The list sits adapterPadding above the bottom of thisHeight. For example, with
                // thisHeight 900, a measured height of 315 and padding 33, it spans 552 to 867.
                chatGalleryRecycler?.layout(
                    left, thisHeight - chatGalleryRecycler!!
                        .measuredHeight - adapterPadding, right,
                    thisHeight - adapterPadding
                )
            }
        }
        if (!TextUtils.isEmpty(noPhotoVideoTitle)) {
            // In the empty-gallery state, the row is pinned 70 px from the top so the title and
            // description can go below it.
            allDrawablesTop = 70
        } else {
            // Centres the icon-plus-label block in the space above the list. For example, with
            // 900, 315, 150 and 90, (900 - 315) / 2 - (150 + 90) / 2 = 292 - 120 = 172.
            allDrawablesTop = (thisHeight - (if (chatGalleryRecycler != null) chatGalleryRecycler!!.measuredHeight else 0)) / 2 - (drawablesSize + textsHeight) / 2
        }
        allDrawablesBottom = allDrawablesTop + drawablesSize
        if (isSelectedMode) {
            // The gap count is the icon count plus one: five icons in selected mode and five in
            // unselected mode. For example, with 1080 px and 150 px icons, (1080 - 750) / 6 = 55
            // px.
            drawablePadding = (deviceMinWidth - drawablesSize * 5) / 6
        } else {
            drawablePadding = (deviceMinWidth - drawablesSize * 5) / 6
        }
        // Offsets the row by half the extra width, so it stays centred when deviceWidth is larger
        // than deviceMinWidth. At equal widths it starts at one gap.
        var newLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
        var newRight = newLeft + drawablesSize
        if (hasPermissionAndFiles) {
            // The alpha values set here are replaced by 255 in dispatchDraw for the set that is
            // drawn.
            if (isSelectedMode) {
                for (button in unselectedModeButtons) {
                    button.setAlpha(255)
                }
                for (button in buttonsInSelectedMode) {
                    button.setAlpha(0)
                }
                // Each button moves right by one icon plus one gap. With a 55 px gap and 150 px
                // icons, the buttons start at 55, 260, 465, 670 and 875.
                for (button in buttonsInSelectedMode) {
                    button.setBounds(
                        newLeft, allDrawablesTop, newRight,
                        allDrawablesBottom
                    )
                    newLeft = newRight + drawablePadding
                    newRight = newLeft + drawablesSize
                }
            } else {
                for (button in buttonsInSelectedMode) {
                    button.setAlpha(255)
                }
                for (button in unselectedModeButtons) {
                    button.setAlpha(0)
                }
                for (button in unselectedModeButtons) {
                    button.setBounds(
                        newLeft + left, allDrawablesTop, newRight,
                        allDrawablesBottom
                    )
                    newLeft = newRight + drawablePadding
                    newRight = newLeft + drawablesSize
                }
            }
        }
        // The permission message is centred vertically in thisHeight and then lifted by 40dp. The
        // button goes 40dp below the message and is centred horizontally. For example, with height
        // 900, message 150 and 40dp at 120, the message starts at 255 and the button at 525.
        if (!TextUtils.isEmpty(permissionText)) {
            titlesTextTop = (thisHeight - (if (descriptionLayout != null) descriptionLayout!!.height else 0)) / 2 - dpToPx(40)
            titlesTextLeft = deviceWidth / 2
            descriptionsLayoutLeft = (deviceWidth - if (turnOnLayout != null) turnOnLayout!!.width else 0) / 2
            descriptionsLayoutTop = titlesTextTop + (if (descriptionLayout != null) descriptionLayout!!.height else 0) + dpToPx(40)
            descriptionsLayoutRight = descriptionsLayoutLeft + (if (turnOnLayout != null) turnOnLayout!!.width else 0) + descriptionsTextPadding
            descriptionsLayoutBottom = descriptionsLayoutTop + (if (turnOnLayout != null) turnOnLayout!!.height else 0) + descriptionsTextPadding
        }
        // The empty-gallery title starts below the icon row, offset by its own height plus 20dp.
        // The description anchor works out to permissionDescriptionPadding minus
        // descriptionsTextPadding, which is 6dp.
        if (!TextUtils.isEmpty(noPhotoVideoTitle)) {
            titlesTextTop = allDrawablesBottom + (if (emptyViewTitleLayout !== null) emptyViewTitleLayout!!.height else 0) + dpToPx(20)
            titlesTextLeft = deviceWidth / 2
            descriptionsLayoutLeft =
                (deviceWidth - (deviceWidth - permissionDescriptionPadding * 2)) / 2 - descriptionsTextPadding
            descriptionsLayoutTop = titlesTextTop + (if (emptyViewDescriptionLayout !== null) emptyViewDescriptionLayout!!.height else 0)
        }
    }

    /**
     * Measures the list and only the active button set. Each button is allowed up to drawablesSize
     * plus twice textMaxPadding in width and textsHeight in height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (chatGalleryRecycler != null && chatGalleryRecycler!!.visibility == visibility) {
            if (chatGalleryRecycler != null) {
                chatGalleryRecycler!!.measure(
                    MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST)
                )
            }
        }
        if (hasPermissionAndFiles) {
            if (isSelectedMode) {
                for (button in buttonsInSelectedMode) {
                    button.measure(
                        MeasureSpec.makeMeasureSpec(
                            drawablesSize + textMaxPadding * 2,
                            MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(textsHeight, MeasureSpec.AT_MOST)
                    )
                }
            } else {
                for (button in unselectedModeButtons) {
                    button.measure(
                        MeasureSpec.makeMeasureSpec(
                            drawablesSize + textMaxPadding * 2,
                            MeasureSpec.AT_MOST
                        ),
                        MeasureSpec.makeMeasureSpec(textsHeight, MeasureSpec.AT_MOST)
                    )
                }
            }
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Any selection switches to selected mode and writes the adapter's count into the cancel
     * button. The count is read from the adapter, not from the parameter.
     * isDifferenceSelectedItemsCount then decides whether the change animates.
     */
    override fun onSelectionChanged(selectedItems: ArrayList<ImageVideoTransferModel>) {
        if (selectedItems?.size ?: 0 > 0) {
            isSelectedMode = true
            cancelItem?.setText(selectedItemsCount.toString())
        } else {
            isSelectedMode = false
            cancelItem?.setText("")
        }
        isDifferenceSelectedItemsCount()
        invalidate()
    }

    /**
     * Repeats the permission-button check for touches delivered through the listener. It then
     * offers the event to the active button set, stopping at the first button that handles it. It
     * always returns false.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (permissionBtnBackground != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                if (permissionBtnBackground!!.bounds.contains(
                        event.x.toInt(),
                        event.y.toInt()
                    )
                ) {
                    PermissionHelper.requestPermission(
                        context, 1007,
                        true, object : PermissionHelper.PermissionCallback {
                            override fun onResult(actions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                                if (result) {
                                    updateGalleryAlbom()
                                }
                            }
                        })
                    return true
                }
            }
        }
        if (isSelectedMode) {
            for (button in buttonsInSelectedMode) {
                if (button.handleTouch(event)) {
                    return false
                }
            }
        } else {
            var index = 0
            while (index < unselectedModeButtons.size) {
                if (unselectedModeButtons[index].handleTouch(event)) {
                    break
                }
                ++index
            }
        }
        return false
    }

    /**
     * Stores the host weakly; until this is called, most button actions do nothing.
     */
    fun setChatGalleryListener(_chatGalleryCallback: GalleryCallback) {
        this.mChatGalleryCallback = WeakReference<GalleryCallback>(_chatGalleryCallback)
    }

    /**
     * Refreshes the gallery service before reloading, so the new query sees current MediaStore
     * contents.
     */
    override fun updateGalleryAlbom() {
        val gmGallery = GalleryMediaLoader.getGalleryService()
        gmGallery.refresh()
        loadGalleryPhotosAlbums()
    }

    /**
     * Actions the host supplies for each button. openEditGalleryActivity and
     * openFileGalleryActivity receive the destination Bundle built by this view.
     */
    interface GalleryCallback {
        fun takePhotoVideoFunctionality()
        fun openNativeFiles()
        fun openLocationActivity()
        fun openEditGalleryActivity(bundle: Bundle)
        fun openSendContactActivity()
        fun openFileGalleryActivity(bundle: Bundle)
        fun sendSelectedFiles()
    }

    /**
     * Created with a null handler, so onChange is delivered on a binder thread. The reload it
     * starts runs on its own thread and moves to the UI thread itself.
     */
    private inner class InternalImageObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val gmGallery = GalleryMediaLoader.getGalleryService()
            gmGallery.refresh()
            loadGalleryPhotosAlbums()
        }
    }

    /**
     * Same reload as InternalImageObserver, registered on the external images URI in
     * onAttachedToWindow.
     */
    private inner class ExternalImageObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val gmGallery = GalleryMediaLoader.getGalleryService()
            gmGallery.refresh()
            loadGalleryPhotosAlbums()
        }
    }
}
