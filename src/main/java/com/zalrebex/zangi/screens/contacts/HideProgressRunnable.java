/*
 * Runnable that hides the owner ContactsTabFragment's progressLayout by setting it GONE; it
 * touches a view, so it must run on the main thread.
 */
package com.zalrebex.zangi.screens.contacts;

import android.view.View;

class HideProgressRunnable implements Runnable {
    final ContactsTabFragment owner;

    HideProgressRunnable(ContactsTabFragment owner) {this.owner = owner;}

    @Override
    public void run() {
        this.owner.progressLayout.setVisibility(View.GONE);
    }
}
