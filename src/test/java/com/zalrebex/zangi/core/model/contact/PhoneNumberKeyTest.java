package com.zalrebex.zangi.core.model.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.ContactDao;
import com.zalrebex.zangi.core.model.recent.RecentConversation;
import com.zalrebex.zangi.core.model.sms.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Contacts, chats and calls are keyed by the full international number without '+'. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberKeyTest {

    /** Signed in as SessionManager.login leaves it: the user's number and calling code 374. */
    @Before
    public void signIn() {
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
        // The calling code that completes national numbers, e.g. 077123456 becomes 37477123456.
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "374", true);
    }

    /**
     * The full number is set by hand nowhere here; it is whatever getFullNumber derives from the
     * written form.
     */
    private static String fullNumberOf(String written) {
        ContactNumber number = new ContactNumber();
        number.setNumber(written);
        return number.getFullNumber();
    }

    @Test
    public void aNumberInAnyWrittenFormGivesTheSameKey() {
        // Five spellings of one number: spaces, dashes, '+', '00' and a leading national '0' are
        // dropped, and 374 is put in front when it is missing, e.g. "077 12-34-56" gives 77123456,
        // then 37477123456.
        assertEquals("37477123456", fullNumberOf("+374 77 123456"));
        assertEquals("37477123456", fullNumberOf("0037477123456"));
        assertEquals("37477123456", fullNumberOf("077 12-34-56"));
        assertEquals("37477123456", fullNumberOf("77123456"));
        assertEquals("37477123456", fullNumberOf("37477123456"));
    }

    @Test
    public void shortNumbersAndTextStayAsWritten() {
        // A short service number and a plain name come back unchanged, so they still work as keys.
        assertEquals("911", fullNumberOf("911"));
        assertEquals("voicemail", fullNumberOf("voicemail"));
    }

    @Test
    public void aContactSavedWithANationalNumberIsFoundByTheInternationalOne() {
        ContactDao dao = new ContactDao(RuntimeEnvironment.getApplication());
        ZangiContact contact = new ZangiContact();
        contact.setExtId(8L);
        contact.setFirstName("Ann");
        ContactNumber number = new ContactNumber();
        // Only the national form is set: insertContact must derive 37477123456 from it and the
        // calling code.
        number.setNumber("077 123456");
        List<ContactNumber> numbers = new ArrayList<>();
        numbers.add(number);
        contact.setNumbers(numbers);

        dao.insertContact(contact);
        ZangiContact read = dao.getContactByNumber("+37477123456");

        assertNotNull(read);
        assertEquals(Long.valueOf(8L), read.getExtId());
    }

    @Test
    public void aChatJidGivesItsNumberAndTheOwnChatIsPersonal() {
        Conversation other = new Conversation();
        // The number is the part before '@'; the domain and the resource after '/' are dropped.
        other.setConversationJid("37477123456@msg.example/phone");
        Conversation own = new Conversation();
        // The signed-in user's own number, so this chat counts as personal.
        own.setConversationJid("37400000001@msg.example");

        assertEquals("37477123456", other.getE164number());
        assertFalse(other.isPersonal());
        assertTrue(own.isPersonal());
    }

    @Test
    public void aRecentCallShowsTheNumberGroupedWithPlus() {
        RecentConversation recent = new RecentConversation();
        // A national number with its leading 0 comes out with +374 in front, grouped as 2 and 6
        // digits.
        recent.setJid("077123456");

        assertEquals("+374 77 123456", recent.getFormattedJid());
    }
}
