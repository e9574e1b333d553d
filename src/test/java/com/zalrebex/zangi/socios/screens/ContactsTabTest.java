package com.zalrebex.zangi.socios.screens;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.adapter2.ContactListAdapter;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.enums.FriendRequestType;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.contacts.AddressBookContactsTest;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.SignedInChat;
import com.zalrebex.zangi.socios.utils.SCCallAndVideoActionsItemsView;
import com.zalrebex.zangi.stubs.ContactsProviderStandIn;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The home's contacts tab lists the contacts of the device's address book, those on the app with
 * their internal number, and its search narrows them to the names that hold the text; a listed
 * contact's info screen opens the contact's chat, which goes by the contact's name. A member's row
 * opens her profile page, whose Message button opens her chat and whose Call and Video call her.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContactsTabTest {

    private HomeActivity home;
    /**
     * The friend's username is her chat's jid, and with a leading + it is her number both in the
     * address book and in calls.
     */
    private String onApp;

    @Test
    public void theTabListsTheAddressBookSearchNarrowsItAndAContactsInfoOpensHerChat() {
        RecyclerView list = listed();
        assertEquals(Arrays.asList("Anahit Hovhannisyan", "Armen Petrosyan", "Lusine Hakobyan"), names(list));
        // Only Anahit's number belongs to a signed-up account.
        assertEquals(Arrays.asList(true, false, false), onApp(list));
        // The adapter position, not the child index, finds her wrapper, since the list may also
        // hold rows of other view types.
        ContactWrapper anahit = ((ContactListAdapter) list.getAdapter()).getContacts().get(list.getChildAdapterPosition(rows(list).get(0)));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("ar", false);
        assertTrue(waitFor(() -> names(list).size() == 1));
        assertEquals("Armen Petrosyan", names(list).get(0));
        toolbar.getMenu().findItem(R.id.search).collapseActionView();

        // her info screen's Message button opens her chat at home, which goes by her name
        ContactsManager.INSTANCE.setCurrentContact(anahit.getContactObj());
        // The info screen is given no contact and takes the current one, so the current contact is
        // set first.
        AbstractZangiActivity.startContactInfoACtivity(RuntimeEnvironment.getApplication(), false);
        Activity info = SignedInHome.startNext();
        String message = info.getString(R.string.message_from_message);
        // This waits because the screen may add the button some time after it starts.
        assertTrue(waitFor(() -> SignedInChat.find(info.getWindow().getDecorView(), Button.class, message) != null));
        SignedInChat.find(info.getWindow().getDecorView(), Button.class, message).performClick();
        SignedInHome.idle();
        ConversationFragment chat = (ConversationFragment) home.getSupportFragmentManager().findFragmentByTag("conversationViewTag");
        assertEquals(onApp, chat.getConversation2().getConversationJid());
        assertEquals("Anahit Hovhannisyan", chat.getConversation2().getName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void aMembersRowOpensHerProfileWhoseMessageCallAndVideoReachHer() {
        RecyclerView list = listed();
        Application app = RuntimeEnvironment.getApplication();
        // These are granted before the calls below, which use the microphone and the camera.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric's media player rejects a data source it has no media info for, so every
        // source here gets empty info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        // the avatar's Message button opens her chat at home and closes the profile
        Activity profile = profileOf(list);
        SCAvatarView avatar = SignedInHome.find(profile.getWindow().getDecorView(), SCAvatarView.class);
        assertEquals(View.VISIBLE, avatar.messageButton.getVisibility());
        avatar.messageButton.performClick();
        SignedInHome.idle();
        ConversationFragment chat = (ConversationFragment) home.getSupportFragmentManager().findFragmentByTag("conversationViewTag");
        assertEquals(onApp, chat.getConversation2().getConversationJid());
        assertTrue(profile.isFinishing());

        // the actions page's Call calls her number; its Video places a video call to it
        Activity again = profileOf(list);
        SCCallAndVideoActionsItemsView actions = SignedInHome.find(again.getWindow().getDecorView(), SCCallAndVideoActionsItemsView.class);
        actions.callTextView.performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertTrue(SignedInHome.startNext() instanceof CallingFragmentActivity);
        AvSession call = AvSession.getCurrentSession();
        assertEquals("+" + onApp, call.getRemoteNumber());
        assertTrue(waitFor(() -> call.getState() == CallSession.CallState.IN_CALL));
        // she hangs up
        assertTrue(ShadowZangiWrapper.remoteHangUp(call.getSessionId()));
        // With no session left, the current session read below can only be the video call.
        assertTrue(waitFor(() -> AvSession.getSessionCount() == 0));
        actions.videoTextView.performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertTrue(SignedInHome.startNext() instanceof CallingFragmentActivity);
        AvSession video = AvSession.getCurrentSession();
        assertEquals("+" + onApp, video.getRemoteNumber());
        assertTrue(waitFor(video::isVideoOn));
    }

    /** Taps the first listed contact's row (the one on the app) and opens the profile page it asks for. */
    private static Activity profileOf(RecyclerView list) {
        // A second of main-looper time lets the list's delayed work run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows(list).get(0).performClick();
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return SignedInHome.startNext();
    }

    /** The home on the contacts tab, once it lists the three contacts of the address book, one on the app. */
    private RecyclerView listed() {
        // The provider is registered before anything below reads the address book.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        onApp = SignedInSession.signUp("contacts.tab.friend@example.org").getUsername();
        SignedInSession.signUp("contacts.tab@example.org");
        // after a sign-in the login screens load the contact list, open the home and start the
        // engine; its registration may come before the home listens for it (the app starts the
        // engine at its own start), so the address book is filled once the home is up and its
        // observer has the contact store synced with the server
        ContactCache.INSTANCE.reload();
        home = SignedInHome.openTab(3);
        Engine.getInstance().startEngine();
        assertTrue(waitFor(() -> Engine.getInstance().getPresenceService().isConnected()));
        AddressBookContactsTest.addContact("Anahit Hovhannisyan", "+" + onApp);
        // These numbers belong to no signed-up account, so these two contacts list as off the app.
        AddressBookContactsTest.addContact("Armen Petrosyan", "+37491000002");
        AddressBookContactsTest.addContact("Lusine Hakobyan", "+37491000003");
        RecyclerView list = SignedInHome.find(SignedInHome.tab(home, ContactTabFragment.class).getView(), RecyclerView.class);
        assertTrue(waitFor(() -> names(list).size() == 3));
        return list;
    }

    /** A friend stored as the sign-in stores the server's friend list. */
    public static void storeFriend(String nickname, String number) {
        ZangiContact contact = new ZangiContact();
        contact.setFirstName(nickname);
        contact.setLastName("");
        contact.setDisplayNumber(number);
        // Long.parseLong throws on a + or a space, so the number must be digits only.
        contact.setExtId(Long.parseLong(number));
        // The status is kept as the enum's ordinal, so reordering FriendRequestType changes what
        // is stored.
        contact.setInviteFriendsStatus(FriendRequestType.REQUESTACCEPT.ordinal());
        contact.setPpUriSuffix(number);
        ContactNumber phone = new ContactNumber();
        phone.setName(nickname);
        phone.setNumber(number);
        phone.setFullNumber(number);
        ArrayList<ContactNumber> numbers = new ArrayList<>();
        numbers.add(phone);
        contact.setNumbers(numbers);
        NotificationHelper.getInstance().getTransportService().saveOrUpdateContact(contact, true);
    }

    /** The contact rows the list shows. */
    private static ArrayList<SCContactTabAdapterItem> rows(RecyclerView list) {
        ArrayList<SCContactTabAdapterItem> rows = new ArrayList<>();
        // Only laid-out children are seen here. The tall screen in the class's qualifiers keeps
        // all three contacts' rows laid out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // View type 0 is a contact row, and rows of any other type are left out.
            if (row instanceof SCContactTabAdapterItem && ((SCContactTabAdapterItem) row).getViewType() == 0) {
                rows.add((SCContactTabAdapterItem) row);
            }
        }
        return rows;
    }

    /** The contact names the list shows. */
    private static ArrayList<String> names(RecyclerView list) {
        ArrayList<String> names = new ArrayList<>();
        for (SCContactTabAdapterItem row : rows(list)) {
            // Trimming drops spaces around the shown name so that it compares equal to the address
            // book name.
            names.add(String.valueOf(row.textView.getText()).trim());
        }
        return names;
    }

    /** Whether each contact row's contact is on the app. */
    private static ArrayList<Boolean> onApp(RecyclerView list) {
        ArrayList<Boolean> onApp = new ArrayList<>();
        for (SCContactTabAdapterItem row : rows(list)) {
            ContactWrapper wrapper = ((ContactListAdapter) list.getAdapter()).getContacts().get(list.getChildAdapterPosition(row));
            onApp.add(wrapper.getContactObj().isZangi());
        }
        return onApp;
    }
}
