/*
 * Lottie view that shows a looping typing indicator while typing requests are pending in a
 * RequestTimeoutManager whose timeoutSeconds is set to 4. typingEvent with START queues the
 * TypingObject and shows the animation, while STOP clears every request and hides it. Each expired
 * request calls onFinish, which hides the view only once none remain and tells the weakly held
 * delegate either to stop animating or that the count changed. The name helpers label the
 * indicator from the first pending request.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.OnFinishListener
import com.zalrebex.zangi.core.utils.RequestTimeoutManager
import com.zalrebex.zangi.core.utils.Timestamped
import java.lang.ref.WeakReference

class TypingAnimation(context: Context?) : LottieAnimationView(context), OnFinishListener {

    val TAG = TypingAnimation::class.java.canonicalName
    val TYPING_PAUSE_SCHEDULER = 4L

    enum class TypingState {
        START, STOP
    }

    var state = TypingState.STOP
    /**
     * This view is the timer's finish listener, so each expired request comes back through
     * onFinish.
     */
    private val timer = RequestTimeoutManager(this)
    /**
     * Held weakly, so a cleared reference makes every delegate callback a no-op.
     */
    var delegate: WeakReference<TypingDelegate>? = null


    init {
        timer.timeoutSeconds = TYPING_PAUSE_SCHEDULER
    }

    override fun onFinish(obj: Timestamped) {
        // Posted to the main handler so the visibility and animation changes in stop() run on the
        // UI thread.
        MainApplication.getMainHandler().post {
            stop()
            // Zero pending means the last request expired, so typing ended; otherwise other typers
            // remain.
            if (timer.pendingCount == 0) {
                if (delegate != null) {
                    val typingDelegate = delegate!!.get()
                    typingDelegate?.stopAnimatingTyping()
                }
            } else {
                if (delegate != null) {
                    val typingDelegate = delegate!!.get()
                    typingDelegate?.typingCountChanged()
                }
            }
        }
    }

    fun start() {
        // Repeated START events while already visible do not restart the animation.
        if (this.visibility != View.VISIBLE) {
            state = TypingState.START
            visibility = View.VISIBLE
            playAnimation()
            loop(true)
        }
    }

    fun stop() {
        // No-op while any request is pending, so one expired request among several leaves the
        // indicator showing.
        if (timer.pendingCount == 0) {
            state = TypingState.STOP
            visibility = View.GONE
            cancelAnimation()
            loop(false)
        }
    }

    fun typingEvent(isTyping: TypingState, typingObject: TypingObject?) {
        if (isTyping == TypingState.START) {
            // START requires a non-null typingObject; the non-null assertion throws otherwise.
            timer.addRequest(typingObject!!)
            start()
            if (delegate != null) {
                val typingDelegate = delegate!!.get()
                typingDelegate?.startAnimatingTyping()
            }

        } else {
            // Clearing first makes pendingCount zero, so the following stop() always hides the
            // view.
            timer.clearRequests()
            stop()
        }
    }

    /**
     * Returns the matching member's nickname, or "" when no member number equals from or the
     * nickname is null.
     */
    private fun getMemberName(conversation: Conversation, from: String?): String {
        var res: String = ""
        for (i in 0 until conversation.membersCount) {
            if (conversation.getMembers()[i].number == from) {
                return conversation.getMembers()[i].memberNikeName ?: ""
            }
        }
        return res
    }

    /**
     * Yields the first pending request's display name, or "" when nothing is pending or no name is
     * found.
     */
    fun getTypingUsers(): String {
        var userList: String = ""

        // only the first typing user is shown
        for (u in timer.getRequests()) {

            u as TypingObject
            userList += if (userList == "")
                ContactNumber.getNumberName(u.from, u.email) ?: ""
            else ", " + ContactNumber.getNumberName(u.from, u.email)
            break
        }

        return userList
    }

    fun getTypingForGroupUsers(conversation: Conversation?): String {

        var userList: String = ""


        // only the first typing user is shown
        for (u in timer.getRequests()) {
            u as TypingObject
            // With a known member list, the member nickname is passed to getNumberName in place of
            // the request's email.
            val userEmail: String? = if (conversation == null || conversation.getMembers().isEmpty()) u.email else getMemberName(conversation, u.from)

            userList += if (userList == "")
                ContactNumber.getNumberName(u.from, userEmail) ?: ""
            else ", " + ContactNumber.getNumberName(u.from, userEmail)
            break
        }
        return userList
    }

    interface TypingDelegate {

        fun typingCountChanged()

        fun startAnimatingTyping()

        fun stopAnimatingTyping()
    }
}
