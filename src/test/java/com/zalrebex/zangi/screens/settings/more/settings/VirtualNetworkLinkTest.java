package com.zalrebex.zangi.screens.settings.more.settings;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A signed-in user opens a virtual network link: MainActivity hands it to HomeActivity, which opens
 * VirtualNetworkFragment; the user confirms the network the server holds, sees it joined, leaves it,
 * joins it again by its token typed in, and a link with an unknown token shows the app's error.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualNetworkLinkTest {

    @Test
    public void aNetworkLinkJoinsTheNetworkWhichCanBeLeft() {
        // The engine must be connected before a link is opened.
        signUpAndConnect("network.member@example.org");
        ServerStandIn.addNetwork("office42", "Office net", "office");
        // Frames of the screens built from here are paused.
        ShadowChoreographer.setPaused(true);

        // openLink returns the last activity in the chain that MainActivity starts.
        FragmentActivity screen = openLink("https://messenger.example/networks/office42");
        AlertDialog confirm = latestDialog();
        assertTrue(text(confirm).contains("Office net"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View joined = screen.findViewById(R.id.virtual_network_joined_layout);
        // Joining answers after a round trip to the server, so this waits for the joined layout.
        assertTrue(waitFor(() -> joined.getVisibility() == View.VISIBLE));
        assertEquals("Office net", ((TextView) screen.findViewById(R.id.virtual_network_title)).getText().toString());

        // a second visit lists the joined network
        FragmentActivity again = openLink("https://messenger.example/networks/office42");
        // Checked with no wait, so the joined state must already show when openLink returns.
        assertEquals(View.VISIBLE, again.findViewById(R.id.virtual_network_joined_layout).getVisibility());

        again.findViewById(R.id.leave_virtual_network_layout).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View networkId = again.findViewById(R.id.network_edit_text);
        // Leaving brings the token field back in place of the joined layout.
        assertTrue(waitFor(() -> networkId.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, again.findViewById(R.id.virtual_network_joined_layout).getVisibility());

        // the token typed in and joined from the screen's menu
        ((EditText) networkId).setText("office42");
        // The screen's done item joins by the token typed in.
        shadowOf(again).clickMenuItem(R.id.done_button);
        assertTrue(waitFor(() -> again.findViewById(R.id.virtual_network_joined_layout).getVisibility() == View.VISIBLE));

        openLink("https://messenger.example/networks/nosuch99");
        // An unknown token shows the app's error string as the dialog's whole message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.virtual_network_error), text(latestDialog()));
    }

    static FragmentActivity openLink(String link) {
        // Clears earlier dialogs so that latestDialog cannot return one from an earlier screen.
        ShadowDialog.reset();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup runs the launcher through resume. It hands the link on by starting the next
        // activity.
        Robolectric.buildActivity(MainActivity.class, view).setup();
        Activity activity = null;
        // Builds each started activity in turn until none is queued. The 500 ms idle lets each one
        // post and run its delayed work, which may start the next one.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Fails when the launcher started nothing.
        assertNotNull(activity);
        return (FragmentActivity) activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent names its target class through its component. A class that cannot be
            // loaded fails the test.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static AlertDialog latestDialog() {
        // a progress dialog (a framework AlertDialog) may come first, while the request runs
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Signs an account up, starts the engine until it is connected; returns the username. */
    static String signUpAndConnect(String email) {
        // Signs up through SignedInSession and keeps its username for the return value.
        String user = SignedInSession.signUp(email).getUsername();
        NotificationHelper engine = Engine.getInstance();
        // Both engine starts are needed, in this order, before presence can connect.
        engine.startEngine();
        engine.startEngine2();
        // Presence connects over the network, so this polls until it reports connected.
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        return user;
    }
}
