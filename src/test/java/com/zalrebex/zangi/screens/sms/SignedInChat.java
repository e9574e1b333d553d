package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.bottomPanel.BottomBar;
import com.zalrebex.zangi.bottomPanel.SmileButtonState;
import com.zalrebex.zangi.bottomPanel.BottomSheet;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.screens.utils.NameTextView;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The chat tests' start: an account signed up at the server stand-in as the registration screens
 * do (session stored, keys uploaded, engine started), its home screen, and the app's own ways to
 * open a chat, type, send and pick from a message's menu.
 */
public final class SignedInChat {

    final NotificationHelper engine = Engine.getInstance();
    public final HomeActivity home;

    /**
     * The steps run in the registration screens' order. The constructor returns only once presence
     * is connected and the keys are marked sent; otherwise its final assertion fails.
     */
    public SignedInChat(String email) {
        SignedInSession.signUp(email);
        CryptManager.INSTANCE.addKeysToServer();
        engine.startEngine();
        engine.startEngine2();
        // The tests set this back to false in their @After methods, so each test starts its own
        // session.
        SessionManager.INSTANCE.setContinue(true);
        // frames at a display's pace: the tab views lay themselves out again on every frame
        ShadowChoreographer.setPaused(true);
        // the launcher runs first, as on a device; it fills the image cache on a thread of its own
        Robolectric.buildActivity(MainActivity.class).setup();
        // This allows at most 100 rounds of 100 ms, ten seconds of looper time, for the launcher's
        // thread to fill the cache. The loop stops as soon as the cache is set, but home is built
        // even if it never is.
        for (int i = 0; i < 100 && ImageLoader.getCache() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // waitFor polls until both hold, so the first test steps do not race the engine's
        // connection.
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected() && CryptManager.INSTANCE.isSentKeysToServer()));
    }

    /** Opens the chat with this number from home, as a contact's chat button does. */
    ConversationFragment openChat(String number) {
        CallUtils.openChatScreen(home, number, null);
        idle();
        // This is null when no fragment carries the tag, as when the chat did not open.
        return (ConversationFragment) home.getSupportFragmentManager().findFragmentByTag("conversationViewTag");
    }

    /**
     * A group of these numbers under the name, made as the app makes one (the project holds no
     * create-group screen): ZangiGroup.createGroupChat, its conversation, then the messaging
     * service's create call, which stores it and asks the server to create it.
     */
    public Conversation createGroup(String name, String... numbers) {
        List<ContactNumber> contacts = new ArrayList<>();
        for (String number : numbers) {
            ContactNumber contact = new ContactNumber();
            contact.setFullNumber(number);
            contacts.add(contact);
        }
        ZangiGroup group = new ZangiGroup();
        group.createGroupChat(contacts, name, "");
        // The group's conversation is fetched or made by the group's uid. Its stored group lends
        // its id to the new group object, which then replaces it on the conversation.
        Conversation conversation = engine.getTransportService().getOrCreateGroupConversation(group.getFiledUid());
        group.setFiledId(conversation.getZangiGroup().getFiledId());
        conversation.setZangiGroup(group);
        ((MessagingService) engine.getSocketService()).setConversationPinnedState(conversation);
        idle();
        // the server's confirmation clears the pending creation (a loaded machine may take a while)
        assertTrue(waitFor(() -> !engine.getTransportService().getConversationByName(conversation.getConversationJid())
                .getZangiGroup().isStateExist(ZangiGroup.GroupState.GROUP_CREATED)));
        return conversation;
    }

    /** The group's info screen, opened as the recent calls tab opens it. */
    public GroupInfoFragmentView openGroupInfo(Conversation group) {
        Intent intent = new Intent(home, GroupMembersActivity.class);
        intent.putExtra("com.zalrebex.sociosnetwork.CURRENT_CONVERSATION", group.getConversationJid());
        intent.putExtra("com.zalrebex.sociosnetwork.GET_GROUP_CHAT", group);
        GroupMembersActivity activity = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup().get();
        idle();
        // The info fragment is tagged with its class's canonical name. This is null if it was not
        // added.
        return (GroupInfoFragmentView) activity.getSupportFragmentManager()
                .findFragmentByTag(GroupInfoFragmentView.class.getCanonicalName());
    }

    /**
     * Whether the chat with this number holds a message of this type that the server confirmed
     * and whose file the server's file storage keeps.
     */
    boolean uploaded(String number, MessageType type) {
        // The first confirmed message of the type decides the answer. A later message of the same
        // type is never checked.
        for (ZangiMessage m : engine.getTransportService().getMessages(number, 10, 0)) {
            if (m.getMessageType() == type && m.getStatus() == MessageStatus.serverRecived) {
                // The file is looked up in the message's bucket under "sender/message id".
                return ServerStandIn.storedFile(m.getPictureBucket(false), m.getFrom() + "/" + m.getMsgId()) != null;
            }
        }
        return false;
    }

    /** Types the text into the chat's input and taps send. */
    static void send(ConversationFragment chat, String text) {
        chat.getBottomSheet2().getMessageInput().setText(text);
        chat.getView().findViewById(R.id.send_button).performClick();
        // Idling lets the work posted by the send button run before the caller checks the chat.
        idle();
    }

    /** Taps the menu button at the input's start, opening the attachments dialog with its gallery. */
    static ChatGalleryView openAttachments(ConversationFragment chat) {
        BottomSheet sheet = chat.getBottomSheet2();
        // Before layout the input's bottom is 0, which would put the touch above the sheet.
        assertTrue(waitFor(() -> sheet.getMessageInput().getBottom() > 0));
        float dp = sheet.getResources().getDisplayMetrics().density;
        // the 24 dp button sits 14 dp from the start, 6 dp above the input's bottom; the input
        // reaches under the button's edge, so the touch goes to the sheet's own handler
        float x = 26 * dp;
        float y = sheet.getMessageInput().getBottom() - 18 * dp;
        long now = SystemClock.uptimeMillis();
        // A down event alone opens the dialog; no up follows.
        sheet.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ChatGalleryView.class);
    }

    /** Taps the chat's text bubble, showing this message, and picks the option from the menu it opens. */
    void choose(ConversationFragment chat, ZangiMessage message, int option) {
        // a tap on a text bubble opens the menu once the bubble's link check found no link
        assertTrue(waitFor(() -> message.getZangiMessageInfo() != null && message.getZangiMessageInfo().getHasLink() == 0));
        // The first text bubble found in the list takes the tap. The message only gates the wait
        // above.
        TextItem bubble = find(chat.getConversationScreen2().recyclerView, TextItem.class);
        long now = SystemClock.uptimeMillis();
        // An up event alone is sent, with its down time 50 ms earlier, as a short press.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now - 50, now, MotionEvent.ACTION_UP,
                bubble.getWidth() / 2f, bubble.getHeight() / 2f, 0));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // The option is a string resource, matched against each menu item's text.
        String label = home.getString(option);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // The menu is left open when the label is missing.
        throw new AssertionError("no " + label + " in the menu");
    }

    /** Opens the chat's smile panel, as its smile button does, and gives the panel's tab bar. */
    static BottomBar openSmilePanel(ConversationFragment chat) {
        chat.getBottomSheet2().onSmileButtonClick(SmileButtonState.SMILE);
        idle();
        return chat.getBottomSheet2().getChatSmilesView().getBottomBar();
    }

    /** A finger put down and lifted at this point of the view. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The down and up share one down time, and the up comes 50 ms after it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        // The cast picks the text overload, since a bare null would match both it and the
        // predicate one. Null text accepts any view of the type.
        return find(view, type, (String) null);
    }

    /** The first view of this type, with this text when one is given. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // With text given, every view of the type is cast to TextView, so a type that is not a
        // TextView throws.
        return find(view, type, found -> text == null || text.equals(String.valueOf(((TextView) found).getText())));
    }

    /** The first view of this type that passes the check. */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> check) {
        // The search is depth-first, checking a view before its children. It returns null when
        // nothing matches.
        if (type.isInstance(view) && check.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, check);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The chats tab's row of this conversation, or null. */
    static ConversationListItem listItem(View view, String jid) {
        // Rows without a conversation are passed over.
        return find(view, ConversationListItem.class, item -> item.getConversation() != null
                && jid.equals(item.getConversation().getConversationJid()));
    }

    /**
     * Only the first TextView with the text is judged, and only by its own visibility, not its
     * parents'.
     */
    static boolean showsText(View view, String text) {
        TextView shown = find(view, TextView.class, text);
        return shown != null && shown.getVisibility() == View.VISIBLE;
    }

    /** The member's row in group info: the view around the name showing the number, or null. */
    static View memberRow(View view, String number) {
        View row = find(view, NameTextView.class, name -> number.equals(name.getNumber()));
        // The search climbs from the name to its nearest long-clickable ancestor, which is taken
        // as the row.
        while (row != null && !row.isLongClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    static void idle() {
        // This is one second of looper time: tasks posted or delayed within it run, later ones
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
