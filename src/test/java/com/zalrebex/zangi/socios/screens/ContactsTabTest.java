package com.zalrebex.zangi.socios.screens;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.enums.FriendRequestType;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The home's contacts tab lists the user's contacts, and its search narrows them to the names that hold the text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContactsTabTest {

    @Test
    public void theTabListsTheContactsAndSearchNarrowsThem() {
        SignedInSession.signUp("contacts.tab@example.org");
        storeFriend("Anahit", "37491000001");
        storeFriend("Armen", "37491000002");
        storeFriend("Lusine", "37491000003");
        // after a sign-in the login screens load the contact list
        ContactCache.INSTANCE.reload();
        HomeActivity home = SignedInHome.openTab(3);
        RecyclerView list = SignedInHome.find(SignedInHome.tab(home, ContactTabFragment.class).getView(), RecyclerView.class);
        assertTrue(waitFor(() -> names(list).size() == 3));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("ar", false);
        assertTrue(waitFor(() -> names(list).size() == 1));
        assertEquals("Armen", names(list).get(0));
    }

    /** A friend stored as the sign-in stores the server's friend list. */
    public static void storeFriend(String nickname, String number) {
        ZangiContact contact = new ZangiContact();
        contact.setFirstName(nickname);
        contact.setLastName("");
        contact.setDisplayNumber(number);
        contact.setExtId(Long.parseLong(number));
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

    /** The contact names the list shows. */
    private static ArrayList<String> names(RecyclerView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof SCContactTabAdapterItem && ((SCContactTabAdapterItem) row).getViewType() == 0) {
                names.add(String.valueOf(((SCContactTabAdapterItem) row).textView.getText()).trim());
            }
        }
        return names;
    }
}
