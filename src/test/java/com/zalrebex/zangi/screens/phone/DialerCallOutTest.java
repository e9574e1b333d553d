package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.ListView;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A signed-in user types a number that is not on the app into the dialer and picks "call out":
 * the engine places a paid call to that number, which a new account without credit can't pay for.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerCallOutTest {

    @Test
    public void aTypedNumberIsCalledOutThroughTheEngine() {
        SignedInHome.signUp("dialer@example.org");
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowChoreographer.setPaused(true);

        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        SignedInHome.idle();
        int[] keys = {R.id.button3, R.id.button7, R.id.button4, R.id.button9, R.id.button1, R.id.button5,
                R.id.button5, R.id.button5, R.id.button1, R.id.button2, R.id.button3};
        for (int key : keys) {
            dialer.findViewById(key).performClick();
        }
        dialer.findViewById(R.id.dialler_button).performClick();
        SignedInHome.idle();
        CallTypeBottomSheet sheet = (CallTypeBottomSheet) dialer.getSupportFragmentManager().findFragmentByTag("asd");
        ListView types = SignedInHome.find(sheet.getDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(R.string.call_out, ((BottomSheetAdapter.SheetItem) types.getItemAtPosition(3)).getTitleRes());
        types.performItemClick(null, 3, 3);
        SignedInHome.idle();

        assertEquals("+37491555123", AvSession.getCurrentSession().getRemoteNumber());
        CallingFragmentActivity screen = (CallingFragmentActivity) SignedInHome.startNext();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof OutgoingCallScreen);
        // a new account has no credit: the engine refuses the paid call and the screen offers credit
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.not_balnce_in_call), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, AvSession.getSessionCount());
    }
}
