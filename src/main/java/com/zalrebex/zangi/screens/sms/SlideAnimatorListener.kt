/*
 * Animator update listener that shifts the conversation screen sideways by half the slide distance
 * times the animated value and fades it as that value grows.
 */
package com.zalrebex.zangi.screens.sms

import android.animation.ValueAnimator
import android.widget.RelativeLayout

internal class SlideAnimatorListener(
    private val slideDistance: Int,
    private val fragment: ConversationFragment
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val slideOffset = animator.animatedValue as Float
        val root: RelativeLayout? = fragment.conversationScreen2
        // slideDistance / 2 uses integer division, so 301 gives 150; at a value of 0.5 the shift
        // is 75.
        root?.translationX = (slideDistance / 2 * slideOffset)

        // Alpha falls twice as fast: a value of 0.25 gives 0.5, and 0.5 gives 0.
        val alpha = 1f - slideOffset.let { it * 2 }
        root?.alpha = alpha
    }
}
