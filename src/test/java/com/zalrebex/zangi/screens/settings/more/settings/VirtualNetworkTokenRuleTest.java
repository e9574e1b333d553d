package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The virtual network screen takes a typed network id of 6 to 10 characters only: its join item is
 * enabled for those alone, and the keyboard's Done on another length explains the rule.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualNetworkTokenRuleTest {

    @Test
    public void onlyIdsOfSixToTenCharactersCanBeJoined() {
        // This test signs no account up. The only profile value stored before the screen opens is
        // this one.
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
        // The screen service queues the activity, and the test builds it as a BaseFragmentActivity
        // from that intent.
        BaseCallScreenFragment.getScreenServiceInstance().openScreen(VirtualNetworkFragment.class);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        EditText id = screen.findViewById(R.id.network_edit_text);
        // The done item is looked up in the first toolbar found in the window's views. Throws
        // NullPointerException if there is none.
        MenuItem join = toolbarOf(screen.getWindow().getDecorView()).getMenu().findItem(R.id.done_button);

        // Empty text is refused. For the 6-to-10 rule, 5 and 11 characters are refused while 6 and
        // 10 are accepted, so both ends are checked on each side.
        assertFalse(join.isEnabled());
        id.setText("abcde");
        assertFalse(join.isEnabled());
        id.setText("abcdef");
        assertTrue(join.isEnabled());
        id.setText("abcdefghij");
        assertTrue(join.isEnabled());
        id.setText("abcdefghijk");
        assertFalse(join.isEnabled());

        // The field holds 11 characters here, so Done shows the rule dialog rather than joining.
        id.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog rule = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.description_public_network_id),
                ((TextView) rule.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Searches depth-first; the first toolbar found wins, or null if there is none.
     */
    private static Toolbar toolbarOf(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbarOf(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
