package com.zalrebex.zangi.screens.sms.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.adapter.GalleryImageThumbnailAdapter
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryUpdateListener
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

/**
 * Photo and video picker: albums in tabs (GalleryTabsFragment), then an album's thumbnails. The
 * picks live in GalleryTransferManager; Send hands them to the image editor, which sends them to
 * DESTINATION_NUMBER_KEY. Opened for a profile picture, the first photo tapped is returned to the
 * caller as ProfileImageActivity.PHOTO_URI instead; opened from a profile's media page
 * (SC_IS_PROFILE_SCREEN), Send hands the picks to the profile media screen.
 */
class ZangiFileGalleryActivity : AppModeNotifierActivity(), GalleryCallback {

    /**
     * Starts as photos and videos; a DESTINATION_ENUM_KEY extra replaces it only when present, so
     * a missing or null extra keeps this default.
     */
    private var destinationType: GallerySelectType? = GallerySelectType.SELECT_IMAGE_AND_VIDEO
    private var destinationNumber: String? = null
    private var forGroup = false
    /**
     * Each listener is held once (registerUpdateEvent skips duplicates). notifyUpdate walks a
     * copy, so a listener may unregister from inside its own callback.
     */
    private val updateListeners = ArrayList<GalleryUpdateListener>()
    private lateinit var sendButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fragments recreated by the system get their host back when they attach.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            when (fragment) {
                is GalleryTabsFragment -> {
                    fragment.setHost(this)
                    // Its album and video folder pages are recreated by its own manager.
                    fragment.childFragmentManager.addFragmentOnAttachListener { _, page ->
                        when (page) {
                            is GalleryFoldersFragment -> page.setHost(this)
                            is VideoFilesFoldersFragment -> page.setListener(this)
                        }
                    }
                }
                is VideoThumbnailsFragment -> fragment.setHost(this)
                is ImageThumbnailsFragment -> fragment.galleryHost = this
            }
        }
        // Must stay after the attach listener above. Saved fragments are restored inside this call
        // and attach during it, so a listener added later would leave them without a host.
        super.onCreate(savedInstanceState)
        // Held weakly so this static slot never keeps a finished picker alive; finishInstance
        // reaches the picker through it.
        ChatScreenManager.fileGalleryActivity = WeakReference(this)
        val extras = intent.extras
        if (extras != null) {
            (extras.getSerializable("DESTINATION_ENUM_KEY") as GallerySelectType?)?.let { destinationType = it }
            destinationNumber = extras.getString("DESTINATION_NUMBER_KEY")
            forGroup = extras.getBoolean("IS_FOR_GROUP", false)
            // A selection is kept only when the editor reopens the picker with its current items.
            if (!extras.getBoolean("HAVE_SELECTED_LIST", false)) {
                GalleryTransferManager.clear()
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val container = FrameLayout(this)
        container.id = R.id.gallery_fragment_container
        // Height 0 with weight 1 gives the fragment area all the height the send button leaves
        // free.
        root.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        sendButton = TextView(this)
        sendButton.gravity = Gravity.CENTER
        sendButton.textSize = 16f
        sendButton.setPadding(0, dpToPx(14), 0, dpToPx(14))
        sendButton.setOnClickListener { sendSelected() }
        root.addView(sendButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)

        // After recreation the manager restores the tabs page itself; adding another here would
        // put a second copy in the container.
        if (savedInstanceState == null) {
            val tabs = GalleryTabsFragment()
            tabs.setHost(this)
            supportFragmentManager.beginTransaction().replace(R.id.gallery_fragment_container, tabs).commit()
        }
        // Runs last because sendButton is only assigned above. A selection kept through
        // HAVE_SELECTED_LIST shows its count at once.
        updateSendButton()
    }

    override fun onDestroy() {
        // Cleared only while the slot still points here. A newer picker's onCreate can run before
        // this onDestroy, and its entry must survive.
        if (ChatScreenManager.fileGalleryActivity?.get() === this) {
            ChatScreenManager.fileGalleryActivity = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            back()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        back()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The editor sent the picks or was closed; either way the picker's job is done.
        if (requestCode == EDIT_REQUEST_CODE) {
            setResult(resultCode)
            finish()
        }
    }

    private fun isProfilePick() = destinationType == GallerySelectType.SELECT_IMAGE_FOR_PROFILE

    private fun sendSelected() {
        if (getAllSelectedItemsCount() == 0) {
            return
        }
        val bundle = Bundle()
        bundle.putString("DESTINATION_NUMBER_KEY", destinationNumber)
        bundle.putBoolean("IS_FOR_GROUP", forGroup)
        // Opened from a profile's media page, the picks go to the profile media screen, which
        // uploads them to the profile; its result comes back here as the editor's does.
        if (intent.getBooleanExtra("SC_IS_PROFILE_SCREEN", false)) {
            NotificationHelper.getInstance().screenService.startActivityForResult(this, EDIT_REQUEST_CODE, bundle)
            return
        }
        NotificationHelper.getInstance().screenService.startEditGalleryActivity(this, null, EDIT_REQUEST_CODE, bundle)
    }

    private fun updateSendButton() {
        val count = getAllSelectedItemsCount()
        // Never shown in profile mode, where the first tap returns a photo at once. With 3 picks
        // the text reads "Send (3)".
        sendButton.visibility = if (count > 0 && !isProfilePick()) View.VISIBLE else View.GONE
        sendButton.text = getString(R.string.send) + " (" + count + ")"
    }

    private fun notifyUpdate(element: Any) {
        for (listener in ArrayList(updateListeners)) {
            listener.onUpdate(element, true)
        }
        updateSendButton()
    }

    override fun back() {
        // Back leaves an album's thumbnails for the album tabs; only at the tabs does it cancel
        // the whole picker.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun goBackFirstScreen() {
        // popBackStack only queues the pop, so the count would never drop and the loop would not
        // end; the immediate pop shrinks it on every pass.
        while (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun show(workType: GalleryScreen, additionalArgs: HashMap<GalleryExtraKey, Any>?) {
        val fragment: Fragment = when (workType) {
            GalleryScreen.IMAGE_THUMBNAILS -> {
                val page = ImageThumbnailsFragment()
                page.galleryHost = this
                // A missing or null PHOTOS entry opens an empty grid instead of failing.
                page.photos = (additionalArgs?.get(GalleryExtraKey.PHOTOS) as ArrayList<PhotoEntry>?) ?: ArrayList()
                page
            }
            GalleryScreen.VIDEO_THUMBNAILS -> {
                val page = VideoThumbnailsFragment()
                page.setHost(this)
                page.setVideos((additionalArgs?.get(GalleryExtraKey.VIDEOS) as ArrayList<VideoEntry>?) ?: ArrayList())
                page
            }
            // SEND_FILE opens no page; it only starts the send and leaves the back stack as it is.
            GalleryScreen.SEND_FILE -> {
                sendSelected()
                return
            }
        }
        supportFragmentManager.beginTransaction().replace(R.id.gallery_fragment_container, fragment).addToBackStack(workType.name).commit()
    }

    override fun setActionBarTitle(id: Int) {
        supportActionBar?.setTitle(id)
    }

    override fun setActionBarTitle(title: CharSequence) {
        supportActionBar?.title = title
    }

    override fun setBottomSelectionViewVisibility(visible: Boolean) {
        if (visible) updateSendButton() else sendButton.visibility = View.GONE
    }

    override fun registerUpdateEvent(listener: GalleryUpdateListener) {
        if (!updateListeners.contains(listener)) updateListeners.add(listener)
    }

    override fun unregisterUpdateEvent(listener: GalleryUpdateListener) {
        updateListeners.remove(listener)
    }

    /** False when the limit is reached and checkLimit asks for it to be kept. */
    override fun addSelectedImage(photoEntry: PhotoEntry, checkLimit: Boolean): Boolean {
        // The limit does not apply here. The tap ends the picker and returns the photo's path
        // without adding it to GalleryTransferManager.
        if (isProfilePick()) {
            setResult(Activity.RESULT_OK, Intent().putExtra(ProfileImageActivity.PHOTO_URI, photoEntry.path))
            finish()
            return true
        }
        // Example: with a limit of 10 and 10 picks, this returns false and nothing is added.
        // Passing checkLimit = false lets picks go past the limit.
        if (checkLimit && getAllSelectedItemsCount() >= getMaxSelectionCount()) {
            return false
        }
        // With no destination number the transfer gets an empty string, not null.
        GalleryTransferManager.createPhotoTransfer(photoEntry, destinationNumber ?: "")
        notifyUpdate(photoEntry)
        return true
    }

    override fun addSelectedVideo(videoEntry: VideoEntry, checkLimit: Boolean): Boolean {
        if (checkLimit && getAllSelectedItemsCount() >= getMaxSelectionCount()) {
            return false
        }
        GalleryTransferManager.createVideoTransfer(videoEntry, destinationNumber ?: "")
        notifyUpdate(videoEntry)
        return true
    }

    override fun removeSelectedImage(image: Typed) {
        // Removal notifies listeners like adding does, so grids and the send count stay in step.
        GalleryTransferManager.removeObject(image)
        notifyUpdate(image)
    }

    override fun removeSelectedVideo(videoEntry: VideoEntry) {
        GalleryTransferManager.removeObject(videoEntry)
        notifyUpdate(videoEntry)
    }

    override fun isContainsGalleryObject(`object`: Typed): Boolean = GalleryTransferManager.containsObject(`object`)

    override fun getSelectedImages(): List<ImageVideoTransferModel> = GalleryTransferManager.getPhotoModels()

    override fun getSelectedVideos(): List<ImageVideoTransferModel> = GalleryTransferManager.getVideoModels()

    override fun getSelectedImagesCount(): Int = GalleryTransferManager.getPhotoModels().size

    override fun getSelectedVideosCount(): Int = GalleryTransferManager.getVideoModels().size

    override fun getAllSelectedItemsCount(): Int = GalleryTransferManager.getAllModels().size

    override fun clearAllSelectedItems() {
        GalleryTransferManager.clear()
        updateSendButton()
    }

    override fun getMaxSelectionCount(): Int = AppUtils.getDefaultLimit()

    override fun getDestinationType(): GallerySelectType? = destinationType

    override fun setDestinationType(destinationType: GallerySelectType) {
        this.destinationType = destinationType
    }

    override fun getDestinationNumber(): String? = destinationNumber

    override fun setDestinationNumber(destinationNumber: String?) {
        this.destinationNumber = destinationNumber
    }

    override fun isForGroup(): Boolean = forGroup

    override fun setForGroup(forGroup: Boolean) {
        this.forGroup = forGroup
    }

    /**
     * One album's photos in a grid; a tap picks or unpicks a photo, and the grid follows the
     * host's update events.
     */
    class ImageThumbnailsFragment : Fragment() {
        var galleryHost: GalleryCallback? = null
        var photos: ArrayList<PhotoEntry> = ArrayList()
        private var adapter: GalleryImageThumbnailAdapter? = null

        /**
         * Only photo events refresh this grid; video and other elements are ignored.
         */
        private val updateListener = GalleryUpdateListener { element, _ ->
            if (element is PhotoEntry) adapter?.updateItem(element)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val grid = GridView(inflater.context)
            grid.numColumns = 3
            grid.horizontalSpacing = dpToPx(2)
            grid.verticalSpacing = dpToPx(2)
            val gridAdapter = GalleryImageThumbnailAdapter(galleryHost, inflater.context, photos, grid)
            adapter = gridAdapter
            grid.adapter = gridAdapter
            grid.setOnItemClickListener { _, _, position, _ ->
                val photo = gridAdapter.getItem(position)
                // A tap that comes before a host is set does nothing.
                val callback = galleryHost ?: return@setOnItemClickListener
                if (callback.isContainsGalleryObject(photo)) {
                    callback.removeSelectedImage(photo)
                } else {
                    // The result is not used, so a tap at the limit just leaves the photo
                    // unpicked.
                    callback.addSelectedImage(photo, true)
                }
            }
            galleryHost?.setActionBarTitle(R.string.gallery_activity_title)
            return grid
        }

        override fun onResume() {
            super.onResume()
            // Registered only while resumed. A page hidden under the back stack gets no events and
            // is rebuilt with a fresh adapter when shown again.
            galleryHost?.registerUpdateEvent(updateListener)
        }

        override fun onPause() {
            super.onPause()
            galleryHost?.unregisterUpdateEvent(updateListener)
        }
    }

    companion object {
        /**
         * Both the editor and the profile media screen are started with this code, so
         * onActivityResult closes the picker after either one.
         */
        private const val EDIT_REQUEST_CODE = 2901

        @JvmStatic
        fun finishInstance() {
            ChatScreenManager.fileGalleryActivity?.get()?.finish()
        }
    }
}
