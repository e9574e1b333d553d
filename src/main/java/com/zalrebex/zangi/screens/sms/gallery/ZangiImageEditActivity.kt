/*
 * Runs a full-screen editor for a selection of photos and videos picked from the gallery, then
 * sends them as chat messages to the current destination. The selection comes from
 * GalleryTransferManager and is held in one list that the page adapter, the thumbnail strip and
 * the send tasks all share. Photos can be drawn on, where each stroke becomes an overlay view and
 * a recorded DrawingAction, or cropped and rotated through a CropImageView with a highlight
 * rectangle. SaveEditedImageTask burns strokes or crops into a bitmap file in the temp directory
 * and repoints the item to it. Confirming moves edited files out of the temp directory and starts
 * a send task, while leaving any other way deletes temp-dir files in onDestroy.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryUpdateListener
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropHighlightView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingAction
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditPagerAdapter
import com.zalrebex.zangi.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter
import com.zalrebex.zangi.screens.sms.gallery.imageedit.MonitoredActivity
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.utils.AppUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Editing screen that implements the gallery callback and pager interfaces but answers most
 * gallery queries with empty defaults. Draw, crop and write modes are plain boolean flags, and
 * most UI methods check them before acting.
 */
class ZangiImageEditActivity : MonitoredActivity(), GalleryCallback, ImageEditActivityUi.Delegate, PagingCallback {

    /**
     * When true, onDestroy deletes every selected file whose path lies in the temp directory. It
     * is cleared before confirming, before opening the gallery and when state is saved, so those
     * paths keep the files.
     */
    private var needToDelete = true

    /**
     * The same list instance is handed to both adapters and to the send and save tasks, so
     * removing or replacing items here changes what they all see.
     */
    private val mSelectedItems = ArrayList<ImageVideoTransferModel>()
    private var isFroGroup = false
    private var isInDrawState = false
    private var isInWritheState = false
    private var mDestinationNumber: String? = null
    private var uiView: ImageEditActivityUi? = null
    private var viewParAdapter: ImageEditPagerAdapter? = null

    private var mRecyclerViewLastPosition = 0
    private var drawingLayout: RelativeLayout? = null
    private var menuActionBar: Menu? = null
    private var dView: DrawingImageView? = null
    private var imageEditRecyclerAdapter: ImageEditRecyclerAdapter? = null
    /**
     * Strokes on the current page in the order they were drawn. SaveEditedImageTask receives this
     * very list and clears it after painting the strokes onto the bitmap.
     */
    private var drawingActionList: MutableList<DrawingAction>? = ArrayList()
    /**
     * Set when a stroke starts and cleared once the strokes are saved or discarded; mode switches
     * check it to decide whether to save first.
     */
    private var needToSave = false
    private var cropView: CropHighlightView? = null
    private var bitmap: Bitmap? = null
    /**
     * Crop rectangle in bitmap coordinates. While it is null, HighlightSetup builds a centred
     * default, so setting it to null resets the crop for the next session.
     */
    private var cropRect: RectF? = null
    private var isInCropState = false
    private val handler = Handler()
    private var rotationAngel = 0
    /**
     * Blocks a second rotate tap until HighlightSetup.start has installed the new highlight view
     * for the previous rotation.
     */
    private var isRotateInProgress = false
    private var imageView: CropImageView? = null

