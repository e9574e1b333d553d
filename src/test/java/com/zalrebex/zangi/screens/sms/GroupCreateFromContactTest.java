package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.socios.screens.ContactsTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Create group" on a contact's info opens the contact picker with that contact ticked; the user
 * ticks another, names the group and confirms: a group of the two under that name, the user its
 * owner, is stored and the chats tab lists it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateFromContactTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aGroupOfTwoPickedContactsIsStoredAndListedUnderItsName() {
        SignedInChat app = new SignedInChat("group.pick@example.org");
        Conversation group = create(app, "Hikers");

        assertEquals(3, group.getZangiGroup().getActualMembers().size());
        assertEquals("Hikers", group.getZangiGroup().getFiledName());
        String uid = group.getConversationJid();
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(app.home.getWindow().getDecorView(), uid) != null));
        assertTrue(SignedInChat.showsText(SignedInChat.listItem(app.home.getWindow().getDecorView(), uid), "Hikers"));
    }

    @Test
    public void aLongPressOnAFavoriteOnTheAppSendsNoInvitation() {
        SignedInChat app = new SignedInChat("group.favorite@example.org");
        ContactsTabTest.storeFriend("Armen", "37491000002");
        ContactsTabTest.storeFriend("Lusine", "37491000003");
        ContactCache.INSTANCE.reload();
        // Lusine's number is on the app, and the user made her a favorite
        ZangiContact lusine = ContactCache.INSTANCE.findContactById(37491000003L);
        lusine.getNumbers().get(0).setInternal(true);
        ContactCache.INSTANCE.setFavorite(lusine, true);
        View screen = openPicker(app).getWindow().getDecorView();
        assertTrue(SignedInSession.waitFor(() -> favorite(screen) != null));
        favorite(screen).performLongClick();
        SignedInChat.idle();

        // no invitation by SMS is offered to her
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_CHOOSER, next.getAction());
        }
    }

    private static ContactTabAdapterItem favorite(View screen) {
        return SignedInChat.find(screen, ContactTabAdapterItem.class, row -> row.getViewType() == 1);
    }

    /**
     * A group made as a user makes one: "Create group" on Armen's info, Lusine ticked too in the
     * picker, the name typed in its group name field, confirm; its conversation once the server
     * confirmed the creation.
     */
    static Conversation create(SignedInChat app, String name) {
        ContactsTabTest.storeFriend("Armen", "37491000002");
        ContactsTabTest.storeFriend("Lusine", "37491000003");
        ContactCache.INSTANCE.reload();
        Activity picker = openPicker(app);
        tick(picker, "Lusine");
        nameGroup(picker, name).performClick();
        SignedInChat.idle();

        assertTrue(picker.isFinishing());
        Conversation group = null;
        for (Conversation conversation : app.engine.getTransportService().getAllConversations()) {
            if (conversation.isGroup()) {
                group = conversation;
            }
        }
        assertNotNull(group);
        String uid = group.getConversationJid();
        // the server's confirmation clears the pending creation
        assertTrue(SignedInSession.waitFor(() -> !app.engine.getTransportService().getConversationByName(uid)
                .getZangiGroup().isStateExist(ZangiGroup.GroupState.GROUP_CREATED)));
        return app.engine.getTransportService().getConversationByName(uid);
    }

    /** "Create group" on Armen's info, as the contact lists hand a contact to its info screen; gives the picker. */
    static Activity openPicker(SignedInChat app) {
        ContactsManager.INSTANCE.setCurrentContact(ContactCache.INSTANCE.findContactById(37491000002L));
        AbstractZangiActivity.startContactInfoACtivity(app.home, false);
        Activity info = SignedInHome.startNext();
        View create = SignedInChat.find(info.getWindow().getDecorView(), TextView.class, info.getString(R.string.create_group));
        while (!create.hasOnClickListeners()) {
            create = (View) create.getParent();
        }
        create.performClick();
        return SignedInHome.startNext();
    }

    /** Ticks the contact of this name in the group picker, found through the picker's search field. */
    static void tick(Activity picker, String name) {
        View screen = picker.getWindow().getDecorView();
        SignedInChat.find(screen, EditText.class).setText(name);
        // the row is tapped once the list it shows in is laid out, as on screen
        assertTrue(SignedInSession.waitFor(() -> {
            ContactTabAdapterItem row = GroupMemberAddTest.contact(screen, name);
            return row != null && ((RecyclerView) row.getParent()).getChildAdapterPosition(row) != RecyclerView.NO_POSITION;
        }));
        GroupMemberAddTest.contact(screen, name).performClick();
        // the list takes no second tap within 100 ms
        SignedInChat.idle();
    }

    /** Types the name in the group picker's group name field; gives the picker's "Create group" button. */
    static Button nameGroup(Activity picker, String name) {
        View screen = picker.getWindow().getDecorView();
        String hint = picker.getString(R.string.room_settings_name_title);
        SignedInChat.find(screen, EditText.class, field -> hint.equals(String.valueOf(field.getHint()))).setText(name);
        return SignedInChat.find(screen, Button.class, picker.getString(R.string.create_group));
    }
}
