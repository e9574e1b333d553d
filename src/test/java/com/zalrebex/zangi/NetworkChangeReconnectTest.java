package com.zalrebex.zangi;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.SignedInChat;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

/**
 * The device moves from the mobile network to Wi-Fi: the app reconnects the engine, which is connected again,
 * and replays a group's pending creation, with a one-to-one chat stored, without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReconnectTest {

    @After
    public void signOut() {
        // Clears the stored session that SignedInChat left, so the next test starts signed out.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aNetworkChangeBroadcastReconnectsTheEngine() {
        new SignedInChat("network.change@example.org");
        NotificationHelper engine = Engine.getInstance();
        // a group whose creation the server has not confirmed, as one made offline is stored, then
        // a one-to-one chat (listed before it, as the newer)
        ZangiGroup group = new ZangiGroup();
        // No members: only the group's stored pending state matters here.
        group.createGroupChat(Collections.emptyList(), "Friends", "");
        Conversation pending = engine.getTransportService().getOrCreateGroupConversation(group.getFiledUid());
        // Takes the id from the stored conversation, so the update below matches that
        // conversation's group.
        group.setFiledId(pending.getZangiGroup().getFiledId());
        // GROUP_CREATED marks the creation as not yet confirmed; the last wait expects the
        // reconnect to clear it.
        group.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
        pending.setZangiGroup(group);
        engine.getTransportService().updateConversation(pending);
        // Delivered after the group, so the one-to-one chat is the newer and listed first, which
        // the reconnect's group check must step past.
        assertNotNull(ShadowZangiWrapper.deliver("37400000005", "hi"));
        assertTrue(waitFor(() -> engine.getTransportService().hasConversation("37400000005")));
        AtomicInteger crashes = new AtomicInteger();
        // Counts crash notifications through the whole reconnect; any single one fails the test at
        // the end.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CRASH, o -> {
            crashes.incrementAndGet();
            return Unit.INSTANCE;
        });
        // Read before the broadcast, so a higher count afterwards proves the engine was started
        // again.
        int starts = ShadowZangiWrapper.starts();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi is made the active network before the broadcast, so the app finds it when the
        // change arrives.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Both conditions are required: a new start alone is not enough, the connection must also
        // be back.
        assertTrue(waitFor(() -> ShadowZangiWrapper.starts() > starts && engine.getPresenceService().isConnected()));
        // the reconnect's group check passes the one-to-one chat and sends the group's creation
        assertTrue(waitFor(() -> !engine.getTransportService().getConversationByName(pending.getConversationJid())
                .getZangiGroup().isStateExist(ZangiGroup.GroupState.GROUP_CREATED)));
        assertEquals(0, crashes.get());
    }
}
