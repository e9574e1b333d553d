package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Host of a single screen: the navigator starts it with the screen's fragment class in the
 * "com.zalrebex.sociosnetwork.FragmentName" extra, and the intent's extras become the fragment's
 * arguments. Screens it hosts put their own sub-screens in the same container,
 * R.id.main_layout_general. Above it stands the host's toolbar, the action bar its screens put
 * their title and menu in, until a screen sets a toolbar of its own; screens look it up as R.id.toolbar.
 */
open class BaseFragmentActivity : AppModeNotifierActivity(), ContactInfoItem {

    // The profile item a profile-change screen edits: the profile, the item's position on the
    // info page and its view type, handed in the intent under the keys the screens answer with.
    private var userProfile: Profile? = null
    private var infoPageItemPosition = 0
    private var itemViewType = 0
    private var profilePhotoDeleted = false
    private var hostToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the screen is built; onDestroy clears it only while it still points here, so
        // a newer host's reference survives an older host closing.
        sInstance = this
        // A missing or non-Profile extra leaves the profile null instead of throwing.
        userProfile = intent.getSerializableExtra(PROFILE_ITEMS) as? Profile
        // Position and view type fall back to 0 when the intent lacks them.
        infoPageItemPosition = intent.getIntExtra(ITEM_POSITION, 0)
        itemViewType = intent.getIntExtra(ITEM_VIEW_TYPE, 0)
        val container = FrameLayout(this)
        container.id = R.id.main_layout_general
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        hostToolbar = Toolbar(this)
        // Screens find the host toolbar by this id.
        hostToolbar?.id = R.id.toolbar
        root.addView(hostToolbar)
        // Height 0 with weight 1 gives the container all the height left under the toolbar.
        root.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Goes through the override below; passing the host toolbar keeps it visible.
        setSupportActionBar(hostToolbar)
        // On recreation the fragment manager restores the shown screen; showing it again would
        // replace it with a fresh instance.
        if (savedInstanceState == null) {
            showFragment(intent.getSerializableExtra(FRAGMENT_NAME) as? Class<*>)
        }
    }

    /** A screen's own toolbar replaces the host's, which then hides. */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        // Null only before onCreate builds the host toolbar; then there is nothing to hide.
        hostToolbar?.visibility = if (toolbar === hostToolbar) View.VISIBLE else View.GONE
        super.setSupportActionBar(toolbar)
    }

    private fun showFragment(fragmentClass: Class<*>?) {
        // A missing extra or a class that is not a Fragment closes the host rather than leaving it
        // empty.
        if (fragmentClass == null || !Fragment::class.java.isAssignableFrom(fragmentClass)) {
            finish()
            return
        }
        // Needs a public no-argument constructor, or this throws.
        val fragment = fragmentClass.newInstance() as Fragment
        // The whole extras bundle, FRAGMENT_NAME included; null when the intent has no extras.
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_layout_general, fragment, fragmentClass.canonicalName)
            .commit()
    }

    /** The answer of MediaPicker's pickers, which a screen starts through this host, goes to the screen. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the image and video request codes reach the screen; other results stay with super.
        if (requestCode == MainActivity.IMAGE_REQUEST_CODE || requestCode == MainActivity.VIDEO_REQUEST_CODE) {
            supportFragmentManager.findFragmentById(R.id.main_layout_general)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun getItemviewType(): Int = itemViewType

    override fun getInfoPageItemPostition(): Int = infoPageItemPosition

    override fun setInfoPageItemPostition(infoPageItemPostition: Int) {
        infoPageItemPosition = infoPageItemPostition
    }

    override fun setUSerProfile(userProfile: Profile?) {
        this.userProfile = userProfile
    }

    override fun getUserProfile(): Profile? = userProfile

    /** Set by the account screen after a photo change: true when the photo was removed. */
    fun setIsProfilePhotoChange(deleted: Boolean) {
        profilePhotoDeleted = deleted
    }

    override fun onDestroy() {
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    companion object {
        const val FRAGMENT_NAME = "com.zalrebex.sociosnetwork.FragmentName"
        const val PROFILE_ITEMS = "CHANGE_PROFILE_INFO_PROFILE_ITEMS"
        const val ITEM_POSITION = "CHANGE_PROFILE_INFO_ITEM_POSITION"
        const val ITEM_VIEW_TYPE = "itemviewType"

        /** The host showing now, finished when the app leaves for good. */
        @JvmField
        var sInstance: BaseFragmentActivity? = null
    }
}
