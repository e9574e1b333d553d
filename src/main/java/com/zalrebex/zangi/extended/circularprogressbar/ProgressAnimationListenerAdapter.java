package com.zalrebex.zangi.extended.circularprogressbar;

/**
 * A ProgressAnimationListener whose end step is onProgressAnimationEnd.
 */
public class ProgressAnimationListenerAdapter extends ProgressAnimationListener {

    @Override
    public void onAnimationEnd(float progress) {
        // Every end report goes to onProgressAnimationEnd; override that instead.
        onProgressAnimationEnd(progress);
    }

    public void onProgressAnimationEnd(float progress) {
    }
}
