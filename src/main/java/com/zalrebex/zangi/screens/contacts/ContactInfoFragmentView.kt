package com.zalrebex.zangi.screens.contacts

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty

class ContactInfoFragmentView : BaseCallScreenFragment() {

    /**
     * Drives the entry slide: as the animated value p rises from 0 to 1, the app bar moves from
     * the hidden offset toward startOffset while the scroll view slides in from the right and
     * fades in.
     */
    class SlideAnimatorUpdateListener(
            private val startOffset: Int,
            private val targetMargin: Int,
            private val view: ContactInfoFragmentView
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            val p = animator.animatedValue as Float
            val start = startOffset
            // Distance is measured from the hidden position: the offset equals -getHiddenOffset()
            // when p is 0 and exactly startOffset when p is 1.
            val distance = -view.getHiddenOffset() - start
            val oneMinusAlpha = 1f - p
            // moves the app bar from the hidden offset to startOffset
            val offset = start + (distance * oneMinusAlpha).toInt()
            val appBarParams = view.getAppBarLayout()?.layoutParams as CoordinatorLayout.LayoutParams
            val behaviour = appBarParams.behavior
            if (behaviour != null) {
                (behaviour as AppBarLayout.Behavior).a(offset)
            }
            view.getAppBarLayout()?.requestLayout()
            view.getScrollView()?.apply {
                // Alpha stays at or below zero until p passes 0.5, so the content only appears
                // during the second half of the animation.
                alpha = p - 0.5f
            }
            view.getScrollView()?.apply {
                val layoutParams = this.layoutParams as CoordinatorLayout.LayoutParams
                // The top margin follows the app bar's current bottom, so content plus margin
                // always ends at targetMargin while the bar moves.
                layoutParams.topMargin = targetMargin - (view.getAppBarLayout()?.bottom ?: 0)
                // Horizontal shift runs from 100dp at p = 0 down to 0 at p = 1; at p = 0.25 it is
                // 75dp.
                x = 100.dpToPx() * oneMinusAlpha
            }
        }
    }

    /**
     * Runs the exit animation; once it ends the hardware layers are dropped and the hosting
     * activity is finished, so nothing may touch the views afterwards.
     */
    class ExitAnimatorListener(
            private val clearBackgroundOnStart: Boolean,
            private val view: ContactInfoFragmentView
    ) : Animator.AnimatorListener {
        override fun onAnimationEnd(animator: Animator) {
            view.getAvatarImageView()?.setLayerType(View.LAYER_TYPE_NONE, null)
            view.getActionLayout()?.setLayerType(View.LAYER_TYPE_NONE, null)
            view.activity?.finish()
        }

        override fun onAnimationRepeat(animator: Animator) {}

        override fun onAnimationCancel(animator: Animator) {}

        /**
         * Clearing the scroll view background at start lets the content underneath show through
         * for the whole exit.
         */
        override fun onAnimationStart(animator: Animator) {
            if (clearBackgroundOnStart) {
                view.getScrollView()?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Header height fallback: 0.8 scaled by ScreenUtils.scaledSize and truncated to an Int.
     */
    object DefaultHeightSupplier : () -> Int {
        override fun invoke(): Int = ScreenUtils.scaledSize(0.8f).toInt()
    }

    /**
     * With expanding true, the app bar, scroll view margin, slide and alpha are interpolated by p;
     * otherwise the bar is simply pinned at the collapsed offset on every frame.
     */
    class ToolbarAnimatorUpdateListener(
            private val expanding: Boolean,
            private val headerHeight: Lazy<Number>,
            private val headerHeightDelegate: KProperty<*>,
            private val view: ContactInfoFragmentView
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            if (expanding) {
                val p = animator.animatedValue as Float
                // moves the app bar from the hidden offset to the collapsed offset
                val offset = ((p - 1f) * view.getHiddenOffset() - view.getCollapsedOffset() * p).toInt()
                val appBarParams = view.getAppBarLayout()?.layoutParams as CoordinatorLayout.LayoutParams
                val behaviour = appBarParams.behavior
                if (behaviour != null) {
                    (behaviour as AppBarLayout.Behavior).a(offset)
                }
                view.getAppBarLayout()?.requestLayout()
                view.getScrollView()?.apply {
                    val layoutParams = this.layoutParams as CoordinatorLayout.LayoutParams
                    // The margin shrinks from the full header height to 0, so content rises under
                    // the bar as it expands.
                    layoutParams.topMargin = (headerHeight.value.toFloat() * (1 - p)).toInt()
                    x = 100.dpToPx() * (1f - p)
                }
                view.getScrollView()?.alpha = p
            } else {
                val appBarParams = view.getAppBarLayout()?.layoutParams as CoordinatorLayout.LayoutParams
                val behaviour = appBarParams.behavior
                if (behaviour != null) {
                    (behaviour as AppBarLayout.Behavior).a(
                            -view.getCollapsedOffset()
                    )
                }
            }
        }
    }

    /**
     * Handles the notification choice; each choice writes the per-number prefs on a background
     * thread and updates the row text on the calling thread right away, without waiting for the
     * write.
     */
    inner class OptionSelectionListener : AlertDialogHelper.Listener {
        override fun onItemSelected(_itemStr: String) {
            // The prefs object is held only weakly, so a background write silently does nothing if
            // it has already been collected.
            val contactVariablePrefs = WeakReference(BooleanPreferences())

            if (_itemStr == context!!.getString(R.string.on)) {
                getContactNumbers()?.let {
                    val thread = Thread(EnableNotificationsRunnable(it,
                            this, contactVariablePrefs))
                    thread.start()

                    getActionsLayout()?.apply {
                        getRowValueView(this)?.text = this@ContactInfoFragmentView.resources.getString(R.string.on)
                    }

                    DialogUtils.dismissCurrentDialog()
                }
            } else if (_itemStr == context!!.getString(R.string.off)) {
                getContactNumbers()?.let {
                    val thread = Thread(DisableNotificationsRunnable(it,
                            this, contactVariablePrefs))
                    thread.start()

                    getActionsLayout()?.apply {
                        getRowValueView(this)?.text = this@ContactInfoFragmentView.resources.getString(R.string.off)
                    }
                    DialogUtils.dismissCurrentDialog()
                }
            } else if (_itemStr == context!!.getString(getSourceId()!!)) {
                getContactNumbers()?.let {
                    val thread = Thread(ClearNotificationRunnable(it,
                            this, contactVariablePrefs))
                    thread.start()

                    // The source id shown in the row is kept if present; otherwise it is derived
                    // from the global show-preview flag.
                    if (getSourceId() != null) {
                        getActionsLayout()?.apply {
                            getRowValueView(this)?.let { rowValueView ->
                                rowValueView.text = MainApplication.getMainContext().getString(getSourceId()!!)
                            }
                        }
                    } else {
                        // falls back to the global show-preview setting
                        val showPreview = contactVariablePrefs.get()?.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")!!
                        setSourceId(if (showPreview) R.string.show_preview_default_on else R.string.show_preview_default_off)

                        getActionsLayout()?.apply {
                            getRowValueView(this)?.let { rowValueView ->
                                rowValueView.text = MainApplication.getMainContext().getString(getSourceId()!!)
                            }
                        }
                    }
                    DialogUtils.dismissCurrentDialog()
                }
            }
        }

        override fun onItemsSelected(_strList: List<String>) {
        }
    }

    /**
     * Sets the notification flag to true under key "NOTIFICATION" plus each number; an empty list
     * writes nothing.
     */
    class EnableNotificationsRunnable(
            private val list: ArrayList<String>,
            optionSelectionListener: OptionSelectionListener,
            private val contactVariablePrefs: WeakReference<BooleanPreferences>
    ) : Runnable {
        override fun run() {
            for (item in list) {
                contactVariablePrefs.get()?.putBoolean("NOTIFICATION$item", true)
            }
        }
    }

    /**
     * Sets the same per-number key to false.
     */
    class DisableNotificationsRunnable(
            private val list: ArrayList<String>,
            optionSelectionListener: OptionSelectionListener,
            private val contactVariablePrefs: WeakReference<BooleanPreferences>
    ) : Runnable {
        override fun run() {
            for (item in list) {
                contactVariablePrefs.get()?.putBoolean("NOTIFICATION$item", false)
            }
        }
    }

    /**
     * Removes the per-number key so the number falls back to the default setting.
     */
    class ClearNotificationRunnable(
            private val list: ArrayList<String>,
            optionSelectionListener: OptionSelectionListener,
            private val contactVariablePrefs: WeakReference<BooleanPreferences>
    ) : Runnable {
        override fun run() {
            for (item in list) {
                contactVariablePrefs.get()?.remove("NOTIFICATION$item")
            }
        }
    }

    /**
     * Loads the mute item off the UI thread and stores it in the shared ref before posting the UI
     * update, so the UI runnable reads the loaded value.
     */
    inner class ConversationLoaderRunnable(
            private val muteItemRef: Ref.ObjectRef<MuteItem?>,
            private val conversation: Conversation
    ) : Runnable {

        override fun run() {
            muteItemRef.element = getContactService().getMuteItem(conversation)

            // If the fragment is no longer attached, activity is null and the update is dropped.
            activity?.runOnUiThread(ConversationUiUpdateRunnable())
        }

        private inner class ConversationUiUpdateRunnable : Runnable {
            override fun run() {
                // A null mute item leaves the row text unchanged.
                muteItemRef.element?.also { item ->
                    val rowValueView = getGroupLayout()?.let {
                        getRowValueView(it)
                    }

                    setMuteStatusText(item.muteType, item.totalTime, rowValueView, true)
                }
            }

        }
    }
}
