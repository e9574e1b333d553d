/*
 * Holds one process-wide flag that the drag listener and transition animator use to block
 * overlapping animations.
 */
package com.zalrebex.zangi.mediabrowser

object AnimationState {

    private var animating = false

    @JvmStatic
    fun isAnimating(): Boolean {
        return animating
    }

    @JvmStatic
    fun setAnimating(animating: Boolean) {
        this.animating = animating
    }

}
