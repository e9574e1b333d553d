/*
 * Each test signs up a fresh account on top of the contacts provider set up in addressBook, then
 * drives the real screens. Contacts are seeded straight into the provider by addContact and
 * addData. Screens are searched by walking their view trees for text with findText. Whatever the
 * app shows asynchronously is polled with waitFor.
 */
package com.zalrebex.zangi.screens.contacts;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.addcontact.AddContactUI;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.register.InviteContactsFragment;
import com.zalrebex.zangi.screens.register.InviteContactsFragmentView;
import com.zalrebex.zangi.screens.register.LoginActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The device's address book (the contacts provider stand-in) through the app's contact screens:
 * adding a contact, its info screen, blocking it, and the invite list with its search.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookContactsTest {

    private Application app;

    @Before
    public void addressBook() {
        app = RuntimeEnvironment.getApplication();
        // Registering the provider class under ContactsContract.AUTHORITY sends every
        // ContactsContract query and insert made through the content resolver to it for this test.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Granted up front so permission checks on reading and writing contacts pass for the whole
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    @Test
    public void anAddedContactIsSavedAndItsInfoShowsItsNumber() {
        SignedInSession.signUp("contacts.add@example.org");
        AddContact screen = openAddContact();
        // The form is the first child of the activity's content frame.
        AddContactUI form = (AddContactUI) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        form.getFirstName().setText("Ani");
        form.getLastName().setText("Petrosyan");
        // Tapping the add-phone row adds a number row to the recycler view; idling lays it out, so
        // getChildAt(0) below finds it.
        form.getAddPhoneLayout().performClick();
        SignedInHome.idle();
        ((TextView) form.getNumbersRecyclerView().getChildAt(0).findViewById(R.id.number_adapter_contact_number)).setText("+37491234567");
        // Confirms through the menu item, as a tap on the toolbar's action would.
        shadowOf(screen).clickMenuItem(R.id.confirm_contact);

        // the app's list of the address book's contacts holds it with its number
        List<ZangiContact> contacts = Engine.getInstance().getContactManager().getRegisteredContacts();
        // Exactly one contact: first and last name joined by a space, and the number kept as typed
        // with its plus sign.
        assertEquals(1, contacts.size());
        assertEquals("Ani Petrosyan", contacts.get(0).getName());
        assertEquals("+37491234567", contacts.get(0).getNumbers().get(0).getNumber());
        // Saving starts the info screen; startNext builds that next started activity so its views
        // can be searched.
        Activity info = startNext();
        assertTrue(info instanceof ContactInfoActivity);
        // The number appears only once the info screen has loaded the contact, so it is polled
        // rather than read once.
        assertTrue(waitFor(() -> findText(info.getWindow().getDecorView(), "+37491234567") != null));
    }

    @Test
    public void aContactWithNoNumberIsRefused() {
        SignedInSession.signUp("contacts.nonumber@example.org");
        AddContact screen = openAddContact();
        AddContactUI form = (AddContactUI) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        form.getFirstName().setText("Aram");
        form.getLastName().setText("Sargsyan");
        shadowOf(screen).clickMenuItem(R.id.confirm_contact);

        // A refused save keeps the form open, writes nothing to the provider and starts no screen.
        assertFalse(screen.isFinishing());
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void blockingThenUnblockingAContactChangesItsState() {
        SignedInSession.signUp("contacts.block@example.org");
        long id = addContact("Gor Hakobyan", "+37477112233");
        // as the contact lists hand a contact to its info screen
        ContactsManager.INSTANCE.setCurrentContact(Engine.getInstance().getContactManager().findContactById(id));
        AbstractZangiActivity.startContactInfoACtivity(app, false);
        Activity info = startNext();
        assertTrue(waitFor(() -> findText(info.getWindow().getDecorView(), "+37477112233") != null));
        // Row labels come from the app's own strings, so the lookup follows whatever text the
        // resources hold.
        String block = info.getString(R.string.block_contact);
        String unblock = info.getString(R.string.unblock_contact);

        // Confirming the block dialog must turn the row into the unblock label and put the number
        // on the blocked list.
        answer(row(info, block), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> findText(info.getWindow().getDecorView(), unblock) != null));
        // The blocked list is queried by the digits without the plus sign.
        assertNotNull(Engine.getInstance().getCallService().getBlockedNumber("37477112233"));

        // Same dialog path in reverse; afterwards the number must be off the blocked list.
        answer(row(info, unblock), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> findText(info.getWindow().getDecorView(), block) != null));
        assertNull(Engine.getInstance().getCallService().getBlockedNumber("37477112233"));
    }

    @Test
    public void theInviteListShowsTheAddressBookNarrowsToASearchAndInvitesTheChosenContact() {
        SignedInSession.signUp("contacts.invite@example.org");
        addContact("Ani Petrosyan", "+37491234567");
        addContact("Gor Hakobyan", "+37477112233");
        // The invite list is a fragment of the login screen; the link passed here must end up in
        // the SMS text.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.goToInviteContactsScreen("https://invite.example.org/abc");
        SignedInHome.idle();
        InviteContactsFragment invite = (InviteContactsFragment) login.getSupportFragmentManager()
                .findFragmentByTag(LoginActivity.LoginScreenType.INVITE_CONTACT.name());
        RecyclerView list = SignedInHome.find(invite.getView(), InviteContactsFragmentView.class).getVerticalRecyclerView();
        // One row per seeded contact; the list fills asynchronously, hence the poll.
        assertTrue(waitFor(() -> list.getChildCount() == 2));

        ((SearchView) invite.getSearchMenuItem().getActionView()).setQuery("Gor Hakobyan", false);
        assertTrue(waitFor(() -> list.getChildCount() == 1));
        assertNotNull(findText(list, "Gor Hakobyan"));

        // Tapping the row chooses the contact; the floating button then sends the invitation.
        list.getChildAt(0).performClick();
        SignedInHome.find(invite.getView(), InviteContactsFragmentView.class).getFloatingActionButton().performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // The started activity carries the SMS intent as EXTRA_INTENT, so the inner intent is
        // unwrapped before it is checked.
        Intent sms = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // smsto with the chosen number exactly as stored, plus sign included.
        assertEquals("smsto:+37477112233", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://invite.example.org/abc"));
    }

    @Test
    public void invitingTwoContactsSendsTheInvitationToBothNumbers() {
        SignedInSession.signUp("contacts.invitetwo@example.org");
        addContact("Ani Petrosyan", "+37491234567");
        addContact("Gor Hakobyan", "+37477112233");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.goToInviteContactsScreen("https://invite.example.org/abc");
        SignedInHome.idle();
        InviteContactsFragment invite = (InviteContactsFragment) login.getSupportFragmentManager()
                .findFragmentByTag(LoginActivity.LoginScreenType.INVITE_CONTACT.name());
        RecyclerView list = SignedInHome.find(invite.getView(), InviteContactsFragmentView.class).getVerticalRecyclerView();
        assertTrue(waitFor(() -> list.getChildCount() == 2));

        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        SignedInHome.find(invite.getView(), InviteContactsFragmentView.class).getFloatingActionButton().performClick();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent sms = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both numbers go in one smsto address, separated by a semicolon, with the first row's
        // number first.
        assertEquals("smsto:+37491234567;+37477112233", sms.getDataString());
    }

    /** A contact of the device's address book with a name and one number; returns its id. */
    public static long addContact(String name, String number) {
        Application app = RuntimeEnvironment.getApplication();
        // Inserting an empty RawContacts row yields the raw contact id that the data rows below
        // attach to.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // One data row per value: DATA1 holds the display name in the StructuredName row and the
        // number in the Phone row.
        addData(id, StructuredName.CONTENT_ITEM_TYPE, name);
        addData(id, Phone.CONTENT_ITEM_TYPE, number);
        return id;
    }

    private static void addData(long rawContactId, String mimeType, String value) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        row.put(ContactsContract.Data.DATA1, value);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** The clickable row that shows this text. */
    private static View row(Activity screen, String text) {
        assertTrue(waitFor(() -> findText(screen.getWindow().getDecorView(), text) != null));
        View view = findText(screen.getWindow().getDecorView(), text);
        // Climbs from the text view to its nearest ancestor with a click listener, so the text
        // must sit inside a clickable view.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the row and answers the dialog it opens with this button. */
    private static void answer(View row, int button) {
        row.performClick();
        // Idling lets the dialog show before the latest dialog and its button are read.
        SignedInHome.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private AddContact openAddContact() {
        // Starts the add screen from the application context; startNext returns the activity that
        // this started.
        AbstractZangiActivity.startAddContactActivity(app, true);
        return (AddContact) startNext();
    }

    public static View findText(View view, String text) {
        // Depth-first, first match wins; contains() means a label also matches inside a longer
        // text.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
