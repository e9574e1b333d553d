/*
 * Answers the conversation visibility callback by doing nothing; the HomeActivity argument is not
 * stored.
 */
package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.screens.sms.ConversationFragment;

class CheckBoxListener implements ConversationFragment.VisibilityListener2 {

    CheckBoxListener(HomeActivity homeActivity) {
    }

    @Override
    public void onResult(boolean checked) {

    }
}
