package com.zalrebex.zangi.core.dataaccess.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import com.zalrebex.zangi.ZangiEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageAndContactDaoTest {

    /** Each account has its own database: it opens only once a user is signed in. */
    @Before
    public void signIn() {
        // Runs before any DAO is built, since each DAO below opens the signed-in account's
        // database.
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
    }

    @Test
    public void aStoredMessageIsReadBackByItsId() {
        Context context = RuntimeEnvironment.getApplication();
        MessageDao dao = new MessageDao(context);
        ZangiMessage message = new ZangiMessage();
        message.setMsgId("msg-1");
        // Chat and sender are the signed-in number set above.
        message.setChat("37400000001");
        message.setFrom("37400000001");
        message.setMsg("hello");
        message.setIncoming(true);

        // The id check below holds only if the insert gives this object the same id the read-back
        // carries.
        dao.insertMessageWithGroup(message);
        ZangiMessage read = dao.getMessageByMsgId("msg-1");

        assertNotNull(read);
        assertEquals("hello", read.getMsg());
        assertEquals("37400000001", read.getChat());
        assertEquals(message.getId(), read.getId());
    }

    @Test
    public void aStoredContactIsFoundByItsNumber() {
        Context context = RuntimeEnvironment.getApplication();
        ContactDao dao = new ContactDao(context);
        ZangiContact contact = new ZangiContact();
        contact.setExtId(7L);
        contact.setFirstName("Ann");
        ContactNumber number = new ContactNumber();
        number.setNumber("+37400000002");
        // Written form with '+', full number without; the lookup below is given the '+' form and
        // must still find this contact.
        number.setFullNumber("37400000002");
        List<ContactNumber> numbers = new ArrayList<>();
        numbers.add(number);
        contact.setNumbers(numbers);

        dao.insertContact(contact);
        ZangiContact read = dao.getContactByNumber("+37400000002");

        assertNotNull(read);
        assertEquals("Ann", read.getName());
        // getExtId returns a Long, so the expected value is boxed and compared as an object.
        assertEquals(Long.valueOf(7L), read.getExtId());
    }
}
