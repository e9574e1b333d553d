/*
 * Declares an empty FragmentActivity subclass that adds no behavior.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import androidx.fragment.app.FragmentActivity;

public class SendInviteShareFacebook extends FragmentActivity {
}
