/*
 * Captures a HomeActivity and one registration event; when run, it hands that event to
 * actionRegisterEvent on that activity.
 */
package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.core.events.RegistrationEventArgs;

class RegistrationEventRunnable implements Runnable {

    final HomeActivity activity;
    final RegistrationEventArgs args;

    RegistrationEventRunnable(HomeActivity activity, RegistrationEventArgs registrationEventArgs) {
        this.activity = activity;
        this.args = registrationEventArgs;
    }

    @Override
    public void run() {
        activity.actionRegisterEvent(args);
    }
}
