/*
 * A conference call screen that either shows a live call grid or an error message, chosen by an
 * error code passed in the fragment arguments. onCreateView turns the display size into dp, looks
 * up the group for ConferenceManager.roomName and builds the root view. It then either wires up
 * the ConferenceCallPresenter (delegates, grid adapter, host activity) or shows the error text. On
 * the call screen, taps on the grid switch between fullscreen and visible system UI, and a
 * 7-second timer hides the tabs again. The presenter calls back through the ConferenceCallView
 * methods such as setMemberCount and setMembersViewVisibility. rootView is only usable once
 * onCreateView has run.
 */
package com.zalrebex.zangi.screens.groupcall

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ProximitySensorScreen
import com.zalrebex.zangi.screens.phone.callback.UiEventListener
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the presenter's view and as a UiEventListener, but processUIEvent ignores every event it
 * receives.
 */
class ConferenceCallFragment : ProximitySensorScreen(), ConferenceCallPresenter.ConferenceCallView, UiEventListener {

    interface ConferenceHangupListener {
        fun hangupConferenceCall()
    }

    /**
     * Held weakly, so the fragment never keeps the host alive; once the referent is collected,
     * hangup requests are dropped without error.
     */
    private var listener: WeakReference<ConferenceHangupListener>? = null

    /**
     * Holds the ordinal of a ConferenceManager.ErrorScreenType from the arguments. Null or -1
     * means the normal call screen.
     */
    private var errorType: Int? = null

    override fun processUIEvent(args: ZangiUIEventArgs?) {

    }

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: ConferenceCallFragmentView
    private var controller: ConferenceCallPresenter? = null
    /**
     * hideTimer and hideTask are the pending auto-hide countdown; each re-arm replaces both with
     * new objects.
     */
    private var hideTimer: Timer? = null
    private var hideTask: TimerTask? = null
    private var group: ZangiGroup? = null


    /**
     * Forwards the presenter's hangup request to the host and does nothing if no listener was set
     * or it has been collected.
     */
    override fun hangupConferenceCall() {
        listener?.get()?.hangupConferenceCall()
    }

    /**
     * Slides the info tab to y = 0 and the controller tab to the bottom edge, less its height and
     * bottom margin. For example, root height 2000, tab height 200 and margin 40 give y = 1760.
     * The cast needs FrameLayout.LayoutParams and throws for any other type.
     */
    private fun animateTabsIn(infoTab:View, controllerTab:View) {
        val callTabAnimation = ObjectAnimator.ofFloat(infoTab, "y", 0f)
        val layoutParams = controllerTab.layoutParams
        val callControlTabAnimation = ObjectAnimator.ofFloat(controllerTab, "y", (this.rootView.height.toFloat() - controllerTab.getHeight() - (layoutParams as FrameLayout.LayoutParams).bottomMargin))
        callTabAnimation.duration = 300
        callControlTabAnimation.duration = 300
        callTabAnimation.start()
        callControlTabAnimation.start()

    }

    /**
     * Moves the info tab to minus its own height (just above the top edge) and the controller tab
     * to the root height (just below the bottom edge). Both 300 ms animations run at the same
     * time.
     */
    private fun animateTabsOut(infoTab:View, controllerTab:View) {
        val callTabAnimation = ObjectAnimator.ofFloat(infoTab, "y", (0 - infoTab.getHeight()).toFloat())
        val callControlTabAnimation = ObjectAnimator.ofFloat(controllerTab, "y", this.rootView.height.toFloat())
        callTabAnimation.duration = 300
        callControlTabAnimation.duration = 300
        callTabAnimation.start()
        callControlTabAnimation.start()

    }

