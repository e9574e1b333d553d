/*
 * Declares an activity that adds nothing to what AppModeNotifierActivity already does.
 */
package com.zalrebex.zangi.screens.stikers;

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

public class ShareGetFreeStickerPakActivity extends AppModeNotifierActivity {
}
