package com.zalrebex.zangi.screens.groupcall;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.RecentCallsManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.recent.RecentTabs;
import com.zalrebex.zangi.screens.sms.SignedInChat;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * A group of the user and two members calls again from the calls tab: the group call screen opens,
 * the members join and leave as the engine reports, mute and mute-all reach the engine, and
 * ending the call closes the screen and records it in recents. The group's info screen calls it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class GroupCallTest {

    @Test
    public void aGroupCallFollowsItsMembers() {
        String ani = SignedInSession.signUp("ani.group@example.org").getUsername();
        String aram = SignedInSession.signUp("aram.group@example.org").getUsername();
        SignedInChat me = new SignedInChat("me.group@example.org");
        Application app = RuntimeEnvironment.getApplication();
        // Grants the permissions a call uses before any call screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // ShadowMediaPlayer needs media info for every data source. This gives each source an
        // empty one, so the sounds a call plays can load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // the group and its earlier call, as the group screens and the call screen store them
        Conversation chat = me.createGroup("Ani, Aram", ani, aram);
        ZangiGroup group = chat.getZangiGroup();
        RecentCall earlier = new RecentCall();
        // The note holds the group's uid and the extra holds the call id, as the call screen
        // stores a group call.
        earlier.setNote(group.getFiledUid());
        earlier.setGroup(group);
        earlier.setType(CallType.GROUP_OUTGOING);
        earlier.setStartTime(System.currentTimeMillis() - 120_000L);
        earlier.setEndTime(System.currentTimeMillis() - 60_000L);
        earlier.setExtra("group-earlier");
        assertTrue(RecentCallsManager.getInstance().updateRecent(earlier, true, null));

        // a tap on it calls the group again: the group call screen opens
        shadowOf(app).clearNextStartedActivities();
        // Row 0 is the only call in recents: the earlier group call.
        RecentTabs.list(RecentTabs.openCallsTab(me.home)).getChildAt(0).performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        CallingFragmentActivity screen = Robolectric.buildActivity(CallingFragmentActivity.class, opened).setup().get();
        // The presenter exists only once the screen has set it up, so poll for it.
        assertTrue(waitFor(() -> screen.getConferenceCallService() != null));
        ConferenceCallFragment conference = (ConferenceCallFragment) screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        AvSession session = AvSession.getCurrentSession();
        assertTrue(waitFor(() -> session.getState() == CallSession.CallState.IN_CALL));
        ConferenceCallPresenter presenter = screen.getConferenceCallService();
        // Before any member joins, Ani shows as calling.
        assertEquals(ChatMember.CallState.CALLING, state(presenter, ani));

        // the members join, one leaves
        assertTrue(ShadowZangiWrapper.conferenceMember(ani, true));
        assertTrue(ShadowZangiWrapper.conferenceMember(aram, true));
        assertTrue(waitFor(() -> state(presenter, ani) == ChatMember.CallState.IN_CALL
                && state(presenter, aram) == ChatMember.CallState.IN_CALL));
        assertTrue(ShadowZangiWrapper.conferenceMember(aram, false));
        // A member who left drops out of the shown list, so the state is null.
        assertTrue(waitFor(() -> state(presenter, aram) == null));

        // the user mutes, then mutes all from the members list
        ViewGroup controls = conference.getView().callControllerTab;
        // Child 1 mutes the user. Child 0 opens the members list, where the mute-all text is
        // found.
        controls.getChildAt(1).performClick();
        controls.getChildAt(0).performClick();
        SignedInChat.find(conference.getView(), TextView.class, screen.getString(R.string.mute_all)).performClick();
        // The session id is the call id the engine's mute values and the recents entry are keyed
        // by.
        String callId = session.getSessionId();
        String myId = ShadowZangiWrapper.user();
        // Polls until both the user's and Ani's mute value for this call read "1".
        assertTrue(waitFor(() -> "1".equals(ShadowZangiWrapper.conferenceMute(callId, myId))
                && "1".equals(ShadowZangiWrapper.conferenceMute(callId, ani))));

        // the user, who started the call, ends it for all: the screen closes, the call is in recents
        controls.getChildAt(3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(screen::isFinishing));
        // No session remains, so the next call starts a fresh one.
        assertTrue(waitFor(() -> AvSession.getSessionCount() == 0));
        List<RecentCall> recents = RecentCallsManager.getInstance().getRecentCalls();
        // The ended call is in recents under its session id, as a group outgoing call.
        assertTrue(recents.stream().anyMatch(call -> callId.equals(call.getExtra())
                && call.getType() == CallType.GROUP_OUTGOING));

        // the group's info screen calls the group too
        GroupInfoFragmentView info = me.openGroupInfo(chat);
        // Cleared so that the next started activity is the call screen opened from the info
        // screen.
        shadowOf(app).clearNextStartedActivities();
        SignedInChat.find(info.getView(), Button.class, app.getString(R.string.free_call)).performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Robolectric.buildActivity(CallingFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // A new session, with a different id from the ended call, reaches the in-call state.
        assertTrue(waitFor(() -> AvSession.getCurrentSession() != null && !callId.equals(AvSession.getCurrentSession().getSessionId())
                && AvSession.getCurrentSession().getState() == CallSession.CallState.IN_CALL));
    }

    /** The member's state as the group call screen shows it, or null when it shows no such member. */
    private static ChatMember.CallState state(ConferenceCallPresenter presenter, String jid) {
        List<ChatMember> shown = presenter.getInCallModel().getMembers();
        if (shown == null) {
            return null;
        }
        for (ChatMember member : shown) {
            if (jid.equals(member.getMemberJid())) {
                return member.getCallState();
            }
        }
        return null;
    }
}
