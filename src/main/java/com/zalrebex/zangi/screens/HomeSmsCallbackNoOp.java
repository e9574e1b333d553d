/*
 * Answers the conversation visibility callback with no action; the HomeActivity passed to the
 * constructor is discarded.
 */
package com.zalrebex.zangi.screens;

import com.zalrebex.zangi.screens.sms.ConversationFragment;

class HomeSmsCallbackNoOp implements ConversationFragment.VisibilityListener2 {

    HomeSmsCallbackNoOp(HomeActivity homeActivity) {
    }

    @Override
    public void onResult(boolean checked) {

    }


}