    /**
     * Toggles fullscreen by comparing the flags for exact equality with SYSTEM_UI_FLAG_FULLSCREEN.
     * Any other combination counts as not fullscreen, so the UI gets hidden.
     */
    private fun startRecordVideo() {
        val decorView = activity?.window?.decorView
        if (decorView?.systemUiVisibility == View.SYSTEM_UI_FLAG_FULLSCREEN) {
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            applyTabsVisibility(View.VISIBLE)
        } else {
            applyTabsVisibility(View.GONE)
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Gets the presenter first because every later step uses it. The timer task posts to the main
     * handler because Timer runs it on a background thread, and views must change on the main
     * thread.
     */
    private fun setupCallScreen(screenWidth:Int, screenHeight:Int) {
        controller = ViewModelProviders.of(this).get(ConferenceCallPresenter::class.java)
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // Hides the system UI and the call tabs after 7 seconds
        hideTask = object : TimerTask() {
            override fun run() {
                MainApplication.mainHandler.post {
                    activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                    applyTabsVisibility(View.GONE)

                }
            }
        }
        hideTimer = Timer()
        hideTimer?.schedule(hideTask, 7000)

        // Falls back to the application context when the fragment is detached. initialize takes
        // height before width.
        if (context != null) {
            controller?.initialize(context!!, screenHeight, screenWidth)
        } else {
            controller?.initialize(MainApplication.appContext, screenHeight, screenWidth)
        }


        rootView.callControllerTab.delegate = WeakReference(controller)
        rootView.callInfoTab.delegate = WeakReference(controller)
        // The count is read from the presenter's model. If the model is null, no layout manager is
        // set up here.
        val memberCount = controller?.inCallModel?.members?.size
        controller?.viewRef = WeakReference(this)
        memberCount?.let { setMemberCount(it) }

        rootView.inCallRecyclerView.adapter = controller?.inCallModel

        // Returns false so the RecyclerView still receives and handles the touch. Only up and
        // cancel toggle the UI and restart the countdown.
        rootView.inCallRecyclerView.setOnTouchListener() { _: View?, event: MotionEvent? ->
            when (event?.actionMasked) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    scheduleHideTimer()
                }
                else -> {
                }
            }
            false
        }

        // Hands the presenter to the host only when the host is a CallingFragmentActivity that is
        // not finishing.
        if (activity is CallingFragmentActivity) {
            if (!activity!!.isFinishing) {
                val callAct = activity as CallingFragmentActivity
                callAct.setConferenceCallService(controller)
            }
        }

    }

    /**
     * CALL_NOT_EXIST and NOT_ALLOWED share the same join failure text; an unknown code sets a null
     * message.
     */
    private fun showErrorMessage() {
        val message = when (errorType) {
            ConferenceManager.ErrorScreenType.CALL_EXIST.ordinal -> context?.getString(R.string.call_fail)
            ConferenceManager.ErrorScreenType.CALL_INVALID.ordinal -> context?.getString(R.string.old_version_fail)
            ConferenceManager.ErrorScreenType.CALL_NOT_EXIST.ordinal -> context?.getString(R.string.join_fail)
            ConferenceManager.ErrorScreenType.NOT_ALLOWED.ordinal -> context?.getString(R.string.join_fail)
            else -> null
        }
        rootView.errorLayout?.infoMessage = message
    }

    /**
     * Toggles the UI first. It then cancels any pending task and schedules a fresh one, so only
     * the newest 7-second countdown hides the tabs.
     */
    private fun scheduleHideTimer() {
        startRecordVideo()
        if (hideTimer != null) {
            synchronized(hideTimer!!) {
                if (hideTask != null) {
                    hideTask?.cancel()
                    hideTask = null
                }
                hideTask = object : TimerTask() {
                    override fun run() {
                        MainApplication.mainHandler.post {
                            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                            applyTabsVisibility(View.GONE)
                        }
                    }
                }
                hideTimer = Timer()
                hideTimer?.schedule(hideTask, 7000)
            }
        } else {
            hideTask = object : TimerTask() {
                override fun run() {
                    MainApplication.mainHandler.post {
                        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                        applyTabsVisibility(View.GONE)
                    }
                }
            }
            hideTimer = Timer()
            hideTimer?.schedule(hideTask, 7000)
        }
    }

    /**
     * Only GONE slides the tabs out; any other value slides them in. This moves the tabs and
     * leaves their View visibility unchanged.
     */
    private fun applyTabsVisibility(visibilityState: Int) {
        if (visibilityState == View.GONE) {
            animateTabsOut(rootView.callInfoTabLayout, rootView.callControllerTabLayout)
        } else {
            animateTabsIn(rootView.callInfoTabLayout, rootView.callControllerTabLayout)
        }
    }

    /**
     * Has the same effect as a tap on the grid: it toggles fullscreen and re-arms the hide timer.
     */
    fun finishScreen(): Unit {
        scheduleHideTimer()
    }

    override fun setAudioRoute(enabled: Boolean) {
        applyProximityScreenState(enabled)
    }

