/*
 * Two no-argument callbacks, one for moving forward and one for moving back.
 */
package com.zalrebex.zangi.callbacks;

public interface PagerNavigationListener {
    void onNext();

    void onPrevious();
}
