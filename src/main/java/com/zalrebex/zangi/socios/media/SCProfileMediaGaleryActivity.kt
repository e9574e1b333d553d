/*
 * Shows selected profile photos and videos in a swipeable pager where photos can be cropped,
 * rotated and drawn on, items can be removed, and the whole selection is then uploaded with
 * progress shown on the current page. Items arrive from GalleryTransferManager: onCreate copies
 * its models into mSelectedItems, onSaveInstanceState writes them back so a re-created activity
 * reloads them, and confirm hands items to it again before upload. Cropping runs startCropping,
 * then createHighlightView, then HighlightSetup on the main handler. Saving a crop or strokes goes
 * through saveEditImage into SaveImageTask, which writes a new temp file and points the item at
 * it. The fields needToSave, drawingActionList, cropRect and isInCropState are shared flags that
 * these paths set and clear, and temp-dir files are deleted on destroy only while needToDelete is
 * still true.
 */
package com.zalrebex.zangi.socios.media

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.enummap.MessageContentType
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar
import com.zalrebex.zangi.profilemedia.ProfileMediaFacade
import com.zalrebex.zangi.profilemedia.ProfileImageVideoSaver.getFileExtension
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.sms.gallery.PagingCallback
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryUpdateListener
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropHighlightView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingAction
import com.zalrebex.zangi.screens.sms.gallery.imageedit.DrawingImageView
import com.zalrebex.zangi.screens.sms.gallery.imageedit.MonitoredActivity
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.ChatScreenManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch

class SCProfileMediaGaleryActivity : MonitoredActivity(), GalleryCallback, SCProfileMediaGaleryUi.Delegate, PagingCallback {
    /**
     * Marks unsaved edits on the current page; leaving crop or draw mode and confirming each clear
     * it before calling saveEditImage, so a pending edit is written once. It is written to and
     * read back from the instance-state bundle under NEED_TO_SAVE.
     */
    private var needToSave = false
    /**
     * Index of the page last selected in the pager, kept by onPageSelected; the remove button
     * deletes at this index and it survives re-creation under CURRENT_VIEW_POSITION.
     */
    private var mRecyclerViewLastPosition = 0
    /**
     * Page shown first, read from the START_POSITION extra with a default of 0.
     */
    private var startPosition = 0
    private var viewParAdapter: MediaEditPagerAdapter? = null
    /**
     * CropImageView of the current page, looked up again by setTouchListenerMode each time a mode
     * is entered; it stays null until crop mode is first entered, and every use goes through ?.
     * for that reason.
     */
    private var imageView: CropImageView? = null
    /**
     * Crop selection in bitmap pixel coordinates. Null makes setupHighlight build the default
     * centred rectangle; rotate_btn remaps it for the rotated bitmap, and it is saved under
     * CROP_RECT only while cropping.
     */
    private var cropRect: RectF? = null
    /**
     * True from startCropping until done or cancel; iconsVisibility does nothing while it is set,
     * and onCreate hides the action bar when it is restored as true.
     */
    private var isInCropState = false
    private var uiView: SCProfileMediaGaleryUi? = null

    /**
     * Picks which view takes touches in setTouchListenerMode: CropMode gives them to the image
     * view's crop handling, DrawMode to the drawing layout's mTouchListener.
     */
    enum class TouchMode {
        CropMode, DrawMode
    }

    /**
     * Undoes the newest stroke. Child 0 of the drawing layout is the page's base view and is never
     * removed here, so the layout must have at least two children before anything goes. The newest
     * child view and the newest DrawingAction are dropped together, and when the list empties the
     * undo item is hidden and needToSave is cleared.
     */
    private fun backStep(item: MenuItem) {
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.drawing_layout) as RelativeLayout
        var index = drawingLayout?.childCount ?: 0
        // Example: with 3 children index becomes 2, so child 2 is removed; with 1 child index
        // becomes 0 and nothing changes.
        if (--index > 0) {
            drawingLayout?.removeViewAt(index)
            try {
                // On an empty list the size - 1 index is -1 and removeAt throws; the catch prints
                // it, and the view removal above still stands.
                if (drawingActionList != null) {
                    drawingActionList?.removeAt((drawingActionList?.size ?: 0) - 1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (drawingActionList != null && drawingActionList!!.size == 0) {
                item.isVisible = false
                needToSave = false
            }
        }
    }

    /**
     * Leaves crop mode without applying the crop. It turns off the image view's touch handling,
     * restores the non-crop layout with animation, and rotates the image forward by 360 minus its
     * angle, so an angle of 90 becomes a 270 turn that completes the circle. cropRect is cleared
     * so the next crop starts from the default rectangle.
     */
    private fun cancelCrop() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        changeViewsVisibilityFromCrop(false, true)
        if (imageView == null || imageView?.rotationAngel != 0) {
            imageView?.rotateBitmap(360 - (imageView?.rotationAngel ?: 0))
        }
        // Mirrors the image view's angle after the undo rotation, or 0 when there is no image
        // view.
        rotationAngel = imageView?.rotationAngel ?: 0
        cropRect = null
        isInCropState = false
    }

    /**
     * Discards every stroke on the current page: all children after the base view are removed and
     * drawingActionList is emptied. It also resets the draw icon, brings back the up button and
     * action bar, and clears needToSave so nothing is flattened later.
     */
    private fun cancelDraw() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        val item = menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.draw_item)
        item?.setIcon(com.zalrebex.sociosnetwork.R.drawable.unselected_menu_item_draw)
        if (supportActionBar != null) {

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.drawing_layout) as RelativeLayout

        // Example: 4 children gives removeViews(1, 3), which removes indices 1 to 3 and keeps the
        // base view.
        val childCount = drawingLayout?.childCount ?: 0
        if (childCount > 1) {
            drawingLayout?.removeViews(1, childCount - 1)
        }
        drawingActionList?.clear()

