package com.zalrebex.zangi.screens.settings.more.settings;

import static com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkLinkTest.latestDialog;
import static com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkLinkTest.openLink;
import static com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkLinkTest.signUpAndConnect;
import static com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkLinkTest.text;
import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A signed-in user opens a service link: JoinedServicesFragment offers the service the server holds,
 * joins it and lists it; its detail screen shows it and leaves it, after which the list is empty;
 * a link with an unknown token shows the app's error.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLinkTest {

    @Test
    public void aServiceLinkJoinsTheServiceWhichCanBeLeft() {
        signUpAndConnect("service.member@example.org");
        ServerStandIn.addService("taxi77", "svc-taxi", "City taxi");
        ShadowChoreographer.setPaused(true);

        FragmentActivity list = openLink("https://messenger.example/services/taxi77");
        AlertDialog confirm = latestDialog();
        assertTrue(text(confirm).contains("City taxi"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView joined = ((ServiceFragmentView) screenOf(list).getView()).getJoinedServiceRecyclerView();
        // Joining goes through the server, so the test waits until the list is shown with exactly
        // one row.
        assertTrue(waitFor(() -> joined.getVisibility() == View.VISIBLE && joined.getChildCount() == 1));
        assertEquals("City taxi", String.valueOf(((ServiceAdapterItemView) joined.getChildAt(0)).getServiceName().getText()));

        // Earlier dialogs are forgotten, so latestDialog below can only return one opened after
        // this point.
        ShadowDialog.reset();
        joined.getChildAt(0).performClick();
        // The click queues the detail screen. The test builds it by hand from that intent and then
        // runs the looper.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity detail = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("City taxi", String.valueOf(detail.getSupportActionBar().getTitle()));
        ((ServiceItemView) screenOf(detail).getView()).getLeaveService().performClick();
        AlertDialog leave = latestDialog();
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming replaces the leave prompt with a new dialog. Waiting for that keeps the next
        // assertion from reading the prompt itself.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != leave));
        assertEquals(String.format(detail.getString(R.string.diconnect_service_dialog_descc), "City taxi"), text(latestDialog()));

        // An unknown token must show the join error. The same list screen then shows what the
        // server now holds, which is no service.
        FragmentActivity again = openLink("https://messenger.example/services/nosuch55");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.join_error_dialog_desc), text(latestDialog()));
        // the list fetched from the server no longer holds the service
        ServiceFragmentView listed = (ServiceFragmentView) screenOf(again).getView();
        // The empty placeholder appears once the fetched list arrives, and the list view is hidden
        // then.
        assertTrue(waitFor(() -> listed.getNotJoinedService().getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, listed.getJoinedServiceRecyclerView().getVisibility());
    }

    private static Fragment screenOf(FragmentActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }
}
