/*
 * Checks ChatMember ordering and equality. Two members sorted from opposite orders must put the
 * same object first. A member stored with a full jid, id and group must equal one built from the
 * bare number, so a HashSet keeps one.
 */
package com.zalrebex.zangi.core.model.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatMemberTest {

    private static ChatMember member(String jid) {
        ChatMember member = new ChatMember();
        member.setMemberJid(jid);
        return member;
    }

    @Test
    public void membersSortTheSameWayWhateverTheirOrder() {
        ChatMember ann = member("37477123456@msg.example");
        ChatMember gor = member("37491234567@msg.example");
        List<ChatMember> one = new ArrayList<>(Arrays.asList(ann, gor));
        List<ChatMember> other = new ArrayList<>(Arrays.asList(gor, ann));

        Collections.sort(one);
        Collections.sort(other);

        // The two members differ only in jid, so the jid alone must decide which one comes first
        // in both lists.
        assertSame(one.get(0), other.get(0));
    }

    @Test
    public void equalMembersAreOneInASet() {
        ChatMember stored = member("37477123456@msg.example");
        stored.setId(4);
        stored.setGroupId(2);
        // This one has no id, no group and no part after the number, yet must hash and compare
        // equal to the stored one.
        ChatMember named = member("37477123456");

        assertEquals(1, new HashSet<>(Arrays.asList(stored, named)).size());
        assertNotEquals(stored, null);
        // A String with the same number is still not equal, so equals must check the type too.
        assertNotEquals(stored, "37477123456");
    }
}