    /**
     * Touch handler for the current page's drawing layout. Outside draw and write state it returns
     * false so the touch goes to other views; otherwise it consumes the whole gesture.
     */
    private val mTouchListener = View.OnTouchListener { v, event ->
        if (!isInDrawState && !isInWritheState) {
            return@OnTouchListener false
        }

        val x = event.x
        val y = event.y

        when (event.action) {
            // Drawing tools and the action bar are hidden while the finger is down. Each new
            // stroke gets its own DrawingImageView on top of the layout, which lets backStep undo
            // one stroke by removing one view.
            MotionEvent.ACTION_DOWN -> {
                uiView?.mColorPaletteSeekBar?.visibility = View.GONE
                uiView?.mStrokeWidthSeekBar?.visibility = View.GONE
                uiView?.mStrokeWidthShow?.visibility = View.GONE
                uiView?.mDrawButtonsMenu?.visibility = View.GONE
                supportActionBar?.hide()
                if (isInDrawState) {
                    needToSave = true
                    drawingLayout = v as RelativeLayout
                    dView = createDrawingView(drawingLayout!!)
                    dView?.touch_start(x, y)
                }
            }
            MotionEvent.ACTION_MOVE -> if (isInDrawState) {
                dView?.touch_move(x, y)
            }
            // Lifting the finger brings the tools back and records the finished stroke with its
            // path, view size, colour and width. When the list reaches exactly one action, the
            // undo item is shown.
            MotionEvent.ACTION_UP -> {
                uiView?.mColorPaletteSeekBar?.visibility = View.VISIBLE
                uiView?.mStrokeWidthSeekBar?.visibility = View.VISIBLE
                uiView?.mStrokeWidthShow?.visibility = View.VISIBLE
                uiView?.mDrawButtonsMenu?.visibility = View.VISIBLE
                uiView?.bottomBar?.visibility = View.GONE
                supportActionBar?.show()
                if (isInDrawState) {
                    drawingActionList?.add(DrawingAction(dView?.touch_up(), dView?.width ?: 0, dView?.height ?: 0, uiView?.drawPaint?.color ?: Color.WHITE, uiView?.drawPaint?.strokeWidth ?: 0f, DrawingAction.ActionKind.DRAW))
                    if (drawingActionList != null && drawingActionList!!.size == 1) {
                        menuActionBar?.findItem(R.id.back_item)?.isVisible = true
                    }
                }
            }
        }
        true
    }
    private var mClickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.remove_btn -> {
                // Removes the item at the page the user is viewing, both from the shared transfer
                // manager and from the local list, so the two stay in step.
                val remove = GalleryTransferManager.removeAt(mRecyclerViewLastPosition)
                mSelectedItems.remove(remove)
                if (remove?.galleryObject?.getType() == GalleryObjectType.PHOTO_ENTRY) {
                    val pe = remove!!.galleryObject as PhotoEntry
                    // Only files inside the app's temp directory are deleted; originals elsewhere
                    // in storage are left alone.
                    if (pe.path.contains(StoragePaths.getTempDir())) {
                        File(pe.path).delete()
                    }
                } else {
                    val pe = remove!!.galleryObject as VideoEntry
                    if (pe.path.contains(StoragePaths.getTempDir())) {
                        File(pe.path).delete()
                    }
                }

                // Removing the last item closes the screen through onBackPressed. The adapter
                // notifications below still run on the now empty list.
                if (mSelectedItems.isEmpty()) {
                    this@ZangiImageEditActivity.onBackPressed()
                }
                viewParAdapter?.notifyDataSetChanged()
                imageEditRecyclerAdapter?.notifyItemRemoved(mRecyclerViewLastPosition)
                // Rebinds every thumbnail after the removed one, so their positions and selection
                // highlight shift down by one.
                imageEditRecyclerAdapter?.notifyItemRangeChanged(mRecyclerViewLastPosition, mSelectedItems.size - mRecyclerViewLastPosition)
                this@ZangiImageEditActivity.isVisiblityGalleryButton()
            }
            R.id.gallery_button -> {
                // Keeps temp files alive while the gallery is open, then reloads the manager with
                // the current selection so the gallery starts from it. onActivityResult reads it
                // back after the gallery returns.
                needToDelete = false
                val bundle = Bundle()
                bundle.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().messagingService.currentConversation.conversationJid)
                bundle.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().messagingService.currentConversation.isGroup)
                if (!this@ZangiImageEditActivity.mSelectedItems.isEmpty()) {
                    bundle.putBoolean("HAVE_SELECTED_LIST", true)
                }
                GalleryTransferManager.clear()
                GalleryTransferManager.addModels(this@ZangiImageEditActivity.mSelectedItems)
                NotificationHelper.getInstance().screenService.openGallery(this, GallerySelectType.SELECT_IMAGE_AND_VIDEO, VIDEO_PICKER_REQUEST_CODE, bundle)
            }
        }
    }

    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {

        }

        // Calls pauseVideo on the page adapter with the current position on every scroll step, so
        // a playing video reacts as soon as the user starts to swipe.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            viewParAdapter?.pauseVideo(position, uiView?.mViewPager)
        }

        override fun onPageSelected(position: Int) {
            this@ZangiImageEditActivity.iconsVisibility(position)
            // Keeps the thumbnail strip two items ahead of the pager. For example, going forward
            // to page 3 of 6 scrolls the strip to 5, because 5 ≤ 6. Going back to page 2 scrolls
            // it to 0, and pages 0 and 1 do not scroll it at all.
            if (mRecyclerViewLastPosition < position) {
                if (position + 2 <= mSelectedItems.size) {
                    uiView?.mRecyclerView?.smoothScrollToPosition(position + 2)
                }
            } else if (position > 1) {
                uiView?.mRecyclerView?.smoothScrollToPosition(position - 2)
            }
            mRecyclerViewLastPosition = position
            imageEditRecyclerAdapter?.selectPosition(position)
        }
    }

    override fun back() {
    }

    override fun setDestinationType(destinationType: GallerySelectType) {

    }

    override fun getDestinationType(): GallerySelectType? {
        return null
    }

    override fun registerUpdateEvent(listener: GalleryUpdateListener) {

    }

    override fun unregisterUpdateEvent(listener: GalleryUpdateListener) {

    }

    override fun goBackFirstScreen() {

    }

    override fun getSelectedVideos(): List<VideoTransferModel>? {
        return null
    }

    override fun addSelectedImage(_photoEntry: PhotoEntry, isReplace: Boolean): Boolean {
        return false
    }

    override fun addSelectedVideo(_videoEntry: VideoEntry, isReplace: Boolean): Boolean {
        return false
    }

    override fun getSelectedImages(): List<ImageVideoTransferModel>? {
        return null
    }

    override fun removeSelectedVideo(_videoEntry: VideoEntry) {

    }

    override fun removeSelectedImage(_photoEntry: Typed) {
    }

    /**
     * Sends each selected item through its own transfer model on a background executor. A missing
     * file shows a toast on the UI thread and is skipped, and the other items are still sent.
     */
    private inner class SendItemsTask(private val models: List<ImageVideoTransferModel>, isFroGroup: Boolean, private val context: Context) : AsyncTask<String, String, Void>() {

        override fun doInBackground(vararg args: String): Void? {
            for (model in models) {
                if (!File(model.transferBean!!.fileUrl.orEmpty()).exists()) {
                    this@ZangiImageEditActivity.runOnUiThread { Toast.makeText(context, context.getString(R.string.file_not_found_desc), Toast.LENGTH_LONG).show() }
                    continue
                }

                // Each message is marked as a reply to whatever ChatScreenManager holds as the
                // current message when it is sent.
                model.replyId = ChatScreenManager.currentMessage?.msgId
                model.createMessageToDBAndSendFile()
            }
            // Empties the shared selection once all items are handed off, so the next gallery
            // session starts with nothing selected.
            GalleryTransferManager.clear()
            return null
        }
    }

    /**
     * Writes the edits for one page to a new image file on a background thread, with a blocking
     * progress dialog in the meantime. The caller passes the bitmap to save, or null to reload the
     * file, plus a flag used as keepFormat, the page position and the stroke list. It is started
     * with the activity as params[0] and the page's ImageView as params[1].
     */
    private class SaveEditedImageTask(context: Context, var workingBitmap: Bitmap?, private var keepFormat: Boolean?,
                                      childCount: Int,
                                      private var position: Int,
                                      private val drawingActions: MutableList<DrawingAction>,
                                      private val selectedItems: List<ImageVideoTransferModel>,
                                      private val recyclerAdapter: ImageEditRecyclerAdapter) : AsyncTask<Any, Void, Any>() {
        private var displayBitmap: Bitmap? = workingBitmap
        private var savedPath: String? = null
        private val progressDialog: ProgressDialog

        init {
            this.workingBitmap = workingBitmap
            this.workingBitmap = workingBitmap
            // ProgressDialog.show already shows the dialog in the constructor; onPreExecute calls
            // show again on the same dialog.
            this.progressDialog = ProgressDialog.show(context,
                    null,
                    context.resources.getString(com.zalrebex.sociosnetwork.R.string.please_wait),
                    true, false)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog.show()
        }

        override fun doInBackground(vararg params: Any?): Any? {
            // Only photo items are rewritten. For any other type the work is skipped, and the
            // ImageView is still passed on to onPostExecute.
            if (selectedItems[position] is ImageTransferModel) {
                val ip = selectedItems[position].galleryObject as PhotoEntry
                if (workingBitmap == null) {
                    try {
                        // Without a supplied bitmap, the latest version is reloaded, meaning the
                        // edited file if one exists and the original otherwise. The load is scaled
                        // to IMAGE_MAX_SIZE, which is 1920.
                        workingBitmap = ImageFileUtils.loadScaledBitmap(if (!TextUtils.isEmpty(ip.editedPath)) ip.editedPath else ip.path,
                                getImageMaxSize())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                if (workingBitmap != null) {
                    // Strokes are drawn onto the bitmap itself, which has to be mutable, so an
                    // immutable bitmap is first replaced by a mutable copy made through a temp
                    // file.
                    if (!workingBitmap!!.isMutable) {
                        workingBitmap = ImageFileUtils.copyBitmapViaTempFile(workingBitmap!!)
                    }
                }
                if (drawingActions.size > 0) {
                    val context = params[0] as Context
                    workingBitmap = DrawingImageView.drawByCanvasOnBitmap(context, workingBitmap, drawingActions)
                    // Clears the caller's stroke list because the strokes are now part of the
                    // pixels; the activity's drawingActionList is emptied as well.
                    drawingActions.clear()
                }
                val originalPath = ip.path

                var localFilePath = originalPath.substring(originalPath.lastIndexOf("/") + 1)

                // A file that already carries the editor tag keeps its name and is overwritten, so
                // repeated edits reuse one file. Any other source gets a new tagged name from
                // createFileName.
                if (!localFilePath.contains(getEditorTag())) {
                    localFilePath = createFileName()
                }

                savedPath = saveBitmapToFile(workingBitmap, localFilePath, keepFormat ?: run { false })
                val model = selectedItems[position]
                (model as ImageTransferModel)._remove()
                model.removed = false
                model.imageUrl = savedPath
                model.transferBean = null
                val entry = model.galleryObject as PhotoEntry
                entry.editedPath = savedPath
                model.msgId = "msgId" + System.currentTimeMillis()
                model.prepareAsync()
            }
            return params[1]
        }

        /**
         * Back on the UI thread, the page's ImageView shows the result, the matching thumbnail is
         * refreshed and the progress dialog is closed.
         */
        override fun onPostExecute(o: Any) {
            super.onPostExecute(o)
            (o as ImageView).setImageBitmap(workingBitmap)
            displayBitmap = workingBitmap
            recyclerAdapter.notifyItemChanged(position)
            progressDialog.dismiss()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class SendSingleMessageTask(private val models: List<ImageVideoTransferModel>, private val forGroup: Boolean, private val context: Context) : AsyncTask<String, String, Void>() {

        override fun doInBackground(vararg args: String): Void? {
            for (item in models) {
                if (item is ImageTransferModel) {
                    val ip = item.galleryObject as PhotoEntry
                    // An edited copy is sent in place of the original whenever editedPath is set.
                    val path = if (!TextUtils.isEmpty(ip.editedPath)) ip.editedPath else ip.path
                    val message = MessagingService.createImageMessage(args[0], UserProfileHelper.getDisplayNickName(), path, ip.getDescription(), forGroup)
                    // If the file is missing, a toast is shown on the UI thread.
                    if (!File(message.filePath).exists()) {
                        this@ZangiImageEditActivity.runOnUiThread { Toast.makeText(context, context.getString(R.string.file_not_found_desc), Toast.LENGTH_LONG).show() }
                    }
                    NotificationHelper.getInstance().messagingService.sendFileMessage(message, ChatScreenManager.currentMessage)
                } else {
                    val pe = item.galleryObject as VideoEntry
                    val message = MessagingService.createVideoMessage(args[0], UserProfileHelper.getDisplayNickName(), pe.path, pe.getDescription(), forGroup)
                    NotificationHelper.getInstance().messagingService.sendFileMessage(message, ChatScreenManager.currentMessage)
                }
            }
            return null
        }
    }

    override fun clickFunctionality(id: Int) {
        when (id) {
            // Rotates the bitmap by -90 degrees and turns the crop rectangle the same way so it
            // stays over the same content. The highlight view is rebuilt against the rotated
            // bitmap.
            R.id.rotate_btn -> {
                if (isRotateInProgress) {
                    return
                }
                isRotateInProgress = true
                imageView?.removeHighlightView()
                bitmap = imageView?.rotateBitmap(-90)
                rotationAngel = imageView?.getRotationAngel() ?: 0
                setCropViewLayoutParams(true)
                // Turn the crop rectangle by -90 degrees together with the bitmap
                val cropTop = cropRect?.top?.toInt() ?: 0
                val left = cropRect?.right ?: 0f
                val top = cropTop.toFloat()
                val right = ((bitmap?.height ?: 0) - left).toInt().toFloat()
                val bottom = top + (cropRect?.height() ?: 0f)
                val h = cropRect?.width() ?: 0f
                cropRect = RectF(top, right, bottom, right + h)
                createHighlightView()
            }
            // The shared Done button ends whichever mode is active. Leaving draw mode saves
            // pending strokes inside changeViewsVisibilityFromDraw; otherwise the crop is applied
            // and crop state is reset.
            R.id.done_draw_btn -> {
                if (isInDrawState) {
                    isInDrawState = false
                    (menuActionBar?.findItem(R.id.draw_item))?.setIcon(R.drawable.unselected_menu_item_draw)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    changeViewsVisibilityFromDraw(isInDrawState)
                } else {
                    onSaveBtnClicked()
                    changeViewsVisibilityFromCrop(false, true)
                    cropRect = null
                    isInCropState = false
                }
                imageView?.setOnTouchEvent(false, false)
                drawingLayout?.setOnTouchListener(null)
            }
            R.id.cancel_draw_btn -> if (isInDrawState) {
                cancelDraw()
            } else {
                cancelCrop()
            }
            R.id.bottom_bar_cancle -> {
                hideKeyPad()
                this.onBackPressed()
            }
            // Confirm disables itself against a second tap, keeps temp files from deletion, moves
            // edited images to their final folder, sends everything and closes with RESULT_OK.
            R.id.bottom_bar_confirm -> {
                uiView?.tvConfirm?.isClickable = false
                needToDelete = false
                for (a in 0 until mSelectedItems.size) {
                    if (mSelectedItems[a] is ImageTransferModel) {
                        if (needToDelete) {
                            needToDelete = false
                        }
                        // Unsaved strokes are saved once, on the first photo item met, and the
                        // flags are cleared so later items do not trigger another save.
                        // saveEditImage runs asynchronously.
                        if (isInDrawState && needToSave) {
                            saveEditImage(null, true)
                            isInDrawState = false
                            needToSave = false
                        }
                        val pe = mSelectedItems[a].galleryObject as PhotoEntry
                        if (!android.text.TextUtils.isEmpty(pe.editedPath)) {
                            // Edited files carrying the editor tag are copied from the temp
                            // directory into imagesDir under the same file name and the temp copy
                            // is deleted. editedPath is pointed at the new location before the
                            // copy, so it changes even if the copy throws.
                            if (pe.editedPath.contains(ZANGI_EDIT)) {
                                val newPath = pe.editedPath.substring(pe.editedPath.lastIndexOf("/") + 1)
                                val destPath = StoragePaths.imagesDir + newPath
                                val sourcePath = pe.editedPath
                                pe.editedPath = destPath
                                val source = File(sourcePath)
                                val dest = File(destPath)
                                try {
                                    ImageFileUtils.copyFile(source, dest)
                                    source.delete()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                sendAllItem()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

    }

    private fun sendAllItem() {
        // The UI's single-message option chooses between the plain message sender and the
        // transfer-model sender. Both run on the app's background executor with the destination
        // number as their only argument.
        if (uiView != null && uiView!!.getSendAsSingleMessage()) {
            SendSingleMessageTask(mSelectedItems, isFroGroup, this).executeOnExecutor(MainApplication.getBackgroundExecutor(), getDestinationNumber())
        } else {
            SendItemsTask(mSelectedItems, isFroGroup, this).executeOnExecutor(MainApplication.getBackgroundExecutor(), getDestinationNumber())
        }
    }

    /**
     * Shows or hides the crop and draw menu items and the bottom controls for the item at the
     * given page. Nothing changes while in draw or crop state, or when the list is empty.
     */
    private fun iconsVisibility(position: Int) {
        if (!mSelectedItems.isEmpty() && !isInDrawState && !isInCropState) {
            val `object` = mSelectedItems[position]
            if (`object`.galleryObject is PhotoEntry) {
                val photoEntry = `object`.galleryObject as PhotoEntry
                // Crop and draw are offered only for photos whose file exists. A missing file also
                // hides the gallery button and the thumbnail strip.
                if (!photoEntry.isFileExist()) {
                    menuActionBar?.findItem(R.id.crop_item)?.isVisible = false
                    menuActionBar?.findItem(R.id.draw_item)?.isVisible = false
                    uiView?.galleryButton?.visibility = View.GONE
                    uiView?.mRecyclerView?.visibility = View.GONE
                } else {
                    menuActionBar?.findItem(R.id.crop_item)?.isVisible = true
                    menuActionBar?.findItem(R.id.draw_item)?.isVisible = true
                    isVisiblityGalleryButton()
                    uiView?.mRecyclerView?.visibility = View.VISIBLE
                }
            } else if (`object`.galleryObject is VideoEntry) {
                menuActionBar?.findItem(R.id.crop_item)?.isVisible = false
                menuActionBar?.findItem(R.id.draw_item)?.isVisible = false

                val photoEntry = `object`.galleryObject as VideoEntry
                if (!photoEntry.isFileExist()) {
                    uiView?.galleryButton?.visibility = View.GONE
                    uiView?.mRecyclerView?.visibility = View.GONE
                } else {
                    isVisiblityGalleryButton()
                    uiView?.mRecyclerView?.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_and_send_file_menu, menu)

        // The menu is kept for later visibility changes. After recreation, the undo item and the
        // selected draw icon are restored from the saved stroke list and draw flag.
        menuActionBar = menu
        if (drawingActionList != null && drawingActionList!!.size > 0) {
            menuActionBar?.findItem(R.id.back_item)?.isVisible = true
        }
        if (isInDrawState) {
            menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.selected_menu_item_draw)
            if (supportActionBar != null) {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }

        // Uses page 0, not the restored position, to set the first icon state.
        iconsVisibility(0)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                hideKeyPad()
                this.onBackPressed()
            }
            R.id.crop_item -> startCropping(true)
            R.id.back_item -> backStep(item)
            // The draw item toggles. In draw state it discards all strokes; otherwise it switches
            // the current page into draw touch mode and shows the drawing tools.
            R.id.draw_item -> {
                if (isInDrawState) {
                    cancelDraw()
                } else {
                    // When the image is at scale 1 its zoom and position are reset on the UI
                    // thread. The latch inside is counted down right away, so nothing waits on it.
                    handler.post {
                        if (imageView != null) {
                            if (imageView?.getScale() == 1f) {
                                imageView?.resetScale()
                                imageView?.center()
                            }
                        }
                        val countDownLatch = CountDownLatch(1)
                        countDownLatch.countDown()
                    }
                    setTouchListenerMode(TouchMode.DrawMode)
                    isInDrawState = true
                    if (isInWritheState) {
                        isInWritheState = false

                    }
                    item.setIcon(R.drawable.selected_menu_item_draw)
                    if (supportActionBar != null) {
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    }
                    changeViewsVisibilityFromDraw(isInDrawState)
                }
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaves draw mode and throws away every stroke on the current page. The first child of the
     * drawing layout is kept and the stroke views after it are removed.
     */
    private fun cancelDraw() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)

        isInDrawState = false
        if (menuActionBar != null) {
            val drawItem = menuActionBar?.findItem(R.id.draw_item)
            drawItem?.setIcon(R.drawable.unselected_menu_item_draw)
        }
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(R.id.drawing_layout) as RelativeLayout
        val drawingCount = drawingLayout?.childCount ?: 0
        if (drawingCount > 1)
            drawingLayout?.removeViews(1, drawingCount - 1)
        drawingActionList?.clear()
        // needToSave is cleared before changeViewsVisibilityFromDraw so that call does not save
        // the strokes that were just discarded.
        needToSave = false
        supportActionBar?.show()
        changeViewsVisibilityFromDraw(isInDrawState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A recreated activity still needs the temp files, so deletion is turned off before
        // onDestroy runs. The selection itself is not saved here; onCreate reads it again from
        // GalleryTransferManager.
        needToDelete = false
        outState.putString("DESTINATION_NUMBER_KEY", mDestinationNumber)
        outState.putBoolean("IS_FOR_GROUP", isFroGroup)
        outState.putInt(CURRENT_VIEW_POSITION, mRecyclerViewLastPosition)
        outState.putBoolean(IN_DRAW_STATE, isInDrawState)
        outState.putBoolean(NEED_TO_SAVE, needToSave)
        outState.putInt(STROKE_COLOR, uiView?.drawPaint?.color ?: Color.WHITE)
        outState.putParcelableArrayList(DRAWING_ACTION_LIST, drawingActionList as java.util.ArrayList<out android.os.Parcelable>?)

        outState.putBoolean(IN_CROP_STATE, isInCropState)
        // Crop rectangle and rotation are saved only while cropping, since outside crop mode
        // cropRect is cleared anyway.
        if (isInCropState) {
            outState.putInt(IMAGE_VIEW_ROTATION, imageView?.getRotationAngel()?:0)
            outState.putParcelable(CROP_RECT, cropRect)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiView = ImageEditActivityUi(this)
        uiView?.setDelegate(this)
        setContentView(uiView)
        if (supportActionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                supportActionBar?.setBackgroundDrawable(null as Drawable?)
            } else {
                supportActionBar?.setBackgroundDrawable(null as Drawable?)
            }
        }

        // The translucent status flag is set only on KitKat. From Lollipop on it is cleared again
        // and the status bar gets a semi-transparent black colour, with the layout drawn behind it
        // by the fullscreen layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            var uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_transparent_40)
        }

        val extras = intent?.extras
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        // Restored state takes priority over the intent extras. The selection itself comes from
        // GalleryTransferManager in both cases.
        if (savedInstanceState != null) {
            setDestinationNumber(savedInstanceState.getString("DESTINATION_NUMBER_KEY"))
            setForGroup(savedInstanceState.getBoolean("IS_FOR_GROUP", false))
            mSelectedItems.addAll(GalleryTransferManager.getAllModels())
            mRecyclerViewLastPosition = savedInstanceState.getInt(CURRENT_VIEW_POSITION)
            isInDrawState = savedInstanceState.getBoolean(IN_DRAW_STATE)
            needToSave = savedInstanceState.getBoolean(NEED_TO_SAVE)
            // Restores the stroke list and colour from the saved state. onResume hands the
            // restored strokes to the pager adapter.
            drawingActionList = savedInstanceState.getParcelableArrayList(DRAWING_ACTION_LIST)
            uiView?.drawPaint?.color = savedInstanceState.getInt(STROKE_COLOR)
            isInCropState = savedInstanceState.getBoolean(IN_CROP_STATE)
            if (isInCropState) {
                cropRect = savedInstanceState.getParcelable(CROP_RECT)
                rotationAngel = savedInstanceState.getInt(IMAGE_VIEW_ROTATION)
            }
        } else if (extras != null) {
            setDestinationNumber(extras.getString("DESTINATION_NUMBER_KEY"))
            setForGroup(extras.getBoolean("IS_FOR_GROUP", false))
            mSelectedItems.addAll(GalleryTransferManager.getAllModels())
        }

        // Only the first item's file is checked up front, and only when that item is an image
        // transfer model; missing files get marked so iconsVisibility can hide editing controls.
        if (!mSelectedItems.isEmpty()) {
            if (mSelectedItems[0] is ImageTransferModel) {
                checkFirstItemHasBitmap()
            }
        }

        // Both adapters share mSelectedItems. The touch listener is given to the page adapter, and
        // three off-screen pages stay alive so their tagged views can still be found by tag.
        viewParAdapter = ImageEditPagerAdapter(mSelectedItems, this, mTouchListener)
        imageEditRecyclerAdapter = ImageEditRecyclerAdapter(this, mSelectedItems, -111)
        uiView?.mRecyclerView?.adapter = imageEditRecyclerAdapter
        uiView?.mViewPager?.setAdapter(viewParAdapter)
        uiView?.mViewPager?.setOffscreenPageLimit(3)
        uiView?.mViewPager?.addOnPageChangeListener(onPageChangeListener)

        uiView?.galleryButton?.setOnClickListener(mClickListener)
        // Restoring into draw state shows the drawing tools and locks paging, so the strokes stay
        // on the page they belong to.
        if (isInDrawState) {
            uiView?.mColorPaletteSeekBar?.visibility = View.VISIBLE
            uiView?.mStrokeWidthSeekBar?.visibility = View.VISIBLE
            uiView?.mStrokeWidthShow?.visibility = View.VISIBLE
            uiView?.mDrawButtonsMenu?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE
            uiView?.mRecyclerView?.visibility = View.GONE
            uiView?.galleryButton?.visibility = View.GONE
            uiView?.mViewPager?.setPagingEnabled(false)
        } else if (isInCropState) {
            uiView?.mRecyclerView?.visibility = View.GONE
            uiView?.galleryButton?.visibility = View.GONE
            supportActionBar?.hide()
        }
    }

    /**
     * Marks the first item as missing when its file no longer exists. A value of true is never
     * written back here, so an existing flag is left as it is.
     */
    private fun checkFirstItemHasBitmap() {
        val obj = mSelectedItems[0].galleryObject
        if (obj is PhotoEntry) {
            val photoEntry = obj
            val imageExist = File(photoEntry.path).exists()
            if (!imageExist) {
                photoEntry.setFileExist(false)
            }
        } else if (obj is VideoEntry) {
            val videoEntry = obj
            val videoExist = File(videoEntry.path).exists()
            if (!videoExist) {
                videoEntry.setFileExist(false)
            }

        }
    }

    /**
     * Creates a new overlay the size of the layout, using the shared paint for colour and width,
     * and appends it as the topmost child.
     */
    private fun createDrawingView(layout: RelativeLayout): DrawingImageView {
        val drawingView = DrawingImageView(this@ZangiImageEditActivity, uiView?.drawPaint, ViewGroup.LayoutParams(layout.width, layout.height))
        layout.addView(drawingView)
        return drawingView
    }

    /**
     * Deletes the temp-dir copies of every selected item unless one of the paths that keep them
     * cleared needToDelete first.
     */
    override fun onDestroy() {
        if (needToDelete) {
            for (model in mSelectedItems) {
                if (model.galleryObject is PhotoEntry) {
                    val pe = model.galleryObject as PhotoEntry
                    if (pe.path.contains(StoragePaths.getTempDir())) {
                        File(pe.path).delete()
                    }
                } else {
                    val pe = model.galleryObject as VideoEntry
                    if (pe.path.contains(StoragePaths.getTempDir())) {
                        File(pe.path).delete()
                    }
                }

            }
        }
        super.onDestroy()
    }

    /**
     * Unsaved stroke views are removed when the screen pauses; the recorded actions stay in
     * drawingActionList.
     */
    override fun onPause() {
        super.onPause()
        if (needToSave) {
            drawingLayout = getDrawingLayout()
            val size = drawingLayout?.childCount ?: 0
            if (size > 1)
                drawingLayout?.removeViews(1, size - 1)
        }
    }

    override fun onResume() {
        super.onResume()
        // Hands the recorded strokes, the current position and the active mode to the page
        // adapter, so it can apply them when it rebinds after notifyDataSetChanged.
        if (drawingActionList != null && !drawingActionList!!.isEmpty()) {
            viewParAdapter?.setDrawingActions(drawingActionList)
        }
        if (isInDrawState) {
            viewParAdapter?.setCurrentPosition(mRecyclerViewLastPosition)
            viewParAdapter?.setInDrawState(isInDrawState)
        }
        if (isInCropState) {
            viewParAdapter?.setCurrentPosition(mRecyclerViewLastPosition)
            viewParAdapter?.setStartCropOnLoad(isInCropState)
        }
        isVisiblityGalleryButton()
        viewParAdapter?.notifyDataSetChanged()
    }

    /**
     * Enters crop mode on the current page, taking the bitmap from the image view that
     * setTouchListenerMode just found. isFirstTime decides whether the bottom controls slide away
     * with an animation.
     */
    fun startCropping(isFirstTime: Boolean) {
        setTouchListenerMode(TouchMode.CropMode)
        val drawable = (if (imageView?.getDrawable() != null) imageView!!.getDrawable() else null) as BitmapDrawable?
        isInDrawState = false
        isInWritheState = false
        isInCropState = true
        bitmap = if (drawable != null) drawable.bitmap else null
        changeViewsVisibilityFromCrop(true, isFirstTime)
        createHighlightView()
    }

    /**
     * Nothing happens without a bitmap or while finishing. Otherwise a background job waits until
     * the UI thread has reset the zoom, then builds the highlight, so the highlight is set up
     * against the reset matrix.
     */
    private fun createHighlightView() {
        if (this.isFinishing) {
            return
        }

        if (this.bitmap == null) {
            return
        }

        imageView?.setImageRotateBitmapResetBase(true)

        CropImageView.startBackgroundJob(this, object : Runnable {
            override fun run() {
                val countDownLatch = CountDownLatch(1)
                handler.post(object : Runnable {
                    override fun run() {
                        if (imageView != null && imageView!!.getScale() == 1f) {
                            imageView!!.resetZoom()
                            imageView!!.center()
                        }
                        countDownLatch.countDown()
                    }
                })
                try {
                    // The background thread blocks here until the posted reset has run on the UI
                    // thread; an interrupt is rethrown as a RuntimeException.
                    countDownLatch.await()
                } catch (e: InterruptedException) {
                    throw RuntimeException(e)
                }

                HighlightSetup().start()
            }
        }, handler)
    }

    override fun isContainsGalleryObject(objectType: Typed): Boolean {
        return false
    }

    override fun setActionBarTitle(id: Int) {
    }

    override fun setActionBarTitle(_title: CharSequence) {
    }

    override fun clearAllSelectedItems() {}

    override fun getAllSelectedItemsCount(): Int {
        return 0
    }

    override fun getSelectedImagesCount(): Int {
        return 0
    }

    override fun getSelectedVideosCount(): Int {
        return 0
    }

    override fun show(_workType: GalleryScreen, _additionalArgs: HashMap<GalleryExtraKey, Any>) {}

    override fun setBottomSelectionViewVisibility(b: Boolean) {

    }

    fun getIsInDrawState(): Boolean {
        return isInDrawState
    }

    fun isInDrawState(): Boolean {
        return isInDrawState
    }

    fun setInDrawState(isInDrawState: Boolean) {
        this.isInDrawState = isInDrawState
    }

    override fun setPagingEnable(b: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(b)
    }

    fun getMyRecyclerView(): RecyclerView? {
        return if (uiView != null) {
            uiView?.mRecyclerView
        } else null
    }

    fun getMyViewPager(): ViewPager? {
        return if (uiView != null) {
            uiView?.mViewPager
        } else null
    }

    override fun getMaxSelectionCount(): Int {
        return AppUtils.getDefaultLimit()
    }

    override fun getDestinationNumber(): String? {
        return mDestinationNumber
    }

    override fun setDestinationNumber(destinationNumber: String?) {
        this.mDestinationNumber = destinationNumber
    }

    override fun isForGroup(): Boolean {
        return isFroGroup
    }

    override fun setForGroup(forGroup: Boolean) {
        isFroGroup = forGroup
    }

    /**
     * The gallery button is hidden once the strip holds 30 items, and while cropping or drawing.
     */
    private fun isVisiblityGalleryButton() {
        if (imageEditRecyclerAdapter!!.itemCount == 30 || isInCropState || isInDrawState) {
            uiView?.galleryButton?.visibility = View.GONE
        } else {
            uiView?.galleryButton?.visibility = View.VISIBLE
        }
    }

    /**
     * The page root is found by its tag, VIEW_PAGE plus the current index. The cast throws if that
     * page is not attached, which can happen once it is outside the off-screen limit.
     */
    private fun getDrawingLayout(): RelativeLayout {
        val drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(R.id.drawing_layout) as RelativeLayout?
        return drawingLayout as RelativeLayout
    }

    fun getViewParAdapter(): ImageEditPagerAdapter? {
        return viewParAdapter
    }

    fun setViewParAdapter(viewParAdapter: ImageEditPagerAdapter?) {
        this.viewParAdapter = viewParAdapter
    }

    fun getImageEditRecyclerAdapter(): ImageEditRecyclerAdapter? {
        return imageEditRecyclerAdapter
    }

    fun setImageEditRecyclerAdapter(imageEditRecyclerAdapter: ImageEditRecyclerAdapter?) {
        this.imageEditRecyclerAdapter = imageEditRecyclerAdapter
    }

    fun getMClickListener(): View.OnClickListener {
        return mClickListener
    }

    fun setMClickListener(mClickListener: View.OnClickListener) {
        this.mClickListener = mClickListener
    }

    fun getRotationAngel(): Int {
        return rotationAngel
    }

    fun setRotationAngel(rotationAngel: Int) {
        this.rotationAngel = rotationAngel
    }

    enum class TouchMode {
        CropMode, DrawMode
    }

    /**
     * Cuts the highlighted area out of the current bitmap in bitmap pixel coordinates and saves it
     * as the page's new image. A missing crop view or bitmap makes this do nothing.
     */
    private fun onSaveBtnClicked() {
        if (cropView == null || bitmap == null) {
            return
        }
        var croppedRect = cropView?.getCropRect()
        if (croppedRect == null) {
            croppedRect = Rect()
        }
        var b: Bitmap? = Bitmap.createBitmap(bitmap!!,
                croppedRect.left,
                croppedRect.top,
                croppedRect.width(),
                croppedRect.height())

        // After the crop the rotation is part of the pixels, so the view's angle is reset and the
        // highlight views are cleared.
        imageView?.resetRotationAngel()

        if (b != null) {
            imageView?.setImageRotateBitmapResetBase(true)
            imageView?.highlightViews?.clear()
        }
        saveEditImage(b, false)
    }

    /**
     * Starts SaveEditedImageTask for the current page. Stroke views above the first child are
     * removed first because their strokes are drawn into the saved bitmap. The second argument is
     * passed on as the task's keepFormat flag.
     */
    private fun saveEditImage(bitmap: Bitmap?, isStopThisScreen: Boolean) {
        if (drawingLayout == null) {
            // Uses the cached drawing layout when set, otherwise the one on the current page.
            // Without a layout nothing is saved.
            drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(R.id.drawing_layout) as RelativeLayout?
        }
        if (drawingLayout == null) {
            return
        }

        val imageView = drawingLayout!!.findViewById<View>(R.id.image_view) as ImageView?
        val drawingCount = drawingLayout!!.childCount
        if (drawingCount > 1) {
            drawingLayout!!.removeViews(1, drawingCount - 1)
        }
        SaveEditedImageTask(this,
                bitmap,
                isStopThisScreen,
                drawingCount,
                uiView?.mViewPager?.currentItem?:-1,
                drawingActionList?: arrayListOf(),
                mSelectedItems,
                imageEditRecyclerAdapter!!).execute(this, imageView)
    }

    fun hideKeyPad(v: View?) {
        if (v == null) {
            return
        }
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    private fun hideKeyPad() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = this.currentFocus ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * After the gallery returns, the selection is rebuilt from the transfer manager and both
     * adapters are rebound to it. This code matches the request opened by the gallery button
     * because both request codes are 1001.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHOTO_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            mSelectedItems.clear()
            mSelectedItems.addAll(GalleryTransferManager.getAllModels())

            imageEditRecyclerAdapter?.setItems(mSelectedItems)
            viewParAdapter?.setItems(mSelectedItems)

            imageEditRecyclerAdapter?.notifyDataSetChanged()
            viewParAdapter?.notifyDataSetChanged()

            isVisiblityGalleryButton()
        }
    }

    /**
     * Undo for draw mode. It removes the topmost stroke view and the last recorded action, and
     * when no actions are left it hides the undo item and clears needToSave.
     */
    private fun backStep(menuItem: MenuItem) {
        if (!isInDrawState) {
            return
        }
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(R.id.drawing_layout) as RelativeLayout
        var size = drawingLayout?.childCount ?: 0
        // Child 0 is not a stroke. With 4 children, size becomes 3 and child 3 is removed; with
        // only 1 child nothing is removed.
        size--
        if (size > 0) {
            drawingLayout?.removeViewAt(size)
            try {
                drawingActionList?.removeAt((drawingActionList?.size ?: 0) - 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (drawingActionList?.size == 0) {
                menuItem.isVisible = false
                needToSave = false
            }
        }
    }

    /**
     * In draw mode, back only leaves drawing and discards the strokes. Otherwise it plays the
     * close sound, posts the edit-screen notification and finishes with RESULT_OK and an empty
     * intent.
     */
    override fun onBackPressed() {
        if (isInDrawState) {
            cancelDraw()
        } else {
            NotificationHelper.getInstance().soundService.playSound(R.raw.close_panel)
            NotificationHelper.getInstance().soundService.onPanelClosed()
            val intent = Intent()
            NotificationCenter.postNotification(NotificationCenter.NotificationId.IMAGE_VIDEO_EDIT_ACTIVITY, intent)
            setResult(Activity.RESULT_OK, intent)
            super.onBackPressed()
        }
    }

    /**
     * Builds the crop highlight on the UI thread once the zoom reset has finished.
     */
    private inner class HighlightSetup {
        private fun setupHighlightView() {
            if (bitmap == null) {
                return
            }

            val hv = CropHighlightView(imageView)
            val width = bitmap?.width ?: 0
            val height = bitmap?.height ?: 0

            val imageRect = Rect(0, 0, width, height)

            // The default crop is 4/5 of the bitmap, centred. For example, a 1000×800 bitmap gives
            // an 800×640 box at (100,80) to (900,720).
            if (cropRect == null) {
                val initialWidth = width * 4 / 5
                val initialHeight = height * 4 / 5
                val x = (width - initialWidth) / 2
                val y = (height - initialHeight) / 2
                cropRect = RectF(x.toFloat(), y.toFloat(), (x + initialWidth).toFloat(), (y + initialHeight).toFloat())
            }

            // The highlight is mapped with the unrotated matrix and bounded by the full bitmap
            // rectangle.
            hv.setup(imageView?.getUnrotatedMatrix(), imageRect, cropRect, false)
            imageView?.add(hv)

        }

        fun start() {
            handler.post {
                setupHighlightView()

                imageView?.invalidate()

                if (imageView != null && imageView!!.highlightViews != null) {
                    // The highlight becomes the active crop view only when exactly one exists.
                    // Only then is the rotate lock released, so other counts leave rotation
                    // blocked.
                    if ((imageView?.highlightViews?.size ?: 0) == 1) {
                        cropView = imageView!!.highlightViews.get(0)
                        cropView?.setFocus(true)
                        isRotateInProgress = false
                    }
                }

            }

        }
    }

    /**
     * Leaves crop mode without saving. Any rotation is undone by turning the rest of the full
     * circle, so a reported angle of 270 rotates by a further 90. The crop rectangle is dropped.
     */
    private fun cancelCrop() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)

        changeViewsVisibilityFromCrop(false, true)
        if (imageView?.getRotationAngel() != 0) {
            imageView?.rotateBitmap((360 - (imageView!!.getRotationAngel())))
        }

        rotationAngel = imageView?.getRotationAngel() ?: 0

        cropRect = null
        isInCropState = false
    }

    /**
     * In crop mode the new layout is applied after the view's next layout pass. A 60 dp bottom
     * margin is added when the image is taller than the screen minus 60 dp, to keep it clear of
     * the crop buttons. Leaving crop mode sets all margins to zero.
     */
    private fun setCropViewLayoutParams(isHorizontal: Boolean) {
        if (isHorizontal) {
            imageView?.post {
                var imageViewLayoutParams = ViewGroup.MarginLayoutParams(imageView?.layoutParams)

                val display = windowManager.defaultDisplay
                val size = android.graphics.Point()
                display.getSize(size)

                if ((imageView?.height?:0) > size.y - AppUtils.scaleDpToPx(60)) {
                    imageViewLayoutParams!!.setMargins(AppUtils.scaleDpToPx(0), AppUtils.scaleDpToPx(0), AppUtils.scaleDpToPx(0), AppUtils.scaleDpToPx(60))
                }
                val params = RelativeLayout.LayoutParams(imageViewLayoutParams)
                params.addRule(RelativeLayout.CENTER_HORIZONTAL)
                imageView?.setLayoutParams(params)
            }
        } else {
            val imageViewLayoutParams = ViewGroup.MarginLayoutParams(imageView?.layoutParams)

            imageViewLayoutParams.setMargins(AppUtils.scaleDpToPx(0), AppUtils.scaleDpToPx(0), AppUtils.scaleDpToPx(0), AppUtils.scaleDpToPx(0))

            val params = RelativeLayout.LayoutParams(imageViewLayoutParams)
            params.addRule(RelativeLayout.CENTER_HORIZONTAL)
            imageView?.setLayoutParams(params)
        }
    }


    /**
     * Finds the current page's layout and CropImageView and sends touches to one of them. Crop
     * mode lets the image view handle gestures, and draw mode routes them to mTouchListener on the
     * layout.
     */
    private fun setTouchListenerMode(touchMode: TouchMode) {
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(R.id.drawing_layout) as RelativeLayout
        imageView = drawingLayout?.findViewById<View>(R.id.image_view) as CropImageView

        when (touchMode) {
            TouchMode.CropMode -> {
                imageView?.setOnTouchEvent(true, false)
                drawingLayout?.setOnTouchListener(null)
            }
            TouchMode.DrawMode -> {
                imageView?.setOnTouchEvent(false, true)
                drawingLayout?.setOnTouchListener(mTouchListener)
            }
        }
    }

    /**
     * True enters draw mode: paging is locked, the palette and stroke controls appear, and the
     * sliders take the current paint. False hides the tools, restores paging and the bottom bar,
     * saves any pending strokes and hides undo.
     */
    private fun changeViewsVisibilityFromDraw(isMakeGone: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(!isMakeGone)
        if (isMakeGone) {
            uiView?.mColorPaletteSeekBar?.visibility = View.VISIBLE
            uiView?.mStrokeWidthSeekBar?.visibility = View.VISIBLE
            uiView?.mStrokeWidthShow?.visibility = View.VISIBLE
            uiView?.mDrawButtonsMenu?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE

            uiView?.setColorChange(uiView?.drawPaint?.color?: Color.WHITE)
            uiView?.setStrokeWidthChange(uiView?.drawPaint?.strokeWidth?.toInt()?:-1)

            val slideDown = AnimationUtils.loadAnimation(this, R.anim.translate_anim_down)
            startViewAnimation(slideDown, isMakeGone)
        } else {
            uiView?.mColorPaletteSeekBar?.visibility = View.GONE
            uiView?.mStrokeWidthSeekBar?.visibility = View.GONE
            uiView?.mStrokeWidthShow?.visibility = View.GONE
            uiView?.mDrawButtonsMenu?.visibility = View.GONE
            uiView?.bottomBar?.visibility = View.VISIBLE

            val slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_anim_up)
            startViewAnimation(slideUp, isMakeGone)
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
            menuActionBar?.findItem(R.id.back_item)?.isVisible = false
        }

    }

    /**
     * Slides the thumbnail strip, the gallery button and the page's description field together.
     * When showing, they appear as the animation starts; when hiding, they disappear once it ends,
     * so the slide stays visible.
     */
    private fun startViewAnimation(slideAnimation: Animation, isMakeGone: Boolean) {
        val descriptionEditText = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.let { it.findViewById<View>(R.id.description_edit_text) as EditText }
        slideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (!isMakeGone) {
                    uiView?.mRecyclerView?.visibility = View.VISIBLE
                    isVisiblityGalleryButton()
                    descriptionEditText?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (isMakeGone) {
                    uiView?.mRecyclerView?.visibility = View.GONE
                    uiView?.galleryButton?.visibility = View.GONE
                    descriptionEditText?.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        uiView?.mRecyclerView?.startAnimation(slideAnimation)
        uiView?.galleryButton?.startAnimation(slideAnimation)
        descriptionEditText?.startAnimation(slideAnimation)
    }

    /**
     * True enters crop mode: paging is locked, the rotate and Done/Cancel buttons appear, and
     * pending strokes are saved first so the crop starts from them. False restores paging, the
     * action bar and the bottom bar and removes the highlight.
     */
    private fun changeViewsVisibilityFromCrop(isMakeGone: Boolean, isFirstTime: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(!isMakeGone)
        if (isMakeGone) {
            if (isFirstTime) {
                val slideDown = AnimationUtils.loadAnimation(this, R.anim.translate_anim_down)
                startViewAnimation(slideDown, isMakeGone)
                supportActionBar?.hide()
            }
            menuActionBar?.findItem(R.id.back_item)?.isVisible = false
            menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.ic_brush)
            uiView?.mDrawButtonsMenu?.visibility = View.VISIBLE
            uiView?.rotateImageBtn?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
        } else {
            supportActionBar?.show()

            val slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_anim_up)
            startViewAnimation(slideUp, isMakeGone)

            uiView?.mDrawButtonsMenu?.visibility = View.GONE
            uiView?.rotateImageBtn?.visibility = View.GONE
            uiView?.bottomBar?.visibility = View.VISIBLE
            imageView?.removeHighlightView()

        }
        setCropViewLayoutParams(isMakeGone)
        uiView?.mColorPaletteSeekBar?.visibility = View.GONE
        uiView?.mStrokeWidthSeekBar?.visibility = View.GONE
        uiView?.mStrokeWidthShow?.visibility = View.GONE
    }

    /**
     * Sets or clears the given window flag bits by OR or AND-NOT, then writes the attributes back
     * so the window applies them.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    companion object {

        private val TAG = ZangiImageEditActivity::class.java.canonicalName
        /**
         * Both request codes are 1001, so a result for either one passes the check in
         * onActivityResult.
         */
        private var VIDEO_PICKER_REQUEST_CODE = 1001
        private var PHOTO_PICKER_REQUEST_CODE = 1001
        /**
         * Prefix of the view tag on each pager page; the page index is appended to find a page's
         * root view.
         */
        private var VIEW_PAGE = "view_page_name"
        private var CURRENT_VIEW_POSITION = "CURRENT_VIEW_POSITION"
        private var IN_DRAW_STATE = "IN_DRAW_STATE"
        private var NEED_TO_SAVE = "NEED_TO_SAVE"
        private var STROKE_COLOR = "STROKE_COLOR"
        private var DRAWING_ACTION_LIST = "DRAWING_ACTION_LIST"

        private var IN_CROP_STATE = "IN_CROP_STATE"
        private var CROP_RECT = "CROP_RECT"

        private var IMAGE_VIEW_ROTATION = "IMAGE_VIEW_ROTATION"

        private var IMAGE_MAX_SIZE = 1920
        private var ZANGI_EDIT = "Zangi_Editor"

        fun getEditorTag(): String {
            return ZANGI_EDIT
        }

        fun getViewPageName(): String {
            return VIEW_PAGE
        }

        fun getImageMaxSize(): Int {
            return IMAGE_MAX_SIZE
        }

        /**
         * Editor tag plus the millisecond clock without its first three and last digit, then
         * ".jpg". For example, "1234567890123" gives tag + "456789012" + ".jpg".
         */
        private fun createFileName(): String {
            val time = System.currentTimeMillis().toString()
            return getEditorTag() + time.substring(3, time.length - 1) + ".jpg"
        }

        /**
         * Replaces any file of the same name in the temp directory and returns its full path. It
         * returns null when the bitmap is null or saving throws an IOException.
         */
        private fun saveBitmapToFile(bitmap: Bitmap?, localFilePath: String, keepFormat: Boolean): String? {
            var savedPath: String? = null
            if (bitmap != null) {
                val file = File(StoragePaths.getTempDir() + localFilePath)
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                    ImageFileUtils.saveBitmap(StoragePaths.getTempDir() + localFilePath, bitmap, keepFormat)
                    savedPath = StoragePaths.getTempDir() + localFilePath
                } catch (e: IOException) {
                }
            }
            return savedPath
        }
    }
}