        needToSave = false
        supportActionBar?.show()
    }

    /**
     * Switches the chrome between crop mode and normal mode. Entering crop mode turns paging off
     * and shows the crop buttons and rotate button; the description only slides down and the
     * action bar only hides when animated is true. Leaving always animates the description back
     * up, restores the bottom bar and removes the crop highlight. Both directions end by setting
     * the image view's margins for the new mode.
     */
    private fun changeViewsVisibilityFromCrop(cropping: Boolean, animated: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(!cropping)
        if (cropping) {
            var animation: Animation? = null
            if (animated) {
                animation = AnimationUtils.loadAnimation(this, com.zalrebex.sociosnetwork.R.anim.translate_anim_down)
                startViewAnimation(animation, cropping)
                supportActionBar?.hide()
            }
            menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.back_item)?.isVisible = false
            uiView?.drawButtonsMenu?.visibility = View.VISIBLE
            uiView?.rotateImageBtn?.visibility = View.VISIBLE

            uiView?.bottomBar?.visibility = View.GONE

            // Pending strokes are flattened into a saved file before cropping starts; passing a
            // null bitmap makes SaveImageTask reload the image from disk and draw
            // drawingActionList onto it.
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
        } else {

            supportActionBar?.show()
            val animation = AnimationUtils.loadAnimation(this, com.zalrebex.sociosnetwork.R.anim.translate_anim_up)
            startViewAnimation(animation, cropping)
            uiView?.mDrawButtonsMenu?.visibility = View.GONE
            uiView?.rotateImageBtn?.visibility = View.GONE
            uiView?.bottomBar?.visibility = View.VISIBLE
            imageView?.removeHighlightView()
        }
        setCropViewLayoutParams(cropping)
    }

    /**
     * Draw-mode counterpart of changeViewsVisibilityFromCrop. Entering shows the draw buttons and
     * hides the bottom bar with the down animation; leaving reverses this with the up animation
     * and writes pending strokes through saveEditImage. It has no unanimated path and does not
     * touch the action bar or the image layout.
     */
    private fun changeViewsVisibilityFromDraw(cropping: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(!cropping)
        if (cropping) {
            uiView?.drawButtonsMenu?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE
            val animation = AnimationUtils.loadAnimation(this, com.zalrebex.sociosnetwork.R.anim.translate_anim_down)
            startViewAnimation(animation, cropping)
        } else {
            uiView?.mDrawButtonsMenu?.visibility = View.GONE
            uiView?.bottomBar?.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(this, com.zalrebex.sociosnetwork.R.anim.translate_anim_up)
            startViewAnimation(animation, cropping)
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
            menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.back_item)?.isVisible = false
        }
    }

    /**
     * Marks the first selected entry as missing when no file exists at its path; iconsVisibility
     * reads isFileExist() on photo entries to hide the crop item.
     */
    private fun checkFirstItemHasBitmap() {
        val `object` = mSelectedItems!![0] as PhotoEntry
        val f = File(`object`.path)
        if (!f.exists()) {
            `object`.setFileExist(false)
        }
    }

    /**
     * Blocks rotate_btn while a rotation is still being laid out. A rotation sets it, and
     * postHighlightUpdate clears it only once exactly one highlight view exists, so taps in
     * between are ignored.
     */
    private var isRotateInProgress = false

    /**
     * Rebuilds the crop highlight for the current bitmap. It resets the image view's base matrix,
     * then on a background job waits for a posted zoom reset and centring to finish on the main
     * thread before posting the highlight setup. The wait makes the highlight read the image
     * matrix after that reset, not before it. It returns at once when the activity is finishing or
     * there is no bitmap.
     */
    private fun createHighlightView() {
        if (isFinishing) return
        if (bitmap == null) return
        imageView?.setImageRotateBitmapResetBase(true)
        CropImageView.startBackgroundJob(this@SCProfileMediaGaleryActivity, Runnable {
            // The latch lets the background thread block until the posted runnable has run on the
            // main thread; if the wait is interrupted, the exception is rethrown as a
            // RuntimeException.
            val b = CountDownLatch(1)
            handler.post(Runnable {
                // Zoom is reset and the image centred only when the scale is exactly 1; any other
                // scale is left as it is.
                if (imageView != null && imageView?.scale == 1F) {
                    imageView?.resetZoom()
                    imageView?.center()
                }
                b.countDown()
            })
            try {
                b.await()
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }

            HighlightSetup().postHighlightUpdate()
        }, handler)
    }

    /**
     * Builds a JPEG thumbnail for one upload item and returns where it was written. Photos are
     * decoded with sampling down to the max image size; videos take a full-screen frame that is
     * then scaled. The file goes under the profileThumb storage area, keyed by username and the
     * item's extension, at quality 100, and the bitmap is recycled once it has been compressed. It
     * runs on the upload thread started by sendImagesAndVideoinNetive.
     */
    private fun createThumbAndGetPath(model: ImageVideoTransferModel): String? {
        val bmp = if (model is ImageTransferModel) {
            ImageFileUtils.loadSampledBitmap(model.getFileUrl(null), ImageFileUtils.getMaxImageSize())
        } else {
            val videoThumb = ThumbnailUtils.createVideoThumbnail(model.getFileUrl(null)!!, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)
            ImageFileUtils.createThumbnail(videoThumb, ImageFileUtils.getMaxImageSize(), MainApplication.getMainContext())
        }
        val ext = getFileExtension(model)
        // getUsername() must be non-null here; the !! throws otherwise. Items with the same
        // username and extension map to the same path, so a later thumb overwrites an earlier one.
        val path = StoragePaths.getPath(UserProfileHelper.getUsername()!! + "/" + ext, MessageContentType.profileThumb)
        val baos = ByteArrayOutputStream()
        // A file that cannot be decoded gives no thumb path.
        if (bmp == null) return null
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val data = baos.toByteArray()
        bmp.recycle()
        FileManager.saveFile(path, data)
        return path
    }

    /**
     * Builds the crop highlight on the main thread after createHighlightView's background step.
     */
    private inner class HighlightSetup {

        /**
         * Creates one CropHighlightView over the whole bitmap. When no crop rectangle exists yet,
         * it starts from a centred one that is four fifths of each side, using integer division.
         * Example: a 1000x800 bitmap gives cropWidth 800 and cropHeight 640, with x 100 and y 80,
         * so RectF(100, 80, 900, 720).
         */
        private fun setupHighlight() {
            if (bitmap == null) return
            val highlightView = CropHighlightView(imageView)
            val width = bitmap?.width ?: 0
            val height = bitmap?.height ?: 0
            val imageRect = Rect(0, 0, width, height)
            if (cropRect == null) {
                val cropWidth = width * 4 / 5
                val cropHeight = height * 4 / 5
                val x = (width - cropWidth) / 2
                val y = (height - cropHeight) / 2
                cropRect = RectF(x.toFloat(), y.toFloat(), (x + cropWidth).toFloat(), (y + cropHeight).toFloat())
            }

            // imageRect covers the full bitmap, and cropRect is the starting selection; the
            // unrotated matrix maps both onto the screen.
            highlightView.setup(imageView?.unrotatedMatrix, imageRect, cropRect, false)
            imageView?.add(highlightView)

        }

        /**
         * Runs setupHighlight on the main handler, then redraws. The new highlight becomes
         * cropView, gets focus and unlocks rotation only when exactly one highlight is present;
         * with any other count, cropView keeps its old value and isRotateInProgress stays set.
         */
        fun postHighlightUpdate() {
            handler.post(object : Runnable {
                override fun run() {
                    setupHighlight()
                    imageView?.invalidate()
                    if (imageView != null && imageView?.highlightViews != null)
                        if (imageView!!.highlightViews.size == 1) {
                            cropView = imageView!!.highlightViews[0]
                            cropView?.setFocus(true)
                            isRotateInProgress = false
                        }
                }
            })
        }
    }

    /**
     * Finds the drawing layout of the page shown now. Pages carry the tag VIEW_PAGE plus their
     * index, so page 2 is found under view_page_name2. The non-null cast requires that page to be
     * laid out.
     */
    private fun getDrawingLayout(): RelativeLayout {
        return uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.drawing_layout) as RelativeLayout
    }

    /**
     * Shows the crop menu item only for a photo whose file exists, and hides it for videos and
     * IMAGE_AND_VIDEO_TYPE items. It does nothing when the selection is empty or a crop is in
     * progress; position must be a valid index into mSelectedItems.
     */
    private fun iconsVisibility(position: Int) {
        if (mSelectedItems!!.isEmpty() || isInCropState) return
        val model = mSelectedItems!![position]
        if (model.galleryObject?.getType() == GalleryObjectType.PHOTO_ENTRY) {
            val photoEntry = model.galleryObject as PhotoEntry
            if (!photoEntry.isFileExist()) {
                menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.crop_item)?.isVisible = false
            } else {
                menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.crop_item)?.isVisible = true
                isVisiblityGalleryButton()
            }
        } else if (model.galleryObject?.getType() == GalleryObjectType.VIDEO_ENTRY) {
            menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.crop_item)?.isVisible = false
            val videoEntry = model.galleryObject as VideoEntry
            if (videoEntry.isFileExist()) {
                isVisiblityGalleryButton()
            }
        } else if (model.galleryObject?.getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
            menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.crop_item)?.isVisible = false
        }
    }

    /**
     * Applies the crop. It cuts cropView's rectangle out of the bitmap currently being cropped,
     * which already includes any rotation, resets the view's rotation angle, clears the highlights
     * and hands the cut bitmap to saveEditImage. It returns without changes when there is no
     * highlight or no bitmap.
     */
    private fun onSaveBtnClicked() {
        if (cropView == null) return
        if (bitmap == null) return
        val cropRect = if (cropView?.cropRect != null) cropView!!.cropRect else Rect()
        // The crop rectangle is in bitmap pixels, so a rect of (100, 80, 900, 720) yields an
        // 800x640 bitmap.
        var croppedImage = Bitmap.createBitmap(bitmap!!, cropRect!!.left, cropRect.top, cropRect.width(), cropRect.height())
        imageView?.resetRotationAngel()
        if (croppedImage != null) {
            imageView?.setImageRotateBitmapResetBase(true)
            imageView?.highlightViews?.clear()
        }
        saveEditImage(croppedImage, false)
    }

    /**
     * Saves the current page's edit in the background. The drawing layout is resolved if not yet
     * known, the stroke overlay views are removed, and SaveImageTask is started for the current
     * page with the given bitmap (null means reload from disk). z is forwarded to
     * ImageFileUtils.saveBitmapToFile as saveFlag.
     */
    private fun saveEditImage(croppedImage: Bitmap?, z: Boolean) {
        if (drawingLayout == null) {
            drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.drawing_layout) as RelativeLayout?
        }

        drawingLayout?.let {
            val image = drawingLayout?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.image_view) as ImageView?
            val childCount = drawingLayout?.childCount ?: 0
            // Overlay views go before saving because SaveImageTask draws the same strokes straight
            // into the bitmap from drawingActionList.
            if (childCount > 1) {
                drawingLayout?.removeViews(1, childCount - 1)
            }
            // The task gets the activity's own list, not a copy, so the clear() in doInBackground
            // also empties drawingActionList; a null list is replaced by a fresh empty one.
            var actionList = drawingActionList
            if (actionList == null) actionList = ArrayList()
            var selected = mSelectedItems
            if (selected == null) selected = ArrayList()

            // params[0] is the Context used for drawing strokes and params[1] is the ImageView
            // that onPostExecute fills; a missing current item index becomes -1.
            // imageEditRecyclerAdapter must already be set, as onCreate does.
            SaveImageTask(this, croppedImage, z, childCount, uiView?.mViewPager?.currentItem ?: -1, actionList, selected, imageEditRecyclerAdapter!!).execute(this, image)
        }
    }

    /**
     * Sets the image view's margins for the mode. In crop mode the work is posted so that
     * imageView.height has been measured, and a bottom margin of scaleDpToPx(60) is added only
     * when the image is taller than the display minus that amount. Example: if scaleDpToPx(60) is
     * 180 on a display 1920 pixels tall, an image taller than 1740 gets a 180 bottom margin.
     * Outside crop mode all margins are zero; both modes centre the view horizontally.
     */
    private fun setCropViewLayoutParams(isCropMode: Boolean) {
        if (isCropMode) {
            imageView?.post(Runnable {
                var layoutParams = android.view.ViewGroup.MarginLayoutParams(imageView?.layoutParams)
                val wm = windowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)
                if ((imageView?.height ?: 0) > size.y - ChatScreenManager.scaleDpToPx(60))
                    layoutParams.setMargins(ChatScreenManager.scaleDpToPx(0), ChatScreenManager.scaleDpToPx(0), ChatScreenManager.scaleDpToPx(0), ChatScreenManager.scaleDpToPx(60))

                val p = RelativeLayout.LayoutParams(layoutParams)
                p.addRule(RelativeLayout.CENTER_HORIZONTAL)
                imageView?.layoutParams = p
            })
        } else {
            var layoutParams = android.view.ViewGroup.MarginLayoutParams(imageView?.layoutParams)
            layoutParams.setMargins(ChatScreenManager.scaleDpToPx(0), ChatScreenManager.scaleDpToPx(0), ChatScreenManager.scaleDpToPx(0), ChatScreenManager.scaleDpToPx(0))
            val p = RelativeLayout.LayoutParams(layoutParams)
            p.addRule(RelativeLayout.CENTER_HORIZONTAL)
            imageView?.layoutParams = p
        }
    }

    /**
     * Looks up the current page's drawing layout and image view again, then routes touches for the
     * mode. CropMode turns on the image view's crop handling and removes the layout listener;
     * DrawMode turns on the other image-view touch path and attaches mTouchListener to the layout.
     * Both casts require the current page to be laid out.
     */
    private fun setTouchListenerMode(mode: TouchMode) {
        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.drawing_layout) as RelativeLayout
        imageView = drawingLayout?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.image_view) as CropImageView
        when (mode) {
            SCProfileMediaGaleryActivity.TouchMode.DrawMode -> {
                imageView?.setOnTouchEvent(false, true)
                drawingLayout?.setOnTouchListener(mTouchListener)
            }
            SCProfileMediaGaleryActivity.TouchMode.CropMode -> {
                imageView?.setOnTouchEvent(true, false)
                drawingLayout?.setOnTouchListener(null)
            }
        }
    }

    /**
     * Sets or clears flag bits on the window's attributes and writes them back. Example: flags
     * 0b0110 with bits 0b0100 and on false gives 0b0110 and 0b1011, which is 0b0010.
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

    /**
     * Animates the current page's description field. On the way out of crop mode it is shown as
     * the animation starts; on the way in it is hidden only when the animation ends, so it stays
     * visible while sliding away. Nothing happens when the current page view is not found.
     */
    private fun startViewAnimation(animation: Animation, isCropMode: Boolean) {
        val view = uiView?.mViewPager?.findViewWithTag<View>(VIEW_PAGE + uiView?.mViewPager?.currentItem)
        val descriptionView = if (view != null) view.findViewById<View>(com.zalrebex.sociosnetwork.R.id.description_edit_text) as EditText else null
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (!isCropMode) {
                    isVisiblityGalleryButton()
                    descriptionView?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (isCropMode) {
                    descriptionView?.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        descriptionView?.startAnimation(animation)
    }

    /**
     * Set in onCreateOptionsMenu; before that every menu update through ?. does nothing.
     */
    private var menuActionBar: Menu? = null
    /**
     * View-only mode from the WATCH_IMAGE_AND_VIDEO extra: the bottom bar and the pager's
     * descriptions are hidden.
     */
    private var watch_image_and_video = false
    /**
     * Thumbnail strip adapter, kept in step with the pager through setSelectedPosition, item
     * removal notices and SaveImageTask's notifyItemChanged.
     */
    private var imageEditRecyclerAdapter: MediaGalleryAdapter? = null
    /**
     * Bitmap being cropped: taken from the image view's drawable in startCropping and replaced by
     * each rotation.
     */
    private var bitmap: Bitmap? = null
    /**
     * The single highlight found after setup; onSaveBtnClicked reads its crop rectangle.
     */
    private var cropView: CropHighlightView? = null
    /**
     * Copy of the image view's rotation angle, updated after rotate and cancel and restored under
     * IMAGE_VIEW_ROTATION.
     */
    private var rotationAngel = 0
    private var dView: DrawingImageView? = null
    /**
     * Working selection shown by both adapters; onCreate and onActivityResult fill it from
     * GalleryTransferManager, and it is the list the remove button and onDestroy walk.
     */
    private var mSelectedItems: MutableList<ImageVideoTransferModel>? = ArrayList()
    /**
     * Cached drawing layout of the current page; most paths that use it look it up again first,
     * because the current page can change.
     */
    private var drawingLayout: RelativeLayout? = null
    private var isFroGroup = false
    private var mDestinationNumber: String? = null
    /**
     * While true, onDestroy deletes selected files that sit in the temp dir. Opening the gallery,
     * saving state and confirming with a photo clear it.
     */
    private var needToDelete = true
    /**
     * Strokes drawn but not yet flattened into the image. Restoring from the bundle can leave it
     * null, which is why its uses check for null.
     */
    private var drawingActionList: MutableList<DrawingAction>? = ArrayList()
    /**
     * Created when the activity is constructed, so its posts run on the main thread; highlight
     * setup and the zoom reset go through it.
     */
    private val handler = Handler()
    /**
     * Profile number from the SC_PROFILE_USER_NUMBER extra, passed to the pager adapter as its
     * recipient.
     */
    private var userNumber = ""

    override fun setPagingEnable(enabled: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(enabled)
    }

    /**
     * Returns false, so the touch is left unconsumed and the drawing layout does not receive the
     * rest of the gesture.
     */
    private val mTouchListener = View.OnTouchListener { _, _ -> false }

    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {

        // Updates the crop item for the new page, records the position and highlights the matching
        // thumbnail. A NullPointerException in these steps is swallowed; other exceptions still
        // propagate.
        override fun onPageSelected(position: Int) {
            try {
                iconsVisibility(position)
                if (mRecyclerViewLastPosition < position) {

                    if (position + 2 > mSelectedItems!!.size) {
                    }
                }
                mRecyclerViewLastPosition = position
                imageEditRecyclerAdapter?.setSelectedPosition(position)
            } catch (e: NullPointerException) {

            }

        }

        // Asks the pager adapter to pause video at the scrolled position on every scroll callback.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            viewParAdapter?.pauseVideoAt(position, uiView?.mViewPager)
        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }
    /**
     * Handles the gallery button and the remove button on pager pages.
     */
    private var mClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val id = view.id
            when (id) {
                // Opens the picker for adding images and videos. needToDelete is cleared first so
                // temp files survive while the picker is up, and the transfer manager is reset to
                // hold only the first item. The request code is VIDEO_PICKER_REQUEST_CODE, which
                // shares its value with PHOTO_PICKER_REQUEST_CODE, so the result is handled by
                // onActivityResult's photo branch.
                com.zalrebex.sociosnetwork.R.id.gallery_button -> {
                    needToDelete = false
                    val bundle = Bundle()
                    bundle.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().messagingService.currentConversation.conversationJid)
                    bundle.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().messagingService.currentConversation.isGroup)
                    if (mSelectedItems != null && !mSelectedItems!!.isEmpty()) {
                        bundle.putBoolean("HAVE_SELECTED_LIST", true)
                    }
                    if (mSelectedItems?.get(0)?.galleryObject != null) {
                        GalleryTransferManager.clear()
                        GalleryTransferManager.addTransfer(mSelectedItems!![0].galleryObject!!, "")
                    }
                    screenService.openGallery(this@SCProfileMediaGaleryActivity, GallerySelectType.SELECT_IMAGE_AND_VIDEO, VIDEO_PICKER_REQUEST_CODE, bundle)
                }
                com.zalrebex.sociosnetwork.R.id.remove_btn -> {
                    // Removes the item on the last selected page and deletes its file only when
                    // the path lies inside the temp dir. Any type other than PHOTO_ENTRY or
                    // IMAGE_AND_VIDEO_TYPE is treated as a VideoEntry.
                    val modelTransfer = mSelectedItems?.removeAt(mRecyclerViewLastPosition)
                    val type = modelTransfer?.galleryObject?.getType()
                    if (type == GalleryObjectType.PHOTO_ENTRY) {
                        val photoEntry = modelTransfer?.galleryObject as PhotoEntry
                        if (photoEntry.path.contains(StoragePaths.getTempDir())) {
                            val delFile = File(photoEntry.path)
                            delFile.delete()
                        }
                    } else if (type == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                        val imageAndVideo = modelTransfer?.galleryObject as ImageAndVideo
                        val path = imageAndVideo.path
                        if (path != null && path.contains(StoragePaths.getTempDir())) {
                            val delFile = File(path)
                            delFile.delete()
                        }
                    } else {
                        val videoEntry = modelTransfer?.galleryObject as VideoEntry
                        if (videoEntry.path.contains(StoragePaths.getTempDir())) {
                            val delFile = File(videoEntry.path)
                            delFile.delete()
                        }
                    }
                    // Removing the last item leaves the screen via onBackPressed; the adapter
                    // notices below still run.
                    if (mSelectedItems?.isEmpty() == true) onBackPressed()
                    viewParAdapter?.notifyDataSetChanged()
                    imageEditRecyclerAdapter?.notifyItemRemoved(mRecyclerViewLastPosition)
                    // Rebinds the items that moved up. Example: with 5 items and index 1 removed,
                    // 4 remain and notifyItemRangeChanged(1, 3) refreshes positions 1 to 3.
                    imageEditRecyclerAdapter?.notifyItemRangeChanged(mRecyclerViewLastPosition, mSelectedItems!!.size - mRecyclerViewLastPosition)
                    isVisiblityGalleryButton()
                }
            }
        }
    }

    /**
     * The selection callbacks of GalleryCallback answer with fixed values here, such as empty
     * lists, zero counts, false and null, or do nothing; the selection this screen works with
     * lives in mSelectedItems.
     */
    override fun getSelectedImages(): List<ImageVideoTransferModel> {
        return ArrayList()
    }

    override fun getSelectedVideos(): List<ImageVideoTransferModel> {
        return ArrayList()
    }

    override fun removeSelectedVideo(_videoEntry: VideoEntry) {

    }

    override fun removeSelectedImage(image: Typed?) {

    }

    override fun getSelectedImagesCount(): Int {
        return 0
    }

    override fun getSelectedVideosCount(): Int {
        return 0
    }

    override fun getAllSelectedItemsCount(): Int {
        return 0
    }

    override fun clearAllSelectedItems() {

    }

    override fun goBackFirstScreen() {

    }

    /**
     * The one selection limit here comes from ChatScreenManager's default limit.
     */
    override fun getMaxSelectionCount(): Int {
        return ChatScreenManager.getDefaultLimit();
    }

    override fun getDestinationType(): GallerySelectType? {
        return null
    }

    override fun setDestinationType(_destinationType: GallerySelectType) {

    }

    override fun setBottomSelectionViewVisibility(visible: Boolean) {

    }

    override fun addSelectedImage(image: PhotoEntry?, needCheckLimit: Boolean): Boolean {
        return false
    }

    override fun isContainsGalleryObject(object_: Typed?): Boolean {
        return false
    }

    fun getMyRecyclerView(): RecyclerView? {
        return null
    }

    override fun addSelectedVideo(video: VideoEntry?, needCheckLimit: Boolean): Boolean {
        return false
    }

    override fun back() {

    }

    override fun registerUpdateEvent(_listener: GalleryUpdateListener) {

    }

    override fun show(_workType: GalleryScreen, _additionalArgs: HashMap<GalleryExtraKey, Any>) {

    }

    override fun unregisterUpdateEvent(_listener: GalleryUpdateListener) {

    }

    override fun setActionBarTitle(title: Int) {

    }

    override fun setActionBarTitle(_title: CharSequence) {

    }

    /**
     * Handles clicks passed on from the UI view through its delegate.
     */
    override fun clickFunctionality(i: Int) {
        when (i) {
            // The cancel button in the edit bar undoes the crop.
            com.zalrebex.sociosnetwork.R.id.cancel_draw_btn -> {
                cancelCrop()
            }
            com.zalrebex.sociosnetwork.R.id.bottom_bar_cancle -> {
                hideKeyPad()
                onBackPressed()
            }
            com.zalrebex.sociosnetwork.R.id.bottom_bar_confirm -> {
                // Confirm and cancel are both disabled at once, so a second tap cannot start
                // another upload.
                uiView?.tvConfirm?.isEnabled = false
                uiView?.tvConfirm?.isClickable = false
                uiView?.cancelDrawBtn?.isClickable = false
                uiView?.cancelDrawBtn?.isEnabled = false

                // Prepares each item for upload. A photo flushes a pending edit once, takes a
                // pending field id from the transfer manager, moves an edited temp file into the
                // incoming dir and is added as a transfer. A video is added as a transfer. Any
                // other item either finishes the screen at once, when no field id is pending, or
                // takes that id and is added as a model.
                var ii = 0
                val l = mSelectedItems!!.size
                while (ii < l) {
                    val model = mSelectedItems!![ii]
                    if (model.galleryObject?.getType() == GalleryObjectType.PHOTO_ENTRY) {
                        if (needToDelete) {
                            needToDelete = false
                        }
                        if (needToSave) {
                            saveEditImage(null, true)
                            needToSave = false
                        }
                        val photoEntry = model.galleryObject as PhotoEntry
                        // -1L means no pending id; the first photo to see an id takes it and
                        // resets it, so later photos get none.
                        if (GalleryTransferManager.currentId != -1L) {
                            photoEntry.changedFildId = GalleryTransferManager.currentId
                            GalleryTransferManager.currentId = -1L
                        }
                        // Only edits whose path carries the ZANGI_EDIT marker are moved. Example:
                        // an editedPath ending in /X1.jpg gives the alias X1.jpg, and both path
                        // and editedPath become getIncomingDirAlias() plus X1.jpg before the copy.
                        if (!TextUtils.isEmpty(photoEntry.editedPath) && photoEntry.editedPath.contains(ZANGI_EDIT)) {
                            val temp = photoEntry.editedPath

                            val editTempDirPathAlias = temp.substring(temp.lastIndexOf("/") + 1)
                            val editIncomingDirAlias = StoragePaths.getIncomingDirAlias() + editTempDirPathAlias
                            val editedPath = photoEntry.editedPath

                            photoEntry.editedPath = editIncomingDirAlias
                            photoEntry.path = editIncomingDirAlias
                            val tempFile = File(editedPath)
                            // The paths were already switched, so a failed copy prints the error
                            // and still leaves the entry pointing at the incoming location, with
                            // the temp file kept.
                            try {
                                ImageFileUtils.copyFile(tempFile, File(editIncomingDirAlias))
                                tempFile.delete()
                            } catch (e1: IOException) {
                                e1.printStackTrace()
                            }

                        }
                        GalleryTransferManager.addTransfer(photoEntry, "")
                    } else {
                        if (model.galleryObject?.getType() == GalleryObjectType.VIDEO_ENTRY) {
                            if (model.galleryObject != null) GalleryTransferManager.addTransfer(model.galleryObject!!, "")
                        } else {
                            // With no pending field id, the item is handed over as a transfer and
                            // the activity finishes with RESULT_OK at once; later items are not
                            // processed and no upload starts here.
                            if (GalleryTransferManager.currentId == -1L) {
                                if (model.galleryObject != null) GalleryTransferManager.addTransfer(model.galleryObject!!, "")
                                setResult(Activity.RESULT_OK)
                                finish()
                                return
                            }
                            if (model.galleryObject?.getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                                (model.galleryObject as ImageAndVideo).fieldId = GalleryTransferManager.currentId
                            } else if (model.galleryObject?.getType() == GalleryObjectType.VIDEO_ENTRY) {
                                (model.galleryObject as VideoEntry).changedFildId = GalleryTransferManager.currentId
                            }
                            GalleryTransferManager.currentId = -1L
                            GalleryTransferManager.addModel(model)
                        }
                    }
                    ++ii
                }
                // The upload list comes from the transfer manager, not from mSelectedItems.
                sendImagesAndVideoinNetive(GalleryTransferManager.getAllModels())
            }
            // The crop is applied first, while cropView and bitmap still describe it. The UI then
            // leaves crop mode, and cropRect is cleared so the next crop starts from the default
            // rectangle.
            com.zalrebex.sociosnetwork.R.id.done_draw_btn -> {

                onSaveBtnClicked()
                changeViewsVisibilityFromCrop(false, true)

                cropRect = null
                isInCropState = false
                imageView?.setOnTouchEvent(false, false)
            }
            com.zalrebex.sociosnetwork.R.id.rotate_btn -> {

                // A rotation still being laid out makes further taps do nothing; see
                // isRotateInProgress.
                if (isRotateInProgress) return

                isRotateInProgress = true

                imageView?.removeHighlightView()
                // Rotates by -90 and keeps the returned bitmap as the one being cropped.
                bitmap = imageView?.rotateBitmap(-90)
                rotationAngel = imageView?.rotationAngel ?: 0
                setCropViewLayoutParams(true)
                // Remaps the crop rectangle into the rotated bitmap, truncating the left and top
                // edges to whole pixels: new left = old top, new top = new height - old right, and
                // width and height swap. Example: a 1000x800 bitmap with (100, 80, 900, 720) whose
                // rotated bitmap is 1000 tall gives (80, 100, 720, 900).
                val distance = ((cropRect?.top ?: 0F).toInt()).toFloat()
                cropRect = RectF(distance, ((bitmap?.height ?: 0).toFloat() - (cropRect?.right ?: 0F)).toInt().toFloat(), distance + (cropRect?.height() ?: 0F), (cropRect?.width() ?: 0F) + ((bitmap?.height ?: 0).toFloat() - (cropRect?.right ?: 0F)).toInt().toFloat())
                createHighlightView()
            }
        }
    }

    /**
     * Starts the upload and shows its progress on the current pager page. The progress bar starts
     * at 5 with the text 0%, and a worker thread fills each model's author, time and thumbnail
     * before passing it to ProfileMediaFacade.downloadImageVideo. Each model's completion callback
     * finishes the activity with RESULT_OK, on failure after a toast, so the first completion to
     * arrive ends the screen.
     */
    fun sendImagesAndVideoinNetive(list: List<ImageVideoTransferModel>) {
        val imageProgress = viewParAdapter?.currentView?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.sc_image_progress_bar) as CircularProgressBar?
        val testView = viewParAdapter?.currentView?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.teeeeeeeeeeeeeeeeext) as TextView?
        val playBtn = viewParAdapter?.currentView?.findViewById<View>(com.zalrebex.sociosnetwork.R.id.play_button_video_view) as Button?

        playBtn?.visibility = View.GONE
        // Brought to the front so the progress views sit above the image or video on the page.
        imageProgress?.bringToFront()
        testView?.bringToFront()
        imageProgress?.visibility = View.VISIBLE
        testView?.visibility = View.VISIBLE
        imageProgress?.progress = 5f
        testView?.text = "0"+"%"
        val thread = Thread(Runnable {
            for (model in list) {
                model.isConversationTransfer = false
                model.authorName = UserProfileHelper.getDisplayName()
                model.postDate = System.currentTimeMillis()
                model.conversationId = "123456789"
                // Thumbnail creation decodes and compresses on this worker thread; a null result
                // leaves thumbPath null.
                model.thumbPath = createThumbAndGetPath(model)
                ProfileMediaFacade.downloadImageVideo(model, { b ->
                    if (b) {
                        runOnUiThread {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }else{
                        runOnUiThread {
                            Toast.makeText(MainApplication.getMainContext(), "Not Upload", Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }) { done, total ->
                    runOnUiThread {
                        // Percent of bytes done. Example: done 3 and total 12 give 300 / 12 =
                        // 25.0, shown as 25%.
                        var p:Float =  (done * 100).toFloat()/total
                        imageProgress?.visibility = View.VISIBLE
                        imageProgress?.progress = p
                        testView?.visibility = View.VISIBLE
                        testView?.text = p.toInt().toString()+"%"
                    }
                }
            }
        })
        thread.start()
    }

    /**
     * Keeps the menu for later visibility changes and sets its starting state. The undo item shows
     * only when strokes are pending, the draw item is hidden, and the crop item follows the first
     * item in the list, whatever startPosition is.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Инициализируем меню из ресурса
        inflater.inflate(com.zalrebex.sociosnetwork.R.menu.edit_and_send_file_menu, menu)
        menuActionBar = menu
        if (drawingActionList != null && (drawingActionList?.size ?: 0) > 0) {
            menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.back_item)?.isVisible = true
        }
        menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.draw_item)?.isVisible = false
        menuActionBar?.findItem(com.zalrebex.sociosnetwork.R.id.crop_image)?.isVisible = true
        iconsVisibility(0)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home hides the keyboard and goes back, the undo item removes the newest stroke, and the crop
     * item starts an animated crop; it always returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                hideKeyPad()
                onBackPressed()
            }
            com.zalrebex.sociosnetwork.R.id.back_item -> backStep(item)
            com.zalrebex.sociosnetwork.R.id.crop_item -> startCropping(true)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the screen. It locks portrait, sets a transparent action bar with a white back arrow
     * and lets content draw under the status bar. It then loads the selection either from saved
     * state or from the launching intent, creates both adapters over mSelectedItems and attaches
     * the pager at startPosition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChatScreenManager.setPortraitOrientation(this)
        uiView = SCProfileMediaGaleryUi(this as Context)
        uiView?.delegate = this
        setContentView(uiView)
        if (supportActionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                supportActionBar?.setBackgroundDrawable(null as Drawable?)
            } else {
                supportActionBar?.setBackgroundDrawable(null as Drawable?)
            }
            supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(
                MainApplication.getMainContext(),
                com.zalrebex.sociosnetwork.R.drawable.sc_ic_left_back_white_24dp
            ))
        }

        // On API 19 and 20 the status bar is made translucent; from API 21 that flag is cleared
        // again and a semi-transparent colour is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT < 21) {
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
            }
        }

        // Stable full-screen layout lets the content extend under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = ContextCompat.getColor(MainApplication.getMainContext(), com.zalrebex.sociosnetwork.R.color.color_black_transparent_40)
        }

        val startIntent = intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        // After re-creation, the items come back from the transfer manager, where
        // onSaveInstanceState left the selected items.
        if (savedInstanceState != null) {
            // Unlike the intent path, the restore path does not clear the transfer manager after
            // copying from it.
            mSelectedItems?.addAll(GalleryTransferManager.getAllModels())
            setDestinationNumber(savedInstanceState.getString("DESTINATION_NUMBER_KEY"))
            mRecyclerViewLastPosition = savedInstanceState.getInt(CURRENT_VIEW_POSITION)
            needToSave = savedInstanceState.getBoolean(NEED_TO_SAVE)
            drawingActionList = savedInstanceState.getParcelableArrayList<DrawingAction>(DRAWING_ACTION_LIST)
            isInCropState = savedInstanceState.getBoolean(IN_CROP_STATE)
            if (isInCropState) {
                cropRect = savedInstanceState.getParcelable(CROP_RECT)
                rotationAngel = savedInstanceState.getInt(IMAGE_VIEW_ROTATION)
            }
        } else if (startIntent != null) {
            val bundle = startIntent.extras
            if (bundle != null) {
                watch_image_and_video = bundle.getBoolean("WATCH_IMAGE_AND_VIDEO", false)
                setDestinationNumber(bundle.getString("DESTINATION_NUMBER_KEY"))
                userNumber = bundle.getString("SC_PROFILE_USER_NUMBER", "")
                // Items are copied out, then the transfer manager is cleared, so from here on the
                // selection lives only in mSelectedItems.
                mSelectedItems?.addAll(GalleryTransferManager.getAllModels())
                GalleryTransferManager.clear()
                setForGroup(bundle.getBoolean("IS_FOR_GROUP", false))
                startPosition = bundle.getInt("START_POSITION", 0)
            }
        }

        // View-only mode hides the bottom bar with the confirm and cancel actions.
        if (watch_image_and_video) {
            uiView?.bottomBar?.visibility = View.GONE
        }
        // Both adapters are built only when the list exists.
        mSelectedItems?.let {
            viewParAdapter = MediaEditPagerAdapter(it, this, mTouchListener)
            viewParAdapter?.hideDescription = watch_image_and_video
            viewParAdapter?.recipient = userNumber
            imageEditRecyclerAdapter = MediaGalleryAdapter(this, mSelectedItems, -111)
        }
        uiView?.mViewPager?.adapter = viewParAdapter
        // Keeps three pages alive on each side of the current one, so neighbouring pages stay laid
        // out.
        uiView?.mViewPager?.offscreenPageLimit = 3
        uiView?.mViewPager?.currentItem = startPosition
        uiView?.mViewPager?.addOnPageChangeListener(onPageChangeListener)
        // A restored crop keeps the action bar hidden, as the crop UI does; onResume gives the
        // adapter the crop flag and page.
        if (isInCropState) {
            val actionBar = supportActionBar;
            actionBar?.hide()
        }
    }

    fun setRotationAngel(rotationAngel: Int) {
        this.rotationAngel = rotationAngel
    }

    /**
     * Deletes the selected files that lie inside the temp dir, unless needToDelete was cleared by
     * the gallery button, saving state or confirming. Any type other than PHOTO_ENTRY or
     * IMAGE_AND_VIDEO_TYPE is treated as a VideoEntry.
     */
    override fun onDestroy() {
        if (mSelectedItems != null && needToDelete) {
            if (!mSelectedItems!!.isEmpty()) {
                for (model in mSelectedItems!!) {
                    if (model.galleryObject?.getType() == GalleryObjectType.PHOTO_ENTRY) {
                        val photoEntry = model.galleryObject as PhotoEntry
                        if (photoEntry.path.contains(StoragePaths.getTempDir())) {
                            val delFile = File(photoEntry.path)
                            delFile.delete()
                        }
                    } else if (model.galleryObject?.getType() == GalleryObjectType.IMAGE_AND_VIDEO_TYPE) {
                        val imageAndVideo = model.galleryObject as ImageAndVideo
                        val path = imageAndVideo.path
                        if (path != null && path.contains(StoragePaths.getTempDir())) {
                            val delFile2 = File(imageAndVideo.path)
                            delFile2.delete()
                        }
                    } else {
                        val videoEntry = model.galleryObject as VideoEntry
                        if (videoEntry.path.contains(StoragePaths.getTempDir())) {
                            val delFile = File(videoEntry.path)
                            delFile.delete()
                        }
                    }
                }
            }
        }
        super.onDestroy()
    }

    override fun setDestinationNumber(mDestinationNumber: String?) {
        this.mDestinationNumber = mDestinationNumber
    }

    override fun setForGroup(isFroGroup: Boolean) {
        this.isFroGroup = isFroGroup
    }

    /**
     * Saves the editing state for re-creation. needToDelete is cleared so that the coming
     * onDestroy keeps the temp files the restored activity will load again. The transfer manager
     * is only rewritten when the first item has a gallery object.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        needToDelete = false
        val `object` = mSelectedItems?.getOrNull(0)?.galleryObject
        if (`object` != null) {
            // Every selected item goes through the transfer manager, so a restore brings them all
            // back.
            GalleryTransferManager.clear()
            for (model in mSelectedItems!!) {
                model.galleryObject?.let { GalleryTransferManager.addTransfer(it, "") }
            }
        }
        outState.putString("DESTINATION_NUMBER_KEY", mDestinationNumber)
        outState.putInt(CURRENT_VIEW_POSITION, mRecyclerViewLastPosition)
        outState.putBoolean(NEED_TO_SAVE, needToSave)
        outState.putParcelableArrayList(DRAWING_ACTION_LIST, drawingActionList as ArrayList<DrawingAction>?)
        outState.putBoolean(IN_CROP_STATE, isInCropState)
        // Rotation and crop rectangle are written only while cropping, matching onCreate, which
        // reads them only in that case.
        if (isInCropState) {
            outState.putInt(IMAGE_VIEW_ROTATION, imageView?.rotationAngel ?: 0)
            outState.putParcelable(CROP_RECT, cropRect)
        }
    }

    /**
     * With unsaved edits, the stroke overlay views are taken off the current page; onResume later
     * passes drawingActionList to the pager adapter.
     */
    override fun onPause() {
        super.onPause()
        if (needToSave) {
            drawingLayout = getDrawingLayout()
            val childCount = drawingLayout?.childCount ?: 0
            if (childCount > 1) {
                drawingLayout?.removeViews(1, childCount - 1)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Pending strokes are handed to the pager adapter when any exist.
        if (drawingActionList != null && !drawingActionList!!.isEmpty()) {
            viewParAdapter?.setDrawingActions(drawingActionList)
        }
        // A restored crop tells the adapter which page is being cropped and that cropping is on.
        if (isInCropState) {
            viewParAdapter?.setCurrentPosition(mRecyclerViewLastPosition)
            viewParAdapter?.setCropping(isInCropState)
        }
        isVisiblityGalleryButton()
        viewParAdapter?.notifyDataSetChanged()
    }

    /**
     * Leaves with RESULT_OK and an empty result intent. It plays the close sound, reports the
     * panel closed, and clears both the transfer manager and the selection so no items carry over,
     * then posts the notification for IMAGE_VIDEO_EDIT_ACTIVITY. With the selection cleared,
     * onDestroy's temp-file cleanup finds nothing to delete after a back press.
     */
    override fun onBackPressed() {
        Engine.getInstance().accountService.playSound(com.zalrebex.sociosnetwork.R.raw.close_panel)
        Engine.getInstance().accountService.onPanelClosed()
        val resultIntent = Intent()
        GalleryTransferManager.clear()
        mSelectedItems?.clear()
        NotificationCenter.postNotification(NotificationCenter.NotificationId.IMAGE_VIDEO_EDIT_ACTIVITY, resultIntent)
        setResult(Activity.RESULT_OK, resultIntent)
        super.onBackPressed()
    }

    /**
     * Flattens one page's edits into a saved image off the main thread. For a photo item, it
     * starts from the given bitmap or reloads the file, makes it mutable, draws the pending
     * strokes onto it and saves it in the temp dir, then points the transfer model at the new
     * file. Back on the main thread it shows the result, refreshes the thumbnail and closes the
     * dialog. Items that are not ImageTransferModel are not saved.
     */
    private class SaveImageTask(context: Context, private var bitmap: Bitmap?, private var saveFlag: Boolean?, childCount: Int, private var position: Int, private val drawingActions: MutableList<DrawingAction>, private val selectedItems: List<ImageVideoTransferModel>, private val adapter: MediaGalleryAdapter) : AsyncTask<Any, Void, Any>() {
        private val progressDialog: ProgressDialog
        private var savedPath: String? = null
        private var displayBitmap: Bitmap? = null

        init {
            displayBitmap = bitmap
            // The dialog is shown as soon as the task is built, is indeterminate and cannot be
            // cancelled.
            this.progressDialog = ProgressDialog.show(context, null, context.getResources().getString(com.zalrebex.sociosnetwork.R.string.please_wait), true, false)
        }

        override fun doInBackground(vararg params: Any): Any {
            if (selectedItems[position] is ImageTransferModel) {
                val photoEntry = selectedItems[position].galleryObject as PhotoEntry
                if (bitmap == null) {
                    try {
                        // A previous edit takes priority over the original file; a read failure
                        // leaves bitmap null, so nothing is saved and savedPath stays null.
                        bitmap = ImageFileUtils.loadScaledBitmap(if (!TextUtils.isEmpty(photoEntry.editedPath)) photoEntry.editedPath else photoEntry.path, getImageMaxSize())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                // Canvas drawing needs a mutable bitmap, so an immutable one is copied first.
                if (bitmap != null && !bitmap!!.isMutable) {
                     bitmap = ImageFileUtils.copyBitmapViaTempFile(bitmap)
                }

                // Strokes are drawn into the bitmap and the shared list is cleared, which also
                // empties the activity's drawingActionList.
                if (drawingActions.size > 0) {
                    bitmap = DrawingImageView.drawByCanvasOnBitmap(params[0] as Context, bitmap, drawingActions)
                    drawingActions.clear()
                }
                val tempPath = photoEntry.path

                // Example: a path ending in /abc.jpg gives abc.jpg. A name that already carries
                // the edit marker is reused, so editing an edited photo again overwrites its temp
                // file; other names get a fresh one from createFileName.
                var fileAlias = tempPath.substring(tempPath.lastIndexOf("/") + 1)

                if (!fileAlias.contains(getZangiEdit())) {
                    fileAlias = createFileName()
                }
                savedPath = saveEditedImage(bitmap, fileAlias, saveFlag ?: false)
                // Resets the model and points it at the saved file: its old transfer bean is
                // dropped, the photo's editedPath is updated and a new msgId is built from the
                // current time before it is prepared again.
                val im_ = selectedItems[position] as ImageTransferModel
                im_._remove()
                im_.removed = false
                im_.imageUrl = savedPath
                im_.transferBean = null

                (im_.galleryObject as PhotoEntry).editedPath = savedPath
                im_.msgId = "msgId" + System.currentTimeMillis()
                im_.prepareAsync()
            }
            // Returns the ImageView passed as params[1], so that onPostExecute can show the new
            // bitmap in it.
            return params[1]
        }

        override fun onPostExecute(o: Any) {
            super.onPostExecute(o)
            (o as ImageView).setImageBitmap(bitmap)
            displayBitmap = bitmap
            // Refreshes the thumbnail for the saved page.
            adapter.notifyItemChanged(position)
            progressDialog.dismiss()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog.show()
        }
    }

    fun getRotationAngel():Int{
        return this.rotationAngel
    }

    fun getMyViewPager():ViewPager?{
        return uiView?.mViewPager
    }

    override fun isForGroup():Boolean{
        return this.isFroGroup;
    }
    override  fun getDestinationNumber():String?{
        return this.mDestinationNumber;
    }

    /**
     * After the picker returns OK, the selection is replaced by the transfer manager's models,
     * both adapters get the new list and are refreshed, and the manager is cleared. Other results
     * leave the selection as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHOTO_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mSelectedItems == null) {
                    mSelectedItems = ArrayList()
                }

                if ((mSelectedItems?.size ?: 0) > 0) {
                    mSelectedItems?.clear()
                }

                mSelectedItems?.addAll(GalleryTransferManager.getAllModels())
                imageEditRecyclerAdapter?.setItems(mSelectedItems)
                viewParAdapter?.setItems(mSelectedItems)
                imageEditRecyclerAdapter?.notifyDataSetChanged()
                viewParAdapter?.notifyDataSetChanged()

                isVisiblityGalleryButton()

                GalleryTransferManager.clear()
            }
        }
    }

    fun setViewParAdapter(viewParAdapter: MediaEditPagerAdapter?) {
        this.viewParAdapter = viewParAdapter
    }

    fun setImageEditRecyclerAdapter(imageEditRecyclerAdapter: MediaGalleryAdapter?) {
        this.imageEditRecyclerAdapter = imageEditRecyclerAdapter
    }

    fun getViewParAdapter(): MediaEditPagerAdapter? {
        return viewParAdapter
    }

    fun getImageEditRecyclerAdapter(): MediaGalleryAdapter? {
        return imageEditRecyclerAdapter
    }

    fun setMClickListener(mClickListener: View.OnClickListener) {
        this.mClickListener = mClickListener
    }

    fun getMClickListener(): View.OnClickListener {
        return mClickListener
    }

    /**
     * Enters crop mode on the current page. Touch mode comes first because it looks up imageView
     * for that page; the image's drawable must be a BitmapDrawable, whose bitmap becomes the one
     * being cropped. The UI then switches to crop mode and the highlight is built.
     */
    fun startCropping(isAnimated: Boolean) {
        setTouchListenerMode(TouchMode.CropMode)
        val bitmapDrawable = imageView?.getDrawable() as BitmapDrawable
        isInCropState = true
        bitmap = bitmapDrawable.bitmap
        changeViewsVisibilityFromCrop(true, isAnimated)
        createHighlightView()
    }

    /**
     * Hides the soft keyboard using the given view's window token; a null view does nothing.
     */
    fun hideKeyPad(view: View?) {
        view?.let {

            val inputManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Uses the focused view's window token; when nothing has focus the keyboard is left alone.
     */
    private fun hideKeyPad() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view = currentFocus

        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun isVisiblityGalleryButton() {
    }

    /**
     * Bundle keys and file-name markers are assigned in the init block below.
     */
    companion object {
        private var TAG: String? = null
        private var CURRENT_VIEW_POSITION = ""
        private var DRAWING_ACTION_LIST = ""
        private var IN_CROP_STATE = ""
        private var CROP_RECT = ""
        private var IMAGE_VIEW_ROTATION = ""
        private var NEED_TO_SAVE = ""
        private var VIEW_PAGE = ""
        private var ZANGI_EDIT = ""
        /**
         * Largest side used when SaveImageTask reloads a photo through getImageMaxSize().
         */
        private const val IMAGE_MAX_SIZE = 1920
        private var VIDEO_MAX_SIZE = 1920
        private const val PHOTO_PICKER_REQUEST_CODE = 1001
        /**
         * Shares the photo code, so results from both picker requests reach the same
         * onActivityResult branch.
         */
        private const val VIDEO_PICKER_REQUEST_CODE = PHOTO_PICKER_REQUEST_CODE
        private val STROKE_COLOR = "STROKE_COLOR"

        private val IN_DRAW_STATE = "IN_DRAW_STATE"

        init {
            TAG = SCProfileMediaGaleryActivity::class.java.canonicalName
            CROP_RECT = "CROP_RECT"
            CURRENT_VIEW_POSITION = "CURRENT_VIEW_POSITION"
            DRAWING_ACTION_LIST = "DRAWING_ACTION_LIST"
            IN_CROP_STATE = "IN_CROP_STATE"
            CROP_RECT = "CROP_RECT"
            IMAGE_VIEW_ROTATION = "IMAGE_VIEW_ROTATION"
            NEED_TO_SAVE = "NEED_TO_SAVE"
            VIEW_PAGE = "view_page_name"
            ZANGI_EDIT = "Zangi_Editor"
            VIDEO_MAX_SIZE = IMAGE_MAX_SIZE
        }

        /**
         * Builds a name from the edit marker and the current millisecond count without its first
         * three digits and its last one. Example: 1234567890123 gives 456789012, so the name is
         * the marker plus 456789012.jpg. Two calls whose times differ only in the last digit get
         * the same name.
         */
        private fun createFileName(): String {
            val fileName = System.currentTimeMillis().toString()
            return getZangiEdit() + fileName.substring(3, fileName.length - 1) + ".jpg"
        }

        fun getZangiEdit(): String {
            return ZANGI_EDIT
        }

        fun getImageMaxSize(): Int {
            return IMAGE_MAX_SIZE
        }

        /**
         * Writes the bitmap to the temp dir under fileAlias, first deleting any file already
         * there, and returns the full path. It returns null when the bitmap is null or writing
         * throws an IOException; saveFlag is passed through to ImageFileUtils.saveBitmapToFile.
         */
        private fun saveEditedImage(bitmap: Bitmap?, fileAlias: String, saveFlag: Boolean): String? {
            var savePath: String? = null
            if (bitmap != null) {
                val file = File(StoragePaths.getTempDir() + fileAlias)
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                    ImageFileUtils.saveBitmapToFile(StoragePaths.getTempDir() + fileAlias, bitmap, saveFlag)
                    savePath = StoragePaths.getTempDir() + fileAlias
                } catch (e: IOException) {
                    // a failed save leaves the returned path null
                }
            }
            return savePath
        }
    }
}
