package com.zalrebex.zangi.screens.settings;

import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zalrebex.sociosnetwork.R;

import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangi.screens.settings.more.settings.NotificationSettingsScreen;
import com.zalrebex.zangi.socios.fragments.ChangePasswordFragment;
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment;
import com.zalrebex.zangi.socios.fragments.SCPrivacyAndSecureFragment;
import com.zalrebex.zangi.socios.fragments.SociosMoreTabFragment;
import com.zalrebex.zangi.socios.model.SociosMenuItem;
import com.zalrebex.zangi.socios.screens.SCPrivacyAndSecureScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a signed-in user reaches from the home's more tab: my account, and each settings entry opens its screen the way
 * the tab's menu does, and a privacy setting changed on its screen is stored and shown when the
 * screen opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void eachSettingsScreenOpensAndAChangedSettingIsShownAgain() throws Exception {
        SignedInHome.signUp("settings.screens@example.org");
        SociosMoreTabFragment moreTab = SignedInHome.openMoreTab();

        // my account: the profile is fetched from the server first
        moreTab.getView().findViewById(R.id.my_accaunt).performClick();
        // The profile screen starts only after the server answers. The loop polls up to 100 times,
        // 20 ms apart (about 2 s of wall time), running the main looper each turn, and ends early
        // once an activity is queued. It peeks, so startNext below still gets the intent.
        Intent account = null;
        for (int i = 0; i < 100 && account == null; i++) {
            Thread.sleep(20);
            idle();
            account = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        }
        assertTrue(shownIn(startNext()) instanceof ContactProfileFragment);

        // notifyValue stands in for a tap on the tab's menu entry. Each one queues one activity,
        // which the startNext on the next line takes.
        moreTab.notifyValue(SociosMenuItem.CHATS);
        assertTrue(shownIn(startNext()) instanceof ChatSettingsFragment);
        moreTab.notifyValue(SociosMenuItem.NOTIFICATIONS);
        assertTrue(shownIn(startNext()) instanceof NotificationSettingsScreen);
        moreTab.notifyValue(SociosMenuItem.LANGUAGE);
        assertTrue(shownIn(startNext()) instanceof ChooseLanguageFragment);
        moreTab.notifyValue(SociosMenuItem.DATA_STORAGE);
        // Data storage is its own activity rather than a fragment shown in main_layout_general.
        assertTrue(startNext() instanceof DataStorageActivity);
        moreTab.notifyValue(SociosMenuItem.PRIVACY_AND_SECURITY);
        Fragment privacy = shownIn(startNext());
        assertTrue(privacy instanceof SCPrivacyAndSecureFragment);
        SCPrivacyAndSecureScreen screen = find(privacy.getView(), SCPrivacyAndSecureScreen.class);
        screen.changePasswordItem.performClick();
        assertTrue(shownIn(startNext()) instanceof ChangePasswordFragment);

        // Only seen status is flipped. When-I'm-typing is left alone, so a change to one switch
        // must not alter the other stored value.
        boolean seen = screen.seenStatusItem.switcherView.isChecked();
        boolean typing = screen.whenImTypingItem.switcherView.isChecked();
        screen.seenStatusItem.performClick();
        // The screen is opened anew through the menu, so the switches are read from what was
        // stored.
        moreTab.notifyValue(SociosMenuItem.PRIVACY_AND_SECURITY);
        SCPrivacyAndSecureScreen again = find(shownIn(startNext()).getView(), SCPrivacyAndSecureScreen.class);
        assertEquals(!seen, again.seenStatusItem.switcherView.isChecked());
        assertEquals(typing, again.whenImTypingItem.switcherView.isChecked());
    }
}