    /**
     * Panel type 0 attaches the members panel and cancels the pending hide so the system UI stays
     * visible. Any other value removes the panel and restarts the countdown. The adapter and
     * delegate are set before addView, and notifyDataSetChanged refreshes the list once it is
     * attached.
     */
    override fun setMembersViewVisibility(panelType: Int, hostChanged: Boolean) {
        if (panelType != 0) {
            scheduleHideTimer()
            rootView.membersView?.isHostChanged = hostChanged
            rootView.removeView(rootView.membersView)

        } else {
            hideTask?.cancel()
            activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            rootView.membersView?.isHostChanged = hostChanged
            rootView.membersView?.membersRecycler?.adapter = controller?.membersAdapter
            rootView.membersView?.delegate = WeakReference(controller)
            rootView.addView(rootView.membersView)
            rootView.membersView?.membersRecycler?.adapter?.notifyDataSetChanged()

        }
    }

    override fun showMessage(textResId: Int) {
        showToastRes(textResId)
    }

    override fun hideKeyboard(): Unit {
        hideKeyboard(rootView)
    }

     // One or two members use a single column, three or four use two columns
     override fun setMemberCount(count: Int): RecyclerView.LayoutManager? {
         // Reuses the existing manager by changing its span count; otherwise it creates one with
         // predictive item animations turned off. For example, count 3 with no manager creates a
         // 2-column GridLayoutManager, installs it and returns it. Counts outside 1 to 4 change
         // nothing and return the current manager, which may be null. An existing manager that is
         // not a GridLayoutManager makes the cast throw.
         var lingearLayoutManager: RecyclerView.LayoutManager?
         lingearLayoutManager = rootView.inCallRecyclerView.layoutManager
         when (count) {
            1 -> lingearLayoutManager?.let {
                val manager = it as GridLayoutManager
                manager.setSpanCount(1)
            } ?: run {
                lingearLayoutManager = object : GridLayoutManager((if (context != null) context else MainApplication.appContext), 1) {
                    override fun supportsPredictiveItemAnimations(): Boolean {
                        return false
                    }
                }
                rootView.inCallRecyclerView.layoutManager = lingearLayoutManager
            }
            2 -> lingearLayoutManager?.let {
                val manager = it as GridLayoutManager
                manager.setSpanCount(1)
            } ?: run {
                lingearLayoutManager = object : GridLayoutManager((if (context != null) context else MainApplication.appContext), 1) {
                    override fun supportsPredictiveItemAnimations(): Boolean {
                        return false
                    }
                }
                rootView.inCallRecyclerView.layoutManager = lingearLayoutManager
            }
            3 -> lingearLayoutManager?.let {
                val manager = it as GridLayoutManager
                manager.setSpanCount(2)
            } ?: run {
                lingearLayoutManager = object : GridLayoutManager((if (context != null) context else MainApplication.appContext), 2) {
                    override fun supportsPredictiveItemAnimations(): Boolean {
                        return false
                    }
                }
                rootView.inCallRecyclerView.layoutManager = lingearLayoutManager
            }
            4 -> lingearLayoutManager?.let {
                val manager = it as GridLayoutManager
                manager.setSpanCount(2)
            } ?: run {
                lingearLayoutManager = object : GridLayoutManager((if (context != null) context else MainApplication.appContext), 2) {
                    override fun supportsPredictiveItemAnimations(): Boolean {
                        return false
                    }
                }
                rootView.inCallRecyclerView.layoutManager = lingearLayoutManager
            }
             else -> {}
        }
        return lingearLayoutManager
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let{
            // If the key is absent, getInt returns 0, which is then matched against the
            // ErrorScreenType ordinals.
            errorType = it.getInt("error_type")
        }

    }

    /**
     * Converts the display size from pixels to dp, so 1920 px at density 3 gives a height of 640.
     * The width also gets 1.dpToPx() added.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val display = activity?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = resources.displayMetrics.density
        val height = (outMetrics.heightPixels / density).toInt()
        val width = (outMetrics.widthPixels / density).toInt() + 1.dpToPx()
        group = ZangiEngine.getInstance().transportService.getGroup(ConferenceManager.roomName)

        // context!! throws if the fragment is not attached.
        rootView = ConferenceCallFragmentView(context!!, group?.filedName, width, height, group?.filedUid)
        // NONE, null and -1 build the call screen. Any other code shows only the error message, so
        // the presenter is never created and controller stays null.
        if(errorType != null && errorType != -1) {
            when (errorType) {
                ConferenceManager.ErrorScreenType.NONE.ordinal -> setupCallScreen(width, height)
                else -> showErrorMessage()
            }
        } else {
            setupCallScreen(width, height)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Replaces any earlier listener; passing null turns off hangup forwarding.
     */
    fun setListener(listener : WeakReference<ConferenceHangupListener>?){
        this.listener = listener
    }

    /**
     * Returns the lateinit rootView, so this throws if called before onCreateView.
     */
    override fun getView(): ConferenceCallFragmentView {
        return rootView
    }
}
