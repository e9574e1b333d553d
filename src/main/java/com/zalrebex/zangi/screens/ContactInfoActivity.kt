/*
 * Hosts one contact-info fragment inside a full-screen FrameLayout built in code, and passes back
 * presses, pause transitions and activity results on to that fragment. onCreate builds the layout,
 * gives it the root id and then opens the fragment. Until then `fragment` is unset, and
 * setConversation, onBackPressed, onPause and onActivityResult all read it. The companion keeps a
 * weak reference to the most recently created instance so other code can reach it.
 */
package com.zalrebex.zangi.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class ContactInfoActivity : AppModeNotifierActivity() {
    private var frameLayout: FrameLayout? = null
    /**
     * When true, onPause drops the exit animation even if the fragment reports no active animator.
     */
    var withoutAnimator = false
    /**
     * Set only by openContactInfoFragment, so any read before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragment: ContactInfoFragmentView

    private fun openContactInfoFragment() {
        val ft = supportFragmentManager.beginTransaction()
        // Flushes transactions queued earlier before this replace is committed.
        supportFragmentManager.executePendingTransactions()
        fragment = ContactInfoFragmentView()
        // Tagged with the fragment's canonical class name so it can be found again by tag.
        ft.replace(R.id.contact_info_activity_root_layout, fragment, ContactInfoFragmentView::class.java.canonicalName)
        // Commits even if instance state has already been saved, at the cost of losing the
        // transaction if the activity is restored.
        ft.commitAllowingStateLoss()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK) {
            // Only successful results with this request code reach the fragment; every other
            // result goes to super alone.
            if (requestCode == 2445) {
                fragment.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    override fun onBackPressed() {
        // While the fragment reports a running animator, back runs its closing animation instead
        // of leaving the screen.
        if (fragment.activeAnimator() != null) {
            fragment.closeWithAnimation()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setPortraitOrientation(this)
        sInstance = WeakReference(this)
        if (ChatScreenManager.currentConversation !== null) {
            // Skips the enter transition whenever a current conversation exists.
            overridePendingTransition(0, 0)
        }
        frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        // The id must be set before openContactInfoFragment, because the replace targets this
        // container id.
        frameLayout?.id = R.id.contact_info_activity_root_layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            val decorView = window.decorView
            // Lets the content lay out behind the status bar.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        openContactInfoFragment()
        // Updates the shared reference only if one was already set; a null reference stays null.
        if (ChatScreenManager.activityRef != null) {
            ChatScreenManager.activityRef = WeakReference(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (fragment.activeAnimator() != null || withoutAnimator) {
            // Replaces the exit transition when an animator is active or when withoutAnimator is
            // set.
            overridePendingTransition(0, R.anim.empty_anim)
        }
    }

    fun setConversation(conversation: Conversation?) {
        fragment.conversation = conversation
    }

    companion object {
        private var sInstance: WeakReference<ContactInfoActivity>? = null
        val instance: WeakReference<ContactInfoActivity>?
            get() = sInstance
    }
}
