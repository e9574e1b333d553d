/*
 * Three Robolectric tests of incoming messages in the home chat list, run on a 411x891 dp screen.
 * ShadowZangiWrapper.deliver hands a text from a numbered account to the signed-in app, and the
 * tests poll the home window's decor view for that conversation's row. One test opens the row and
 * checks the fragment tagged conversationViewTag shows the incoming text. After back, it checks
 * that the stored unread count is 0 and the "1" badge is gone. The other two switch the pager to
 * page 1, expand the searchSms action and type queries, then check which rows and texts remain and
 * that a found address carries one URLSpan.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * A message the server hands over from another account while the user is at home: the chats tab
 * lists its conversation with the text and one unread message, and opening it shows the message,
 * which clears the count; the tab's search narrows the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChatListReceiveTest {

    /**
     * Runs after every test method and switches the session manager's continue flag off.
     */
    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aReceivedMessageIsListedUnreadAndShownInItsChat() {
        SignedInChat app = new SignedInChat("chat.receive@example.org");

        // deliver returns non-null once the message is handed over. Its row appears
        // asynchronously, hence the wait that follows.
        assertNotNull(ShadowZangiWrapper.deliver("37400000003", "hi there"));
        View root = app.home.getWindow().getDecorView();
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000003") != null));
        ConversationListItem item = SignedInChat.listItem(root, "37400000003");
        assertTrue(SignedInChat.showsText(item, "hi there"));
        // The "1" is the unread badge for the single delivered message.
        assertTrue(SignedInChat.showsText(item, "1"));

        // Clicking the row opens the chat. idle completes the fragment transaction so the fragment
        // can be found by its tag.
        item.performClick();
        SignedInChat.idle();
        ConversationFragment chat = (ConversationFragment) app.home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        assertEquals("hi there", shown.get(0).getMsg());
        // The shown message must be marked incoming, not as one the user sent.
        assertTrue(shown.get(0).isIncoming());

        // read, the chat is closed: its stored count and the row's badge are cleared
        app.home.onBackPressed();
        // The count is cleared on leaving the chat, so the check follows back and idle rather than
        // the opening.
        SignedInChat.idle();
        assertEquals(0, app.engine.getTransportService().getConversationByName("37400000003").getUnreadMsgCount());
        // The badge is polled for because the row updates only some time after the stored count
        // changes.
        assertTrue(SignedInSession.waitFor(() -> !SignedInChat.showsText(SignedInChat.listItem(root, "37400000003"), "1")));
    }

    @Test
    public void theChatsTabsSearchNarrowsTheList() {
        SignedInChat app = new SignedInChat("chat.search@example.org");
        assertNotNull(ShadowZangiWrapper.deliver("37400000004", "hi there"));
        assertNotNull(ShadowZangiWrapper.deliver("37400000005", "good morning"));
        View root = app.home.getWindow().getDecorView();
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000004") != null
                && SignedInChat.listItem(root, "37400000005") != null));

        ((ViewPager) app.home.findViewById(R.id.pager)).setCurrentItem(1);
        // The search item is looked up after switching to page 1 and idling, so the toolbar menu
        // is the one that page provides.
        SignedInChat.idle();
        MenuItem search = ((Toolbar) app.home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchSms);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        // With submit false the query filters as typed. For "morning" neither conversation row
        // stays listed, and only the matching text "good morning" is shown.
        field.setQuery("morning", false);
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000004") == null
                && SignedInChat.listItem(root, "37400000005") == null && SignedInChat.showsText(root, "good morning")));

        // an emptied search lists every chat again
        field.setQuery("", false);
        // An empty query brings both conversation rows back.
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000004") != null
                && SignedInChat.listItem(root, "37400000005") != null));
    }

    @Test
    public void theSearchListsAWebAddressAndTheFreeMinutesTagAsLinks() {
        SignedInChat app = new SignedInChat("chat.links@example.org");
        assertNotNull(ShadowZangiWrapper.deliver("37400000006", "see http://example.org/news"));
        // This tag text is expected to show in search results as "GET MORE".
        assertNotNull(ShadowZangiWrapper.deliver("37400000007", "#[freeminutes]*"));
        View root = app.home.getWindow().getDecorView();
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000006") != null
                && SignedInChat.listItem(root, "37400000007") != null));

        ((ViewPager) app.home.findViewById(R.id.pager)).setCurrentItem(1);
        SignedInChat.idle();
        MenuItem search = ((Toolbar) app.home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchSms);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();
        // the tag reads as the link it stands for
        field.setQuery("#[free", false);
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.showsText(root, "GET MORE")));
        // the address is a link to itself
        field.setQuery("see", false);
        // Searching "see" hides the 37400000006 row and shows its full text as a result instead.
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000006") == null
                && SignedInChat.showsText(root, "see http://example.org/news")));
        CharSequence listed = SignedInChat.find(root, TextView.class, "see http://example.org/news").getText();
        // Exactly one URLSpan is expected, and its URL is the address exactly as written.
        URLSpan[] links = ((Spanned) listed).getSpans(0, listed.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.org/news", links[0].getURL());
    }
}
