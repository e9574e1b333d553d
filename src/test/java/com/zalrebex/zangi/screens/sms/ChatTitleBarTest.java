package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.bottomPanel.BottomSearchView;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.ConversationTitleView;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.socios.screens.ContactsTabTest;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The open chat's title bar: the other party's name and status, their typing, the search in the
 * chat, and the new conversation the chats tab's "Create group" opens, whose title picks the
 * group's members and name.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTitleBarTest {

    /**
     * Runs after every test, failed ones too, so each test's signed-in session ends before the
     * next test signs in.
     */
    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    /**
     * Looked up again on each call from the chat's current view tree, so a title rebuilt after a
     * step is still found.
     */
    private static ConversationTitleView title(ConversationFragment chat) {
        return SignedInChat.find(chat.getView(), ConversationTitleView.class);
    }

    @Test
    public void aContactsChatShowsTheirNameAvatarAndStatus() {
        SignedInChat app = new SignedInChat("title.name@example.org");
        ContactsTabTest.storeFriend("Armen", "37491000002");
        // Reloaded before the chat opens, so the title finds the stored name rather than the bare
        // number.
        ContactCache.INSTANCE.reload();
        ConversationTitleView title = title(app.openChat("37491000002"));
        SignedInChat.idle();

        // Compared trimmed, since the title's text may carry spaces around the name.
        assertEquals("Armen", String.valueOf(title.getConversationTitle()).trim());
        assertEquals(View.VISIBLE, title.getContactAvatar().getVisibility());
        assertEquals(app.home.getString(R.string.tab_for_info_contact), String.valueOf(title.statusTextView.getText()));
        assertEquals(View.VISIBLE, title.statusTextView.getVisibility());
    }

    @Test
    public void theOtherPartysTypingShowsInTheOpenChat() {
        SignedInChat app = new SignedInChat("title.typing@example.org");
        ConversationTitleView title = title(app.openChat("37400000002"));
        // the title takes status changes 1.3 s after it is made
        SignedInChat.idle();
        // Idled twice: the typing check below only holds once the delayed status hookup has run.
        SignedInChat.idle();

        assertTrue(ShadowZangiWrapper.typing("37400000002"));
        String typing = app.home.getString(R.string.subtitle_typing);
        // Polled, not read once: the status text changes asynchronously after the typing event.
        assertTrue(waitFor(() -> typing.equals(String.valueOf(title.statusTextView.getText()))));
    }

    @Test
    public void aSearchedWordFindsItsMessagesAndShowsTheirCount() {
        SignedInChat app = new SignedInChat("title.search@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        SignedInChat.send(chat, "hello there");
        SignedInChat.send(chat, "good bye");
        SignedInChat.send(chat, "hello again");

        // the search item opens the search field and the search-by popup
        MenuItem search = title(chat).getMenu().findItem(ConversationFragment.MenuId.SEARCH_MENU_ID.ordinal());
        // The menu's item ids are MenuId ordinals, so reordering that enum changes which item this
        // finds.
        title(chat).getMenu().performIdentifierAction(search.getItemId(), 0);
        SignedInChat.idle();
        assertEquals(View.VISIBLE, chat.getConversationScreen2().getSearchLayout().getVisibility());
        EditText query = SignedInChat.find(search.getActionView(), EditText.class);
        // "hello" matches two of the three sent texts, hence a count of 2.
        query.setText("hello");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // the bottom search view takes the input's place and shows the latest of the two found;
        // its up arrow goes to the one before
        BottomSearchView bar = chat.getBottomSheet2().getBottomSearchView();
        // Results count from the oldest, and the newest is shown first: "2 / 2" is the last sent,
        // and up moves to "1 / 2".
        assertTrue(waitFor(() -> "2 / 2".equals(String.valueOf(bar.getSearchResultInfo().getText()))));
        assertEquals(View.VISIBLE, bar.getSearchResultInfo().getVisibility());
        assertEquals(View.GONE, chat.getBottomSheet2().getMessageInput().getVisibility());
        bar.getSearchArrowUp().performClick();
        assertEquals("1 / 2", String.valueOf(bar.getSearchResultInfo().getText()));
    }

    @Test
    public void theChatsTabsCreateGroupMakesTheGroupPickedFromTheNewConversationsTitle() {
        SignedInChat app = new SignedInChat("title.newgroup@example.org");
        ContactsTabTest.storeFriend("Armen", "37491000002");
        ContactsTabTest.storeFriend("Lusine", "37491000003");
        ContactCache.INSTANCE.reload();
        ((ViewPager) app.home.findViewById(R.id.pager)).setCurrentItem(1);
        SignedInChat.idle();

        shadowOf(app.home).clickMenuItem(R.id.sc_menu_create_group);
        SignedInChat.idle();
        SignedInChat.idle();
        ConversationFragment chat = (ConversationFragment) app.home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        // No members picked yet, out of a limit of 50.
        assertEquals("0 / 50 " + app.home.getString(R.string.members_lowercase_text),
                String.valueOf(title(chat).statusTextView.getText()));
        // nothing can be sent to no one: the input waits for the members
        assertEquals(View.GONE, chat.getBottomSheet2().getVisibility());

        // the title opens the group picker: two contacts ticked, its confirm off while the name is blank
        title(chat).getTitleLayout().performClick();
        Activity picker = SignedInHome.startNext();
        GroupCreateFromContactTest.tick(picker, "Armen");
        GroupCreateFromContactTest.tick(picker, "Lusine");
        // Three spaces count as a blank name.
        Button create = GroupCreateFromContactTest.nameGroup(picker, "   ");
        assertFalse(create.isEnabled());
        GroupCreateFromContactTest.nameGroup(picker, "Hikers").performClick();
        SignedInChat.idle();
        // A confirmed picker closes itself and hands the members back to the waiting chat.
        assertTrue(picker.isFinishing());

        // the group's chat takes the new conversation's place; the server keeps the group of the
        // user (its owner) and the two under its name
        Conversation group = chat.getConversation2();
        assertTrue(group.isGroup());
        // The conversation's jid is the group's id on the server and in storage.
        String uid = group.getConversationJid();
        assertEquals("Hikers", String.valueOf(title(chat).getConversationTitle()));
        assertEquals(View.VISIBLE, chat.getBottomSheet2().getVisibility());
        // the server's confirmation clears the pending creation
        assertTrue(waitFor(() -> app.engine.getTransportService().getConversationByName(uid).isGroupCreated()));
        Map<String, Object> room = ShadowZangiWrapper.keptRoom(uid);
        assertEquals("Hikers", room.get("title"));
        Set<Object> people = new HashSet<>();
        // The three role lists are merged, so the check holds whichever role each person was
        // given; the set also drops anyone listed twice.
        for (String role : new String[]{"owners", "admins", "members"}) {
            people.addAll((List<?>) room.get(role));
        }
        // user() is the signed-in user, the group's owner.
        assertEquals(new HashSet<>(Arrays.asList(ShadowZangiWrapper.user(), "37491000002", "37491000003")), people);

        // a text sent there is the group's, and the server receives it for the group
        SignedInChat.send(chat, "hello all");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        // The last shown message is the one just sent.
        String msgId = shown.get(shown.size() - 1).getMsgId();
        ZangiMessage kept = app.engine.getTransportService().getMessageByMsgId(msgId);
        assertEquals(uid, kept.getChat());
        assertTrue(kept.isGroup());
        assertTrue(waitFor(() -> uid.equals(ShadowZangiWrapper.receivedFor(msgId))));
    }
}
