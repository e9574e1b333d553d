package com.zalrebex.zangi.screens.settings;

import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.CompoundButton;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.socios.model.SociosMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat settings changed on their screen (quick chat, auto-save to the gallery, in-app sounds) are
 * stored and shown as changed when the app is started again from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRestartTest {

    /**
     * Each of the three settings is flipped from whatever it was, so the test holds whether the
     * defaults are on or off.
     */
    @Test
    public void changedChatSettingsAreShownAfterARestart() {
        SignedInHome.signUp("settings.restart@example.org");
        SignedInHome.openMoreTab().notifyValue(SociosMenuItem.CHATS);
        Activity settings = startNext();
        boolean quickChat = isOn(settings, R.id.check_box_quick_dialog);
        boolean autoSave = isOn(settings, R.id.check_switch_save_to_gallery);
        boolean sounds = isOn(settings, R.id.check_box_chat_in_app_sounds_chat_settings);
        settings.findViewById(R.id.show_quick_chat_dialog).performClick();
        settings.findViewById(R.id.autosave_to_gallery_layout).performClick();
        settings.findViewById(R.id.chat_in_app_sounds_chat_settings).performClick();
        // The more tab is reopened through the launcher (openMoreTab builds MainActivity again),
        // so the reopened screen must read the values from storage, not from the old views.
        settings.finish();

        SignedInHome.openMoreTab().notifyValue(SociosMenuItem.CHATS);
        Activity again = startNext();
        assertEquals(!quickChat, isOn(again, R.id.check_box_quick_dialog));
        assertEquals(!autoSave, isOn(again, R.id.check_switch_save_to_gallery));
        assertEquals(!sounds, isOn(again, R.id.check_box_chat_in_app_sounds_chat_settings));
    }

    /**
     * Throws ClassCastException if the view with that id is not a CompoundButton, and
     * NullPointerException if the screen has no such view.
     */
    private static boolean isOn(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }
}
