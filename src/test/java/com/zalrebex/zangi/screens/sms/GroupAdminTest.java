package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.sms.groupchat.RoomMembersAdapterItem;
import com.zalrebex.zangi.screens.sms.groupchat.RoomSettingsAdapterItem;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The group's owner opens the group's settings from its info, then the admins row, turns off
 * "all members are admins" and ticks a plain member: the server's answers store the group as not
 * all-admin and the member as its admin.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aTickedMemberBecomesAdmin() {
        SignedInChat app = new SignedInChat("group.admin@example.org");
        Conversation group = app.createGroup("Hikers", "37400000011", "37400000012");
        ShadowZangiWrapper.changeRoom("37400000011", group.getConversationJid(), "JOIN_ROOM", "37400000013");
        // The joiner must be stored before the settings list members.
        assertTrue(SignedInSession.waitFor(() -> role(app, group, "37400000013") != null));
        GroupInfoFragmentView info = app.openGroupInfo(group);
        View screen = info.requireActivity().getWindow().getDecorView();

        View settings = SignedInChat.find(info.getView(), TextView.class, info.getString(R.string.group_info_edit));
        // The label holds no listener; its nearest clickable parent row does.
        while (!settings.hasOnClickListeners()) {
            settings = (View) settings.getParent();
        }
        settings.performClick();
        SignedInChat.idle();
        SignedInChat.find(screen, RoomSettingsAdapterItem.class,
                item -> item.source.getCommand() == GroupCommand.changeRoleAll).performClick();
        SignedInChat.idle();
        // a new group makes everyone admin; with that switched off, the one who joined is a plain member
        SignedInChat.find(screen, SwitchCompat.class).performClick();
        // Also waits for the joiner's row, which the next step taps.
        assertTrue(SignedInSession.waitFor(() -> role(app, group, "37400000013") == MemberRole.MEMBER
                && SignedInChat.find(screen, RoomMembersAdapterItem.class, item -> "37400000013".equals(item.source.getNumber())) != null));
        SignedInChat.find(screen, RoomMembersAdapterItem.class,
                item -> "37400000013".equals(item.source.getNumber())).getCheckBox().performClick();

        assertTrue(SignedInSession.waitFor(() -> role(app, group, "37400000013") == MemberRole.ADMIN));
    }

    /**
     * Role of the stored member whose jid contains the number; null if none does.
     */
    private static MemberRole role(SignedInChat app, Conversation group, String number) {
        for (ChatMember member : app.engine.getTransportService().getConversationByName(group.getConversationJid())
                .getZangiGroup().getActualMembers()) {
            // Matched with contains, since the stored jid may hold more than the number.
            if (member.getMemberJid().contains(number)) {
                return member.getMemberType();
            }
        }
        return null;
    }
}
