package com.zalrebex.zangi.extended.circularprogressbar;

/**
 * Told how a CircularProgressBar's move to a new progress goes; each step does nothing unless
 * overridden.
 */
public abstract class ProgressAnimationListener {

    /**
     * startProgress is where the move begins, not its target.
     */
    public void onAnimationStart(float startProgress) {
    }

    public void onAnimationProgress(float progress) {
    }

    public void onAnimationEnd(float progress) {
    }
}
