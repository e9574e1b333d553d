package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.socios.screens.ContactsTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The group's owner taps "Add members" in group info, ticks a contact in the picker and confirms:
 * the contact joins the group's members and the join the app writes is stored in the group's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberAddTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPickedContactJoinsTheGroup() {
        SignedInChat app = new SignedInChat("group.add@example.org");
        // Armen's number is neither member's, so the add picker can offer him.
        ContactsTabTest.storeFriend("Armen", "37491000002");
        ContactCache.INSTANCE.reload();
        Conversation group = app.createGroup("Hikers", "37400000011", "37400000012");
        GroupInfoFragmentView info = app.openGroupInfo(group);

        View add = SignedInChat.find(info.getView(), TextView.class, info.getString(R.string.add_members_text));
        // The label has no click handler of its own; the walk climbs to the first ancestor that
        // has one.
        while (!add.hasOnClickListeners()) {
            add = (View) add.getParent();
        }
        add.performClick();
        // Robolectric only records the started intent, so the picker is built and set up from it
        // by hand.
        GroupAddMemberActivity picker = Robolectric.buildActivity(GroupAddMemberActivity.class,
                shadowOf(info.requireActivity()).getNextStartedActivity()).setup().get();
        View screen = picker.getWindow().getDecorView();
        // The picker's rows may not be laid out yet; polled until Armen's row shows.
        assertTrue(SignedInSession.waitFor(() -> contact(screen, "Armen") != null));
        contact(screen, "Armen").performClick();
        SignedInChat.find(screen, Button.class, picker.getString(R.string.add_members_text)).performClick();
        SignedInChat.idle();

        assertTrue(picker.isFinishing());
        boolean joined = false;
        for (ChatMember member : app.engine.getTransportService().getConversationByName(group.getConversationJid())
                .getZangiGroup().getActualMembers()) {
            // Matches on the number appearing within the member's jid.
            joined |= member.getMemberJid().contains("37491000002");
        }
        assertTrue(joined);
        boolean announced = false;
        // Only the messages this call returns are searched, so the join must be among them.
        for (ZangiMessage message : app.engine.getTransportService().getMessages(group.getConversationJid(), 10, 0)) {
            // The join message's info starts with the new member's number.
            announced |= message.getMessageType() == MessageType.join && message.getMsgInfo().startsWith("37491000002");
        }
        assertTrue(announced);
    }

    /** The picker's row of the contact with this name. */
    static ContactTabAdapterItem contact(View screen, String name) {
        // The row's label is trimmed, so padding around the name does not stop a match. Gives null
        // while no row matches, which the waits rely on.
        return SignedInChat.find(screen, ContactTabAdapterItem.class, row -> name.equals(String.valueOf(row.textView.getText()).trim()));
    }
}
