/*
 * Shows one user's profile images and videos as a list and lets each be replaced, given a new
 * description or deleted. onCreateView builds the screen once, loads the user's ImageAndVideo
 * records from the transport service, sorts images ahead of videos and turns them into EventItem2
 * rows for ProfileListAdapter, whose items stay index-aligned with mediaList. A tap reaches
 * onMediaClicked through the weakly held ProfileListDelegate and opens a bottom sheet whose four
 * rows BottomSheetCallback handles by index. Captures, picks and description edits come back
 * through onActivityResult via GalleryTransferManager and go to ProfileMediaFacade on worker
 * threads, whose callbacks return to the UI thread to hide the progress bar and call reloadMedia.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.callbacks.IntSelectionListener
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.enummap.MessageContentType
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.adapter2.ProfileListAdapter
import com.zalrebex.zangi.profilemedia.ProfileImageVideoSaver
import com.zalrebex.zangi.profilemedia.ProfileMediaFacade
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.EventItem2
import com.zalrebex.zangi.socios.screens.SCBaseProfileScreen
import com.zalrebex.zangi.socios.media.SCProfileMediaGaleryActivity
import com.zalrebex.zangi.socios.utils.MediaPicker
import com.zalrebex.zangi.utils.UIUtils
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

class SCMyProfileFragment : SearchToolbarFragment(), ProfileListDelegate {
    /**
     * Null until the first onCreateView; once set, later onCreateView calls skip building and
     * return the existing mainView.
     */
    private var screen: SCBaseProfileScreen? = null
    private var isEditMode = false
    private var userNumber: String = ""
    private var userName: String = ""
    /**
     * Kept in the same order as the adapter's items, so a row position can index it directly in
     * onMediaClicked and onMediaSelected; reloadMedia replaces it with a new list.
     */
    private var mediaList: ArrayList<ImageAndVideo> = ArrayList()
    private val toolBarHeight = UIUtils.getActionBarHeight(MainApplication.getMainContext())
    private val screenWidth = BaseScreen.getConfigurationService().getScreenWidth()
    /**
     * Set only in onCreateView; the null checks in reloadMedia cover calls made before that.
     */
    var adapter: ProfileListAdapter? = null
        private set
    /**
     * Taken from the profile screen in onCreateView and shown or hidden around deletes and
     * uploads; every use of it is null-safe.
     */
    var progressBar: ProgressBar? = null
        private set

    /**
     * Maps mediaList to rows in order: each row gets the screen's userName, the description or an
     * empty string, the date or 0, a fixed location string, the thumbnail path for
     * "userNumber/fileName" under profileThumb, the video flag and the fileId as a Long. A null
     * fileId throws and aborts the whole build. For userNumber "123" and fileName "a.jpg", the key
     * passed to StoragePaths is "123/a.jpg".
     */
    fun buildProfileItems(): ArrayList<EventItem2> {
        val arrayList = ArrayList<EventItem2>()
        val size = mediaList.size
        var i = 0
        while (i < size) {
            val fileName = mediaList[i].fileName
            val sb = StringBuilder()
            sb.append(mediaList[i].userNumber)
            sb.append('/')
            sb.append(fileName)
            arrayList.add(
                EventItem2(
                    userName,
                    mediaList[i].description ?: "",
                    mediaList[i].date ?: 0,
                    "Amsterdam",
                    StoragePaths.getPath(sb.toString(), MessageContentType.profileThumb),
                    mediaList[i].isVideo,
                    mediaList[i].fileId!!.toLong()
                )
            )
            i++
        }
        return arrayList
    }

    /**
     * Refetches the user's records, rebuilds the rows the same way buildProfileItems does and
     * swaps them into the adapter. Items are assigned on the calling thread while
     * notifyDataSetChanged is posted to the UI thread; the callers here already call it from the
     * UI thread.
     */
    fun reloadMedia() {
        val service = ZangiEngine.getInstance().transportService
        mediaList = service.getImageAndVideoList(userNumber)
        val arrayList = ArrayList<EventItem2>()
        val size = mediaList.size
        var i = 0
        while (i < size) {
            val fileName = mediaList[i].fileName
            val sb = StringBuilder()
            sb.append(mediaList[i].userNumber)
            sb.append('/')
            sb.append(fileName)
            arrayList.add(
                EventItem2(
                    userName,
                    mediaList[i].description ?: "",
                    mediaList[i].date ?: 0,
                    "Amsterdam",
                    StoragePaths.getPath(sb.toString(), MessageContentType.profileThumb),
                    mediaList[i].isVideo,
                    mediaList[i].fileId!!.toLong()
                )
            )
            i++
        }
        val listAdapter = adapter
        if (listAdapter != null) {
            listAdapter.items = arrayList
        }
        BaseScreen.getNavigationManager().runOnUiThread(Runnable {
            val listAdapter2 = adapter
            if (listAdapter2 != null) {
                listAdapter2.notifyDataSetChanged()
            }
        })
    }

    /**
     * The adapter's position indexes mediaList directly, relying on both lists being built in the
     * same order; an out-of-range position throws.
     */
    override fun onMediaClicked(position: Int) {
        val transfer = mediaList[position]
        showMediaOptions(transfer)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On later calls this block is skipped and the same mainView is returned, so extras are
        // read and media loaded only on the first call.
        if (screen == null) {
            super.onCreateView(inflater, container, savedInstanceState)
            screen = SCBaseProfileScreen(MainApplication.context)
            val profileScreen = screen as SCBaseProfileScreen
            profileScreen.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            mainView.addView(profileScreen)
            // Parameters come from the hosting activity's intent extras; without an extras bundle,
            // edit mode is off, name and number are empty and position is null. activity!! throws
            // if the fragment is detached.
            val intent = activity!!.intent
            val extras: Bundle? = intent.extras
            isEditMode = extras?.getBoolean("SC_PROFILE_IS_EDIT_MODE", false) ?: false
            userName = extras?.getString("SC_PROFILE_USER_NAME", "") ?: ""
            var str = extras?.getString("SC_PROFILE_USER_NUMBER", "") ?: ""
            this.userNumber = str
            var position: Int? = extras?.getInt("SC_MEDIA_POSITION", 0)
            extras?.getString("profileImage", "") ?: ""
            // The signed-in user's own profile shows their avatar; any other user gets the bitmap
            // cached under "blure" plus the number, which is null when nothing is cached.
            if (userNumber == UserProfileHelper.getUsername()) {
                profileScreen.setImage(UserProfileHelper.getAvatarBitmap())
            } else {
                val cache = ImageLoader.getCache()
                val bitmap: Bitmap? = cache.getBitmapFromCache("blure${this.userNumber}")
                profileScreen.setImage(bitmap)
            }
            this.progressBar = profileScreen.progressBar
            val service = ZangiEngine.getInstance().transportService
            mediaList = service.getImageAndVideoList(userNumber)
            // Sorted before the rows are built, so images come first in both mediaList and the
            // adapter.
            sortMediaList(mediaList)
            val listAdapter = ProfileListAdapter(MainApplication.context)
            adapter = listAdapter
            listAdapter.items = buildProfileItems()
            val listAdapter2 = adapter
            listAdapter2?.editMode = isEditMode
            // The adapter holds this fragment only weakly as its delegate.
            val delegate: WeakReference<ProfileListDelegate> = WeakReference(this)
            adapter?.delegate = delegate
            profileScreen.recyclerView.adapter = adapter
            // Posted to the list's message queue, so it runs after this method has returned and
            // the adapter is attached.
            profileScreen.recyclerView.post {
                if (position != null) {
                    // Past the last item: step back to the last valid index
                    if (position == adapter?.items?.size) {
                        position = position!! - 1
                    }
                    // Position 0 and anything out of range are ignored. Example: with 5 rows, a
                    // position of 5 becomes 4 and scrolls there; a position of 7 stays 7 and does
                    // nothing.
                    if (position!! < adapter?.items?.size!! && position!! > 0 && profileScreen.recyclerView != null) {
                        profileScreen.recyclerView.smoothScrollToPosition(position!!)
                    }
                }
            }
            setHomeAsUp(true)
            setSearchEnabled(false)
            startRecordVideo()
            toolBar.setTitle(R.string.sc_profile)
            // Must run after setTitle, because applyTitleFont finds the title view by matching its
            // text to the toolbar title.
            applyTitleFont(toolBar!!)
        }
        return mainView
    }

    override fun onMediaSelected(position: Int) {
        // The selected item alone is registered with the transfer manager (which the media page's
        // uploads leave filled) before the viewer screen is opened. The progress bar is shown
        // here, but openImageViewer hides it again right away.
        GalleryTransferManager.clear()
        GalleryTransferManager.addTransfer(mediaList[position], "")
        progressBar?.setVisibility(View.VISIBLE)
        openImageViewer(mediaList[position])
    }

    /**
     * Hides the progress bar that onMediaSelected has just shown, then opens the profile media
     * gallery in watch mode. Only the flags and the user number go into the bundle; the item
     * itself was registered with GalleryTransferManager by the caller.
     */
    private fun openImageViewer(item: ImageAndVideo) {
        val progressBar = progressBar
        if (progressBar != null) {
            progressBar.hide()
        }
        val bundle = Bundle()
        bundle.putBoolean("IS_FOR_GROUP", false)
        bundle.putBoolean("WATCH_IMAGE_AND_VIDEO", true)
        bundle.putString("SC_PROFILE_USER_NUMBER", userNumber)
        BaseScreen.getNavigationManager().openProfileMediaGallery(activity, bundle)
    }

    // The profile media screen the sheet opened leaves its item in the transfer manager: a stored
    // item with its new description is sent again, a new pick or shot replaces the item it was
    // opened for (its changedFildId). BaseFragmentActivity hands the result on.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result changes nothing here.
        if (resultCode != Activity.RESULT_OK) return
        // Iterates a copy, so changes to the manager's own list during the loop do not affect it.
        val list = ArrayList(GalleryTransferManager.getAllModels())
        for (model in list) {
            val galleryObject = model.galleryObject
            if (galleryObject is ImageAndVideo) uploadMedia(model)
            // Only fresh picks or shots (PhotoEntry or VideoEntry) carry changedFildId; for any
            // other object changedId is null.
            val changedId = (galleryObject as? PhotoEntry)?.changedFildId ?: (galleryObject as? VideoEntry)?.changedFildId
            mediaList.firstOrNull { it.fieldId == changedId }?.let { updateMediaList(list, model, it) }
        }
    }

    companion object {
        fun getTag(): String {
            return SCMyProfileFragment.Companion.TAG
        }

        private val TAG: String = "SCMyProfileFragment"
    }

    // Moves images ahead of videos
    private fun sortMediaList(mediaList: ArrayList<ImageAndVideo>?) {
        // A null or empty list is left as it is.
        if (mediaList != null) {
            if (mediaList.isEmpty()) return
            val array =
                mediaList.toTypedArray()
            // A bubble sort that swaps only a video followed by an image, so images keep their
            // relative order and so do videos. Example: [V1, I1, V2, I2] becomes [I1, V1, I2, V2]
            // after the first pass and [I1, I2, V1, V2] after the second.
            for (i in array.indices) {
                for (j in 0 until array.size - i) {
                    if (j + 1 == array.size)
                        break;
                    if (array[j].isVideo && !array[j + 1].isVideo) {
                        val media = array[j];
                        array[j] = array[j + 1]
                        array[j + 1] = media
                    }
                }
            }
            // The sorted array is written back into the same list object, so the caller's
            // reference, the mediaList field, sees the new order.
            mediaList.clear()
            mediaList.addAll(array.toList())
        }
    }

    /**
     * Handles a tap on the sheet built by showMediaOptions. Index 0 is take photo or video, 1 is
     * choose from the gallery, 2 is change description and 3 is delete; any other index only
     * dismisses the sheet.
     */
    private inner class BottomSheetCallback(
        private val item: ImageAndVideo,
        private val sheet: CallTypeBottomSheet
    ) : IntSelectionListener {
        override fun onIndexChanged(index: Int) {
            if (index != 0) {
                if (index != 1) {
                    if (index != 2) {
                        if (index != 3) {
                            sheet.dismiss()
                            return
                        }
                        // Deletion starts on a new thread, and the sheet stays open until
                        // deleteMedia dismisses it after a successful delete.
                        Thread(DelayedReloadRunnable()).start()
                        return
                    }
                    val bundle2 = Bundle()
                    bundle2.putBoolean("IS_FOR_GROUP", false)
                    // Clearing first leaves this item as the only model, so onActivityResult later
                    // finds just this one.
                    GalleryTransferManager.clear()
                    GalleryTransferManager.addTransfer(item, "")
                    val viewIntent = Intent(activity, SCProfileMediaGaleryActivity::class.java).putExtras(bundle2)
                    // Started from the activity with the request code that matches the item's
                    // media kind.
                    if (item.isVideo) {
                        activity?.startActivityForResult(viewIntent, MainActivity.VIDEO_REQUEST_CODE)
                    } else {
                        activity?.startActivityForResult(viewIntent, MainActivity.IMAGE_REQUEST_CODE)
                    }
                    sheet.dismiss()
                    return
                }
                // Records the stored item's fieldId as current before the picker opens; the
                // gallery is limited to the same media kind as the item.
                GalleryTransferManager.setCurrentId(item.fieldId)
                val bundle = Bundle()
                bundle.putBoolean("SC_IS_PROFILE_SCREEN", true)
                if (item.isVideo) {
                    val Picker = MediaPicker.Picker
                    val activity = this@SCMyProfileFragment.activity
                    val selectVideo: GallerySelectType =
                        GallerySelectType.SELECT_VIDEO
                    val videoClass = MainActivity.VIDEO_REQUEST_CODE
                    Picker.openGallery(activity, selectVideo, bundle, videoClass)
                } else {
                    val Picker = MediaPicker.Picker
                    val activity = this@SCMyProfileFragment.activity
                    val selectImage: GallerySelectType = GallerySelectType.SELECT_IMAGE
                    val imageClass = MainActivity.IMAGE_REQUEST_CODE
                    Picker.openGallery(activity, selectImage, bundle, imageClass)
                }
                sheet.dismiss()
                return
            }
            // Capture follows the same pattern: the current id is set first, then the camera opens
            // for the item's kind. activity!! throws if the fragment is detached.
            GalleryTransferManager.setCurrentId(item.fieldId)
            if (item.isVideo) {
                MediaPicker.Picker.takeVideo(this@SCMyProfileFragment.activity!!)
            } else {
                MediaPicker.Picker.takePhoto(this@SCMyProfileFragment.activity!!)
            }
            sheet.dismiss()
        }

        /**
         * Runs on the worker thread started for index 3. It posts the progress bar to the UI
         * thread and calls deleteMedia right on the worker thread; deleteMedia posts its own
         * results back to the UI thread.
         */
        private inner class DelayedReloadRunnable : Runnable {
            override fun run() {
                val activity = this@SCMyProfileFragment.activity
                activity?.runOnUiThread(ShowProgressRunnable())
                deleteMedia(item, sheet)
            }

            private inner class ShowProgressRunnable : Runnable {
                override fun run() {
                    val progressBar2 = progressBar
                    if (progressBar2 != null) {
                        progressBar2.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
    }

    /**
     * Rows are added in a fixed order that BottomSheetCallback relies on for its indices; only
     * their texts depend on whether the item is a video. The delete row also gets the app's red
     * color.
     */
    fun showMediaOptions(item: ImageAndVideo) {
        val list = ArrayList<BottomSheetAdapter.SheetItem>()
        val context = MainApplication.context
        val icon = ContextCompat.getColor(MainApplication.context, R.color.app_red_1)
        val sheet = CallTypeBottomSheet(true)

        sheet.setContactNameVisible(false)
        if (item.isVideo) {
            list.add(BottomSheetAdapter.SheetItem(0, R.string.take_video_title))
            list.add(BottomSheetAdapter.SheetItem(0, R.string.choose_video))
        } else {
            list.add(BottomSheetAdapter.SheetItem(0, R.string.take_photo_title))
            list.add(BottomSheetAdapter.SheetItem(0, R.string.choose_photo))
        }
        list.add(BottomSheetAdapter.SheetItem(0, R.string.change_decription))
        if (item.isVideo) {
            list.add(BottomSheetAdapter.SheetItem(0, R.string.delete_video, icon))
        } else {
            list.add(BottomSheetAdapter.SheetItem(0, R.string.delete_photo, icon))
        }
        sheet.setAdapter(BottomSheetAdapter(context, list))
        sheet.setItemClickListener(BottomSheetCallback(item, sheet))
        val activity = getActivity()
        // Nothing is shown when the fragment has no activity or the activity is finishing.
        if (activity != null && !activity.isFinishing) {
            sheet.show(activity.supportFragmentManager, "asd")
        }
    }

    /**
     * Deletes through ProfileMediaFacade and reports back on the UI thread. On success it hides
     * the progress bar, reloads the list, announces the removed item through NotificationCenter
     * and dismisses the sheet if one was passed. On failure it shows a toast and hides the
     * progress bar. With no activity attached, these UI steps are skipped.
     */
    fun deleteMedia(item: ImageAndVideo, sheet: CallTypeBottomSheet?) {
        ProfileMediaFacade.deleteMedia(item) { deleted: Boolean ->
            if (deleted) {
                activity?.runOnUiThread {
                    progressBar?.setVisibility(View.GONE)
                }
                activity?.runOnUiThread {
                    reloadMedia()
                    NotificationCenter.notifyObservers(
                        NotificationId.REMOVE_PROFILE_IMAGE_AND_VIDEO_LIST,
                        (item)
                    )
                    sheet?.dismiss()
                }
            } else {
                activity?.runOnUiThread {
                    Toast.makeText(MainApplication.context, "Not Delete", Toast.LENGTH_SHORT).show()
                    progressBar?.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * On a new thread, fills in the thumbnail path and hands the model to
     * ProfileMediaFacade.downloadImageVideo. The callback's flag picks between reloading the list
     * and a toast whose duration 0 is Toast.LENGTH_SHORT; both branches hide the progress bar.
     */
    fun uploadMedia(model: ImageVideoTransferModel) {
        Thread {
            // zoom is true, so only the path is computed and no thumbnail file is written.
            model.thumbPath = this.createThumbPath(model, true)
            ProfileMediaFacade.downloadImageVideo(model) { uploaded: Boolean ->
                if (uploaded) {
                    activity?.runOnUiThread {
                        progressBar?.setVisibility(View.GONE)
                        reloadMedia()
                    }
                } else {
                    activity?.runOnUiThread(Runnable {
                        Toast.makeText(
                            MainApplication.context,
                            "Not Upload",
                            0
                        ).show()
                        progressBar?.setVisibility(View.GONE)
                    })
                }
            }
        }.start()
    }

    // Returns the thumbnail path; unless zoom is set, the thumbnail is also written there
    private fun createThumbPath(
        model: ImageVideoTransferModel,
        zoom: Boolean
    ): String? {
        val fileExtension = ProfileImageVideoSaver.getFileExtension(model)
        // Built from the signed-in user's name, not userNumber, plus the value getFileExtension
        // returns for the model, under profileThumb.
        val thumbPath: String? = StoragePaths.getPath(
            UserProfileHelper.getUsername()!! + '/' + fileExtension,
            MessageContentType.profileThumb
        )
        if (!zoom) {
            // An image is decoded downsampled to the maximum image size; a video gets a
            // full-screen frame, which createThumbnail then scales.
            var bitmap: Bitmap?
            if (model is ImageTransferModel) {
                bitmap = ImageFileUtils.loadSampledBitmap(model.getFileUrl(null), ImageFileUtils.getMaxImageSize())
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(
                    model.getFileUrl(null)!!,
                    MediaStore.Images.Thumbnails.FULL_SCREEN_KIND
                )
                bitmap = ImageFileUtils.createThumbnail(
                    bitmap,
                    ImageFileUtils.getMaxImageSize(),
                    MainApplication.context
                )
            }
            val stream = ByteArrayOutputStream()
            // Encoded as JPEG at quality 100, and the bitmap is recycled right after, so it must
            // not be used past this point. A null bitmap throws here.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val array = stream.toByteArray()
            bitmap.recycle()
            FileManager.saveFile(thumbPath!!, array)
        }
        return thumbPath
    }

    /**
     * Shows the progress bar on the calling thread, then on a new thread broadcasts the whole
     * result list and deletes the replaced record. deleteMedia's success path then reloads the
     * list and hides the bar. Observers are notified on that worker thread.
     */
    fun updateMediaList (list: List<ImageVideoTransferModel>, newModel: ImageVideoTransferModel, oldModel: ImageAndVideo) {
        progressBar?.setVisibility(View.VISIBLE)
        Thread{
            NotificationCenter.notifyObservers(
                NotificationId.UPDATE_PROFILE_IMAGE_AND_VIDEO_LIST,
                list
            )
            deleteMedia(oldModel, null)
        }.start()
    }

    /**
     * Sets the title font on the first TextView child whose text equals the toolbar's title and
     * stops there; if none matches, the toolbar is left unchanged.
     */
    private fun applyTitleFont(toolbar: Toolbar) {
        val count = toolbar.childCount
        for (i in 0 until count) {
            val child = toolbar.getChildAt(i)
            if (child is TextView) {
                if (child.text == toolbar.title) {
                    val tf = ResourcesCompat.getFont(toolbar.context, R.font.sc_muli_black)
                    child.typeface = tf
                    break
                }
            }
        }
    }

    /**
     * Only forwards to the base class; screen and the adapter are kept, so the next onCreateView
     * reuses them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
