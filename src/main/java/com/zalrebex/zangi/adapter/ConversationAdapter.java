/*
 * Drives the chat screen's message list: a RecyclerView adapter that keeps one ordered list of
 * message objects, picks a row view for each and binds it, and turns taps into selection changes
 * or option menus. The list is filled by setMessages, prependMessages and appendMessage, and the
 * same reference is handed to the presenter helper so both read the same data. Most writes lock on
 * the list object, and every row reads the shared unread-marker, pending-message and lazily
 * created selection state. Menus are built as lists of string resource ids and passed to the
 * ContactSelectionListener, which shows them. The constructor must run with prefillPresenterOnly
 * false, or context, activity and presenter stay null.
 */
package com.zalrebex.zangi.adapter;

import androidx.appcompat.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.ContactSelectionListener;
import com.zalrebex.zangi.callbacks.ViewActionListener;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.cache.MessageCache;
import com.zalrebex.zangi.core.enums.SearchBy;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.BitmapCache;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.items.conversationAdapterItems.BuildViewSystemInvite;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemListener;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.items.conversationAdapterItems.EventItem;
import com.zalrebex.zangi.items.conversationAdapterItems.IncomingMessagesContainer;
import com.zalrebex.zangi.items.conversationAdapterItems.UnreadInfoItem;
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.ConversationScreen;
import com.zalrebex.zangi.screens.MessageSelection;
import com.zalrebex.zangi.screens.ReplyedView;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.GroupMessageStatusFragment;
import com.zalrebex.zangi.screens.utils.MessageThumbnailLoader;
import com.zalrebex.zangi.navigation.VoiceMessageManager;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.ConversationAdapterHelper;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ConversationAdapterHelper.Listener, ConversationItemListener {

    private static final String TAG = "i0";
    /**
     * Set from outside after construction; bubbleClick, startSelection, toggleSelection and
     * showMessageMenu call it without a null check, so it must be assigned before the user can
     * touch a row.
     */
    public ConversationCallbacks callback;
    private FragmentActivity activity;
    private ConversationScreen screen;
    private boolean showAvatars;
    /**
     * The only backing list of the adapter; it is also the lock most methods take. setMessages
     * with reset=true replaces the reference and passes the new list to presenter, so both keep
     * pointing at the same list.
     */
    private List<ZangiMessage> messages = new ArrayList<>();
    /**
     * Incoming messages that arrived below the visible rows, kept in compareTo order by
     * insertSorted; it is emptied by the scroll-to-bottom button, by removeUnreadMarker and when
     * the anchor row is bound.
     */
    private List<ZangiMessage> pendingMessages = new ArrayList<>();
    /**
     * The pending message whose row, once bound, hides the unread view; chosen in appendMessage.
     */
    private ZangiMessage anchorMessage = null;
    private MessageSelection selectionManager;
    private int highlightColor;
    private Context context;
    /**
     * Lock shared by persistMessages and saveMessageAsync so that batch and single span updates on
     * the presenter never run at the same time.
     */
    private final Object persistLock = new Object();
    /**
     * True while unreadMarker sits inside messages; appendMessage uses it so only one marker is
     * inserted.
     */
    private boolean hasUnreadMarker = false;
    /**
     * Count of newest messages that setMessages places the marker in front of; it is set back to 0
     * once the marker is placed.
     */
    private int unreadCount;
    /**
     * Synthetic row of type unread that is inserted into messages and later removed by
     * List.remove, so the same instance is reused for the adapter's whole life.
     */
    private ZangiMessage unreadMarker = new ZangiMessage();
    private SearchBy conversationType;
    private String conversationJid;
    /**
     * Both flags are cleared at the start of every handleLinkClick and read by buildMessageOptions
     * to decide which number or address the option menu refers to and whether call-out is offered.
     */
    private boolean pendingEmailSend = false;
    private String pendingLinkNumber = null;
    /**
     * Receives every option list built by buildMessageOptions and showMessageMenu; when it is null
     * the menus are built and then dropped.
     */
    private ContactSelectionListener listener;

    /**
     * Once it holds 0 or 1 it is never reset here, so the preference is read at most once per
     * adapter.
     */
    private int chatSoundCache = -1; // caches isChatSoundEnabled() value

    public ConversationAdapterHelper presenter;

    /**
     * Shown as the scroll-to-bottom button by appendMessage; a click forgets the pending messages,
     * scrolls to the end of the list and hides the button itself.
     */
    private View.OnClickListener scrollToBottomListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (messages) {
                pendingMessages.clear();
                if (screen != null) {
                    screen.recyclerView.smoothScrollToPosition(messages.size());
                }
                v.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Link taps inside a row go through this order: an active selection takes the tap as a toggle,
     * a non-null payload is a link that needs a connected signalling service, and a null payload
     * opens the normal message menu.
     */
    private ViewActionListener linkClickListener = new ViewActionListener() {
        @Override
        public void onItemAction(View v, String payload, int position) {
            if (hasSelection()) {
                toggleSelection(position, v);
                return;
            }

            if (payload != null) {
                if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                    ZangiMessage msg = messages.get(position);
                    handleLinkClick(payload, msg);
                } else {
                    BaseCallScreenFragment.showCustomToastRes(context, R.string.not_connected);
                }
                return;
            }

            // Only the plain-tap path checks the position, because the list can shrink between
            // binding and the tap; an index past the end is logged and ignored.
            if (position > messages.size() - 1) {
                Logger.error(TAG, "Invalid index, size is " + messages.size() + " index is" + position);
                return;
            }

            ZangiMessage msg = messages.get(position);
            scheduleMessageMenu(msg.getMsg(), context, msg);
        }
    };

    /**
     * Formats times as year, month and day digits so isSameDay can compare calendar days as plain
     * strings; two times on the same day give the same 8-digit string.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * With prefillPresenterOnly true the method returns right after super(), so context, activity,
     * presenter and the marker setup are all skipped.
     */
    public ConversationAdapter(Context context, FragmentActivity activity, ConversationScreen conversationScreen, Boolean prefillPresenterOnly) {
        super();
        if (prefillPresenterOnly)
            return;
        this.context = context;
        this.activity = activity;

        // The getColor overload that takes a Theme exists only from API 23, so older devices use
        // the deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            highlightColor = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
        } else {
            highlightColor = context.getResources().getColor(R.color.color_black_trans_3);
        }

        if (conversationScreen != null) {
            screen = conversationScreen;
        }

        MessageThumbnailLoader imageLoader = new MessageThumbnailLoader(context);

        presenter = new ConversationAdapterHelper(context);
        // The presenter gets the same list object, not a copy, so later in-place changes to
        // messages are visible to it without another call.
        presenter.setMessages(messages);
        presenter.attachScreen(screen);
        presenter.setListener(this);

        // Must run before any list is loaded, because setMessages and appendMessage insert
        // unreadMarker and other code compares its msgId.
        initUnreadMarker();

        // Whether rows reserve room for avatars follows LayoutDirectionManager.isRtl and is fixed
        // for the adapter's life; it is passed into every created row.
        showAvatars = LayoutDirectionManager.INSTANCE.isRtl();
    }


    /**
     * Updates showDate flags without changing list references
     */
    private void updateShowDateFlags(List<ZangiMessage> messageList) {
        if (messageList == null) return;

        for (int pos = 0; pos < messageList.size(); ++pos) {
            String date = formatMessageDate(messageList.get(pos));
            boolean showDate = isNewDay(pos, date);
            if (showDate) {
                messageList.get(pos).setShowDate(true);
            } else {
                messageList.get(pos).setShowDate(false);
            }
        }
    }

    /**
     * Marks the first message of each run of bubbles. In a group a run breaks on a new sender or a
     * change of direction; in a one-to-one chat only direction matters. Example for a group,
     * incoming A, incoming A, incoming B, outgoing, outgoing, incoming B gives true, false, true,
     * true, false, true. A null message or no current conversation stops the pass and leaves later
     * flags as they were.
     */
    private void updateFirstInGroupFlags() {
        synchronized (messages) {
            String lastSender = null;
            int lastDirection = -1; // 0 = outgoing, 1 = incoming

            for (int i = 0; i < messages.size(); i++) {
                ZangiMessage message = messages.get(i);
                if (message == null) return;
                if (ChatScreenManager.INSTANCE.getCurrentConversation() == null) return;

                // Skip system/info messages (they break the chain)
                if (message.isInfoMessage()) {
                    // Info rows reset both trackers, so whatever follows them starts a new run.
                    lastSender = null;
                    lastDirection = -1;
                    continue;
                }

                if (ChatScreenManager.INSTANCE.getCurrentConversation().isGroup()) {
                    if (message.isIncoming()) {
                        String sender = message.getFrom();

                        // A new run starts either when the sender changes or when the previous run
                        // was outgoing, so the same sender returning after your own message is
                        // marked first again.
                        if (!sender.equals(lastSender) || lastDirection == 0) {
                            message.setFirstInGroup(true);
                            lastSender = sender;
                            lastDirection = 1;
                        } else {
                            message.setFirstInGroup(false);
                        }
                    } else {
                        // Outgoing messages in a group are grouped by direction only, since they
                        // all share one sender.
                        if (lastDirection != 0) {
                            message.setFirstInGroup(true);
                            lastDirection = 0;
                        } else {
                            message.setFirstInGroup(false);
                        }
                    }
                } else {
                    if (message.isIncoming()) {
                        if (lastDirection != 1) {
                            message.setFirstInGroup(true);
                            lastDirection = 1;
                        } else {
                            message.setFirstInGroup(false);
                        }
                    } else {
                        if (lastDirection != 0) {
                            message.setFirstInGroup(true);
                            lastDirection = 0;
                        } else {
                            message.setFirstInGroup(false);
                        }
                    }
                }
            }
        }
    }

    private boolean isTextMessage(ZangiMessage message) {
        return message.getMessageType() == MessageType.text;
    }

    /**
     * Any popup already on screen is dismissed before the background lookup in buildMessageOptions
     * starts.
     */
    private void showMessageOptions(ZangiMessage message) {
        if (callback != null)
            callback.dismissPopups();
        buildMessageOptions(message);
    }

    /**
     * Gives the marker its unread type, a timestamp and a msgId built from that timestamp, because
     * the code elsewhere calls getMsgId().equals on every row, the marker included.
     */
    private void initUnreadMarker() {
        unreadMarker.setMessageType(MessageType.unread);
        final long now = System.currentTimeMillis();
        unreadMarker.setTime(now);
        unreadMarker.setMsgId("msgId" + now);
    }

    /**
     * The preference defaults to true when never set; the cached value is 1 for on and 0 for off.
     */
    private Boolean isChatSoundEnabled() {
        if (chatSoundCache == -1) {
            chatSoundCache = BaseCallScreenFragment.getSettings()
                    .getBoolean("com.zalrebex.sociosnetwork.CHAT_SOUND", true) ? 1 : 0;
        }
        return chatSoundCache == 1;
    }

    /**
     * Created on first use; the group flag it is built with comes from the conversation current at
     * that moment and is not updated later. Its listener pushes the media state and the selected
     * count to ChatScreenManager, and the status-info button is shown only under the rules of
     * shouldShowStatusInfo.
     */
    private MessageSelection getSelectionManager() {
        if (selectionManager == null) {
            boolean isGroup = ChatScreenManager.INSTANCE.getCurrentConversation() != null
                     && ChatScreenManager.INSTANCE.getCurrentConversation().isGroup();
            selectionManager = new MessageSelection(isGroup);

            selectionManager.setListener(new MessageSelection.SelectionListener() {
                @Override
                public void onMediaStateChanged(boolean hasMedia) {
                    ChatScreenManager.INSTANCE.setTextOnlySelection(!hasMedia);
                }

                @Override
                public void onCountChanged(int count) {
                    ChatScreenManager.INSTANCE.setSelectedCount(count);
                    if (shouldShowStatusInfo(selectionManager.getMessages(), selectionManager.getSelectionEnabled())) {
                        ChatScreenManager.INSTANCE.setStatusInfoVisible(true);
                    } else {
                        ChatScreenManager.INSTANCE.setStatusInfoVisible(false);
                    }
                }
            });
        }
        return selectionManager;
    }

    /**
     * Checks the field first so asking about a selection never creates the manager.
     */
    private boolean hasSelection() {
        return selectionManager != null && !getSelectionManager().getMessages().isEmpty();
    }

    /**
     * Any failure on the way, including a cleared weak reference or a missing screen, counts as
     * not visible.
     */
    private boolean isKickBottomVisible() {
        try {
            ConversationScreen convScreen = ChatScreenManager.INSTANCE.getConversationScreen().get();
            return convScreen.getMKickBottomLayout().getVisibility() == View.VISIBLE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removing the marker changes isNewDay for the row after it, since isNewDay returns false
     * right after a marker, so the date flags are recomputed before the full refresh. The pending
     * list, the unread view and the counters are all reset together.
     */
    private void removeUnreadMarker() {
        synchronized (messages) {
            messages.remove(unreadMarker);
        }
        updateShowDateFlags(messages);
        pendingMessages.clear();
        if (callback != null)
            callback.clearUnreadView();
        hasUnreadMarker = false;
        unreadCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list; startSelection catches
     * that case.
     */
    public ZangiMessage getMessageAt(int position) {
        synchronized (messages) {
            return messages.get(position);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * The type returned here must match one of the cases in onCreateViewHolder and
     * onBindViewHolder; any other value falls to the default ConversationItemView row.
     */
    @Override
    public int getItemViewType(int position) {
        return getMessageAt(position).getMsgStrictType(false);
    }

    /**
     * The id is the position itself, so it changes whenever rows are inserted above.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores the jid and type, then rebinds every row because rows read the jid through
     * getConversationJid while binding.
     */
    public void setConversation(String jid, SearchBy type) {
        conversationJid = jid;
        setConversationType(type);
        notifyDataSetChanged();
    }

    /**
     * Rows built on ConversationItemView carry a null messageHolder; only system-invite rows fill
     * it.
     */
    public static class ConversationHolder extends RecyclerView.ViewHolder {
        public MessageHolder messageHolder;

        private ConversationHolder(View v, MessageHolder messageHolder) {
            super(v);
            this.messageHolder = messageHolder;
        }

    }

    private static class EventHolder extends RecyclerView.ViewHolder {
        private EventHolder(View v) {
            super(v);
        }
    }

    private static class UnreadHolder extends RecyclerView.ViewHolder {
        private UnreadHolder(View v) {
            super(v);
        }
    }


    // holder classes
    public class MessageHolder {
        public TextView sectionDate;
        public RelativeLayout cloudLayout;
        public AvatarImageView contactAvatar;
        public RelativeLayout cardRelative;
        public View smallBubble;
        public View mainCard;
        public View systemContainer;
        TextView systemDate;

        /**
         * Refreshed with the bound message's msgId on every bind of a system-invite row.
         */
        private String sectionId;

        void setSectionId(String sectionId) {
            this.sectionId = sectionId;
        }
    }

    // callbacks
    public interface ConversationCallbacks {
        void setScrollToBottomListener(View.OnClickListener listener);

        boolean isUnreadViewHidden();

        void setEmptyPlaceholder(Boolean enabled);

        void clearSelection();

        void scrollToEnd();

        boolean hasPendingSelection();

        void dismissPopups();

        void refreshList();

        void clearUnreadView();

        void notifyDataChanged();

        void onMessageDeleted(ZangiMessage item);

        TextView getUnreadView();

        void openUserProfileInfoPage(String id);

        void scrollToMessageId(long id);

        void setPersonalChat(boolean b);

        void playVoiceMessage(boolean play, ZangiMessage msg);

        void openMedia(View card, ZangiMessage msg, String jid);

        void showAvatarDetail(ZangiMessage msg);

        void showMessageDetail(ZangiMessage msg);

        boolean isInteractive();

        boolean isSelectionActive();
    }

    // Click handlers

    private boolean startSelection(int position, View v) {
        if (ChatScreenManager.INSTANCE.getCurrentConversation() != null
                 && ChatScreenManager.INSTANCE.getCurrentConversation().isFromServer()
                || !callback.isInteractive())
            return false;

        if (getSelectionManager().getMessages().size() == 0) {
            if (position >= getItemCount()) {
                Logger.warning(TAG, "Wrong position, size is " + getItemCount() + " position is" + position);
                return false;
            }

            ZangiMessage message = null;

            // The size check above can go stale if the list shrinks in between, so the lookup is
            // wrapped and a failure ends as a null message.
            try {
                message = getMessageAt(position);
            } catch (Exception ex) {
                Logger.warning(TAG, "Wrong position, error message = " + ex.getMessage());
            }

            if (message == null) return false;

            getSelectionManager().addMessage(message, position);
            // ConversationItemView draws the highlight through its own setBgColor; any other view
            // gets a plain background colour.
            if (v instanceof ConversationItemView) {
                ((ConversationItemView) v).setBgColor(highlightColor);
            } else {
                v.setBackgroundColor(highlightColor);
            }
            return true;
        }
        return false;
    }

    /**
     * The selected messages are cleared before the rows are refreshed, so the rebind, which checks
     * getMessages().contains, draws them without highlight; the stored positions are cleared last
     * because the loop reads them.
     */
    public void refreshSelection() {
        getSelectionManager().clearMessages();
        if (!getSelectionManager().getPositions().isEmpty()) {
            for (int i = 0; i < getSelectionManager().getPositions().size(); i++) {
                refreshItem(getSelectionManager().getPositions().get(i));
            }
        }
        getSelectionManager().clearPositions();
    }

    /**
     * In selected mode a bubble tap toggles the row, otherwise it opens the message menu.
     */
    @Override
    public void bubbleClick(int position, ConversationItemView view, ZangiMessage message) {
        if (!callback.isInteractive()) return;

        if (view.isInSelectedMode()) {
            toggleSelection(position, view);
        } else {
            scheduleMessageMenu(message.getMsg(), context, message);
        }
    }

    @Override
    public void itemsOnLongClickFunctionality(int position, ConversationItemView view) {
        startSelection(position, view);
    }

    @Override
    public void itemsOnClickFunctionality(int position, ConversationItemView view) {
        toggleSelection(position, view);
    }

    /**
     * The same split as bubbleClick: in selected mode the tap toggles, otherwise the media is
     * opened through the callback with the tapped view and the jid.
     */
    @Override
    public void mediaImageClick(int position, ConversationItemView i, ZangiMessage item, View view, String jid) {
        if (!callback.isInteractive()) return;

        if (i.isInSelectedMode()) {
            toggleSelection(position, i);
        } else {
            callback.openMedia(view, item, jid);
        }
    }

    @Override
    public void onAvatarTaped(ZangiMessage msg) {
        callback.showAvatarDetail(msg);
    }

    /**
     * A related id of -1 means the reply refers to no message, so nothing is scrolled.
     */
    @Override
    public void onReplyViewClick(ReplyedView r) {
        if (callback != null && r != null) {
            Long relId = r.getRel();
            if (relId != -1) callback.scrollToMessageId(relId);
        }
    }

    @Override
    public void openUserProfileInfoPage(String id) {
        callback.openUserProfileInfoPage(id);
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Runs getZangiFileInfo on every file message on the background executor while holding the
     * given list's lock; the returned value is discarded here.
     */
    private void preloadFileInfo(final List<ZangiMessage> messages) {
        MainApplication.Companion.getBackgroundExecutor().execute(() -> {
            synchronized (messages) {
                for (ZangiMessage message : messages) {
                    if (message.getMessageType() == MessageType.file) {
                        message.getZangiFileInfo();
                    }
                }
            }
        });
    }

    /**
     * Builds the option menu for a tapped phone number, email address or message text. The text is
     * normalised and matched to a contact on a pool thread, the result is sorted into one of three
     * groups (you, a user found in contacts or by number, anyone else), and the list of string ids
     * is posted back to the main thread. The order in which ids are added is the order the
     * listener receives.
     */
    private void buildMessageOptions(ZangiMessage message) {
        // Read once on the calling thread, because handleLinkClick can overwrite pendingLinkNumber
        // before the pool task runs.
        final String linkText = pendingLinkNumber != null ? pendingLinkNumber : message.getMsg();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String number = PhoneUtils.normalizeNumber(linkText, PhoneUtils.getArmenianZipCode(), false);
            ZangiContact contact = ContactSyncService.getInstance().getContactByNumber(number);
            boolean isSavedContact = true;
            boolean isMe;
            boolean isZangi;
            ContactNumber contactNumber;
            // A contact found in the address book counts as saved, so add_contact is never offered
            // for it.
            if (contact != null) {
                isMe = contact.isMe();
                isZangi = contact.isZangi();
                if (pendingEmailSend) {
                    message.setEmail(message.getMsg());
                }
                contactNumber = null;
            } else {
                // No saved contact: the text is looked up as an email or a number, isMe compares
                // the raw message text with the stored username, and a match from
                // findContactNumber marks the user as found.
                List<String> numbers = new ArrayList<>();
                List<String> emails = new ArrayList<>();
                if (pendingEmailSend) {
                    emails.add(message.getMsg());
                } else {
                    // A number that failed to normalise is passed as an empty string rather than
                    // null.
                    numbers.add(number == null ? "" : number);
                }
                String username = ZangiEngine.getInstance().getConfigService()
                        .getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                isMe = message.getMsg().equals(username);
                contactNumber = PhoneUtils.findContactNumber(emails, numbers, false);
                isZangi = contactNumber != null;
                isSavedContact = false;
            }

            List<Integer> options = new ArrayList<>();
            if (isMe) {
                options.add(R.string.message_from_message);
                options.add(R.string.copy_title_message);
                options.add(R.string.forward_title);
                options.add(R.string.delete);
            } else if (isZangi) {
                if (!isSavedContact && message.isIncoming()) {
                    options.add(R.string.add_contact);
                }
                options.add(R.string.call_from_message);
                if (AppConstants.videoCallEnabled) {
                    options.add(R.string.video_call);
                }
                options.add(R.string.message_from_message);
                // Call-out is left out for email links, since it needs a phone number.
                if (AppConstants.callOutEnabled && !pendingEmailSend) {
                    options.add(R.string.call_out);
                }
                if (AppConstants.callBackEnabled) {
                    options.add(R.string.call_back_from_message);
                }
                options.add(R.string.copy_title_message);
                options.add(R.string.forward_title);
                options.add(R.string.delete);
            } else {
                if (!isSavedContact && message.isIncoming()) {
                    options.add(R.string.add_contact);
                }
                if (!message.isIncoming()) {
                    options.add(R.string.invite);
                }
                if (AppConstants.callOutEnabled && !pendingEmailSend) {
                    options.add(R.string.call_out);
                }
                if (AppConstants.callBackEnabled) {
                    options.add(R.string.call_back_from_message);
                }
                options.add(R.string.copy_title_message);
                options.add(R.string.forward_title);
                options.add(R.string.delete);
            }

            final ContactNumber resultNumber = contactNumber;
            // The listener field is read when the posted task runs on the main thread, so a
            // listener set or cleared in the meantime is the one that is used.
            MainApplication.Companion.getMainHandler().post(() -> {
                ContactSelectionListener listener = this.listener;
                if (listener != null) {
                    listener.onContactSelected(options, message, contact, resultNumber);
                }
            });
        });
    }

    /**
     * While ChatScreenManager locks the selection, the selected messages are kept.
     */
    public void clearSelectionIfNeeded() {
        if(ChatScreenManager.INSTANCE.isSelectionLocked()) return;
        getSelectionManager().clearMessages();
    }

    /**
     * Inserts an older page at the top. The list is changed under its lock, span and file work is
     * sent to the background, and the date flags are recomputed over the whole list, because the
     * row that used to be first may lose its date header. Nothing happens for a null or empty page
     * or when no conversation is current.
     */
    public void prependMessages(List<ZangiMessage> items) {
        if (items == null || items.size() == 0 || ChatScreenManager.INSTANCE.getCurrentConversation() == null) return;
        synchronized (messages) {
            messages.addAll(0, items);
        }

        // Prepare text spans in background
        final List<ZangiMessage> finalItems = items;
        persistMessagesAsync(finalItems);
        preloadFileInfo(finalItems);

        updateShowDateFlags(messages);
        notifyItemRangeInserted(0, finalItems.size());
    }

    /**
     * Position 0 always starts a day. A row right after the unread marker never does, because the
     * marker stands between the two. Otherwise the formatted relative-date labels of this and the
     * previous row are compared as strings.
     */
    private boolean isNewDay(int position, String messageDate) {
        if (position == 0) return true;
        ZangiMessage previousMessage = messages.get(position - 1);
        if (previousMessage.getMessageType() == MessageType.unread) {
            return false;
        } else
            return messages.size() > position - 1 && !formatMessageDate(previousMessage).equals(messageDate);
    }

    /**
     * Returns a label from DateTimeUtils.formatRelativeDate; it needs the context field, so the
     * adapter must have been fully constructed.
     */
    private String formatMessageDate(ZangiMessage m) {
        return DateTimeUtils.formatRelativeDate(context, m.getTime());
    }

    /**
     * Compares the yyyyMMdd strings of both times, so two times count as the same day exactly when
     * those strings match.
     */
    private Boolean isSameDay(long dateFirst, long dateSecond) {
        return dateFormat.format(dateFirst).equals(dateFormat.format(dateSecond));
    }

    /**
     * A message that was sent from this device's own display name, that the selection manager
     * reports as expired, and that is not in a personal chat goes through the confirmation dialog;
     * every other message is removed at once. The first three conditions must be true only while a
     * conversation is current, because isPersonal is called on it.
     */
    public void deleteSingle(ZangiMessage message, boolean deleteForEveryOne) {
        List<ZangiMessage> list = new ArrayList<>();
        list.add(message);
        String phoneMcc = PhoneUtils.getDefaultDisplayName();

        if (message.getFrom() != null && message.getFrom().equals(phoneMcc) && getSelectionManager().isMessageExpired(message) && !ChatScreenManager.INSTANCE.getCurrentConversation().isPersonal()) {
            confirmDeleteMessages(list, deleteForEveryOne);
        } else {
            if (deleteForEveryOne)
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
            removeMessage(message);
        }
    }

    /**
     * The cached spanned HTML is cleared before forwarding; forwardMessage then does nothing while
     * a selection is active.
     */
    public void forwardSingle(ZangiMessage message) {
        message.setmSpannedHtml(null);
        forwardMessage(message);
    }

    /**
     * Opens the delete dialog and reacts to the chosen label by comparing strings. "Delete for me"
     * removes every message locally, first asking for a data refresh for voice messages and
     * posting FILE_DELETED for the rest. "Delete everywhere" closes this dialog and opens a second
     * confirmation. Any other label is ignored.
     */
    private void confirmDeleteMessages(List<ZangiMessage> list, boolean deleteForEveryOne) {

        DialogUtils.showCacheDialog(context, new Object(), AlertDialogHelper.AlertType.DELETE_MESSAGE, new AlertDialogHelper.Listener() {
            @Override
            public void onItemSelected(String msg) {
                if (context.getString(R.string.delete_for_me).equals(msg)) {
                    for (ZangiMessage m : list) {

                        if (m.getMessageType() == MessageType.voice) {
                            callback.notifyDataChanged();
                        } else {
                            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.FILE_DELETED, m);
                        }
                        removeMessage(m);
                    }
                    if(!ChatScreenManager.INSTANCE.isSelectionLocked()) {
                        getSelectionManager().clearMessages();
                    }
                    if (deleteForEveryOne)
                        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));

                    DialogUtils.dismissCurrentDialog();
                } else if (context.getString(R.string.delete_message_everywhere).equals(msg)) {
                    DialogUtils.dismissCurrentDialog();
                    showDeleteEverywhereDialog(list, deleteForEveryOne);
                }
            }

            @Override
            public void onItemIndexSelected(int index) {

            }

            @Override
            public void onItemsSelected(List<String> countryList) {

            }
        });
    }

    /**
     * Second confirmation for deleting everywhere. Cancel only clears the selection and redraws.
     * Delete removes each message's local files by type and then hands the whole list to the
     * messaging service; rows are not removed from this adapter's list inside this method.
     */
    private void showDeleteEverywhereDialog(final List<ZangiMessage> list, final boolean deleteForEveryOne) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(context.getResources().getString(R.string.delete_message_everywhere));
        builder.setMessage(context.getResources().getString(R.string.delete_every_where_message));
        builder.setNegativeButton(context.getResources().getString(R.string.cancel).toUpperCase(), (dialog, id) -> {
            if(!ChatScreenManager.INSTANCE.isSelectionLocked()) {
                getSelectionManager().clearMessages();
            }
            notifyDataSetChanged();
        });
        builder.setPositiveButton(context.getResources().getString(R.string.delete).toUpperCase(), (dialog, id) -> {
            if (deleteForEveryOne)
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));

            for (ZangiMessage message : list) {
                switch (message.getMessageType()) {
                    case text:
                        // For text messages the file at the image URL, when one is set, is
                        // deleted.
                        if (!TextUtils.isEmpty(message.getImageUrl())) {
                            String path = message.getImageUrl();
                            File newFile = new File(path);
                            if (newFile.exists()) {
                                newFile.delete();
                            }
                        }
                        break;
                    case voice:
                        // A voice message can leave two files: a temp copy named by msgId and file
                        // name, and a stored copy, which is msgId plus ".m4a" in the incoming
                        // directory for received messages and the file path for sent ones.
                        String soundPath = StoragePaths.INSTANCE.getTempDir() + message.getMsgId() + message.getFileName();
                        File soundFile = new File(soundPath);
                        if (soundFile.exists()) soundFile.delete();
                        soundPath = message.isIncoming() ?
                                StoragePaths.INSTANCE.getIncomingDirAlias() + message.getMsgId() + ".m4a" :
                                message.getFilePath();
                        soundFile = new File(soundPath);
                        if (soundFile.exists()) soundFile.delete();
                        break;
                    case video:
                    case image:
                        // For images and videos the thumbnail is always deleted; received ones
                        // also have a msgId.jpg copy in the incoming directory. The in-memory
                        // bitmap is dropped and FILE_DELETED is posted so other views forget the
                        // item.
                        String bitPath = message.getThumbPath();
                        File bitFile = new File(bitPath);
                        if (bitFile.exists()) bitFile.delete();

                        if (message.isIncoming()) {
                            bitPath = StoragePaths.INSTANCE.getIncomingDirAlias() + message.getMsgId() + ".jpg";
                            bitFile = new File(bitPath);
                            if (bitFile.exists()) bitFile.delete();
                        }
                        BitmapCache.INSTANCE.removeBitmap(message.getMsgId());
                        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.FILE_DELETED, message);
                        break;
                }
            }
            NotificationHelper.getInstance().getMessagingService().deleteMessages(list);
            if(!ChatScreenManager.INSTANCE.isSelectionLocked()) {
                getSelectionManager().clearMessages();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The width is set after show() so it applies to the window the dialog has just created.
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.setCurrentDialog(dialog);
    }

    @Override
    public void forwardMessage(ZangiMessage msg) {
        if (hasSelection()) return;

        ArrayList<ZangiMessage> list = new ArrayList<>();
        list.add(msg);
        forwardMessages(list);
    }

    /**
     * Forwards either the given list or, when it is null, the live selection. The list is sorted
     * in place, so the selection's own order changes too. File messages need permission request
     * 1007 to be granted, and a refusal ends the call without a message. If any local file is
     * missing, a dialog is shown, the selection is cleared, and nothing is forwarded; otherwise
     * the sorted ids open the forward screen.
     */
    public void forwardMessages(List<ZangiMessage> msgs) {
        if (msgs == null)
            msgs = getSelectionManager().getMessages();

        ArrayList<String> msgIds = new ArrayList<>(msgs.size());
        int missedCount = 0;

        Collections.sort(msgs);

        for (ZangiMessage message : msgs) {
            msgIds.add(message.getMsgId());
            if (message.isFileMessage()) {
                if (!PermissionHelper.checkPermission(activity, 1007, true, (perms, results) -> {
                })) {
                    return;
                }

                if (message.getMessageType() == MessageType.file && message.isIncoming()) {
                    // A received file is looked up as its name, a dot and its type inside the
                    // incoming directory; any other file message is checked at its own file path.
                    String fileTo = StoragePaths.INSTANCE.getIncomingDirAlias() + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                    File file = new File(fileTo);
                    if (!file.exists()) {
                        missedCount++;
                    }
                } else {
                    File file = new File(message.getFilePath());
                    if (!file.exists()) {
                        missedCount++;
                    }
                }
            }
        }
        if (missedCount != 0) {
            DialogUtils.showMessageDialog(context, R.string.deleted_item_forward, true);
            getSelectionManager().clearMessages();
            notifyDataSetChanged();
            return;
        }
        openForwardScreen(msgIds);
    }

    /**
     * Needs at least one selected message, because the first one is read without a check.
     */
    public void showSelectedInfo() {
        openChatScreen(getSelectionManager().getMessages().get(0));
    }

    /**
     * Plays the first selected message and then clears the selection's highlight through
     * refreshSelection.
     */
    public void playSelectedVoice() {
        if (!getSelectionManager().getMessages().isEmpty()) {
            ZangiMessage msg = getSelectionManager().getMessages().get(0);
            callback.playVoiceMessage(true, msg);
            refreshSelection();
        }
    }

    /**
     * Joins the selected messages in sorted order with newlines and removes the final newline
     * before copying. Example: "hi" and "yo" become "hi\nyo\n", then "hi\nyo". The selection is
     * cleared afterwards and every row is redrawn.
     */
    public void copySelectedText() {

        List<ZangiMessage> list = getSelectionManager().getMessages();
        Collections.sort(list);

        String text = "";
        for (ZangiMessage m : list) {
            text += m.getMsg() + "\n";
        }
        text = UIUtils.removeTrailingChar(text, '\n');

        CallUtils.copyToClipboard(activity, "conversation_text", text);
        getSelectionManager().clearMessages();
        notifyDataSetChanged();
    }

    /**
     * Opens the group message status screen with the message's chat jid and msgId as arguments.
     */
    private void openChatScreen(ZangiMessage msg) {
        Bundle args = new Bundle();
        args.putString("com.zalrebex.sociosnetwork.c_jid", msg.getChat());
        args.putString("com.zalrebex.sociosnetwork.msg_id", msg.getMsgId());
        NotificationHelper.getInstance().getAudioHelper().openScreen(GroupMessageStatusFragment.class, args);
    }

    public void openMessageInfo(ZangiMessage message) {
        openChatScreen(message);
    }

    /**
     * Adds a new message to the conversation.
     *
     * @param message new ZangiMessage message
     */
    public void appendMessage(ZangiMessage message) {

        // binarySearch depends on the list being in compareTo order, which insertSorted maintains;
        // a hit means the message is already shown, so a duplicate delivery is dropped before
        // anything else runs.
        synchronized (messages) {
            if (messages != null) {
                if (Collections.binarySearch(this.messages, message) >= 0) {
                    return;
                }
            }
            // group_create messages may be placed at index 0 when they are older than every other
            // row; any other message older than all rows is not inserted at all.
            boolean groupCreate = message.getMessageType() == MessageType.group_create;
            insertSorted(this.messages, message, groupCreate);
        }

        if (message.isIncoming()) {
            Intent intent = new Intent();
            intent.putExtra("number", message.getFrom());
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION, intent);
        }
        // Without a screen both positions stay 0, which the checks below treat as the top of the
        // list.
        int last = 0;
        int first = 0;
        if (screen != null) {
            last = screen.linearLayoutManager.findLastVisibleItemPosition();
            first = screen.linearLayoutManager.findFirstVisibleItemPosition();
        }

        // A first visible position of 0, or -1 when nothing has been laid out, asks the screen to
        // refresh its list.
        if ((first == 0 || first == -1) && callback != null && ChatScreenManager.INSTANCE.getCurrentConversation() != null) {
            callback.refreshList();
        }

        final int messageIndex = messages.indexOf(message);

        boolean markerAdded = false;
        // Incoming message arrived below the visible area
        if (message.isIncoming() && !messages.isEmpty() && (messageIndex - last) > 1) {
            if (callback != null)
                callback.setScrollToBottomListener(scrollToBottomListener);

            // Example: with the last visible row at 20 and the new message at 23, 23 - 20 = 3 > 1,
            // so it is kept as pending and the scroll-to-bottom button is set. Pending messages
            // use the group flag so an older arrival is still added at the start.
            insertSorted(pendingMessages, message, true);

            // The marker goes in front of all pending messages and only once. Example: 30 rows
            // after the insert and 1 pending message give 30 - 1 = 29, so the marker lands just
            // before the new message, which then moves down to index 30.
            if (!hasUnreadMarker) {
                markerAdded = true;
                synchronized (messages) {
                    // Adding the marker before new incoming messages
                    messages.add(messages.size() - pendingMessages.size(), unreadMarker);
                }
                hasUnreadMarker = true;
            }

            // A message at or below the last visible row makes the newest pending message the
            // anchor; otherwise the oldest pending message is.
            if (messageIndex >= last) {
                anchorMessage = pendingMessages.get(pendingMessages.size() - 1);
            } else {
                anchorMessage = pendingMessages.get(0);
            }
        }

        // Prepare text spans in background
        saveMessageAsync(message);

        // The day check uses the last position, which is the message's own index when it sorted to
        // the end of the list.
        String date = formatMessageDate(message);
        boolean isNewDay = isNewDay(messages.size() - 1, date);

        // Set date information
        if (isNewDay) {
            message.setShowDate(true);
        } else if (message.getMessageType() == MessageType.group_create) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }

        // Play sound
        if (isChatSoundEnabled()) {
            // Incoming messages play the receive sound; outgoing voice and file messages play the
            // send sound; other outgoing messages are silent.
            if (message.isIncoming()) {
                NotificationHelper.getInstance().getSoundService().playSound(R.raw.receive_message);
            } else if (
                    message.getMessageType() == MessageType.voice
                            || message.getMessageType() == MessageType.file
            ) {
                NotificationHelper.getInstance().getSoundService().playSound(R.raw.send_voice_message);
            }
        }

        // The position passed is the inserted row's index (the whole list is reloaded when the
        // unread marker was added too), and the previous row is refreshed so its avatar and
        // grouping can change.
        final int insertedIndex = messages.indexOf(message);
        if (markerAdded) notifyDataSetChanged(); else notifyItemInserted(insertedIndex);
        refreshItem(insertedIndex - 1);

        // Must run after the insert notification, because it reads getItemCount to find the final
        // row.
        scrollToNewMessage(message);
    }

    /**
     * Outgoing messages always jump to the end. Incoming ones do so only when the last visible row
     * is the one before the end, so a reader already at the bottom keeps following and one
     * scrolled up stays put. The screen must be set.
     */
    private void scrollToNewMessage(ZangiMessage message) {
        if (message != null && !message.isIncoming()) {
            screen.recyclerView.scrollToPosition(getItemCount() - 1);
        } else if (screen.linearLayoutManager.findLastVisibleItemPosition() == getItemCount() - 2) {
            screen.recyclerView.scrollToPosition(getItemCount() - 1);
        }
    }

    /**
     * Scans from the end for the first element the message does not sort before, and inserts right
     * after it, so equal items keep their arrival order. Example with compareTo ranks [1, 3, 5]
     * and a new 4: the scan stops at 3 and the list becomes [1, 3, 4, 5]. An empty list simply
     * receives the message; one older than every element is added at index 0 only when isGroup is
     * true. The method locks the adapter itself, the same monitor used by updateMessageById.
     */
    private synchronized void insertSorted(List<ZangiMessage> list, ZangiMessage message, boolean isGroup) {
        boolean isOpened = false;
        for (int i = list.size() - 1; i >= 0; --i) {
            if (message.compareTo(list.get(i)) >= 0) {
                list.add(i + 1, message);
                isOpened = true;
                break;
            }
        }

        if (!isOpened && list.isEmpty()) {
            list.add(message);
            isOpened = true;
        }

        // Older than every message in the list: added at the start only when requested
        if (!isOpened && isGroup) {
            list.add(0, message);
        }
    }

    /**
     * With reset the given list becomes the backing list and the presenter's list; without it the
     * new messages are appended at the end as they come, unsorted. A null argument counts as an
     * empty list.
     */
    public void setMessages(List<ZangiMessage> newMessages, boolean reset) {
        if (newMessages == null) newMessages = new ArrayList<>();

        synchronized (messages) {
            if (reset) {
                messages = newMessages;
                presenter.setMessages(newMessages);
            } else {
                messages.addAll(newMessages);
            }
            // An empty list shows the personal-chat state instead of refreshing.
            if (callback != null) {
                if (messages.size() == 0 && ChatScreenManager.INSTANCE.getCurrentConversation() != null) {
                    callback.setPersonalChat(ChatScreenManager.INSTANCE.getCurrentConversation().isPersonal());
                } else {
                    callback.refreshList();
                }
            }

            // The marker goes in front of the newest unreadCount messages. Example: 50 rows and 5
            // unread give index 45. With 0 unread the index equals the size and with unreadCount
            // at or above the size it is 0 or less; in both cases no marker is added and
            // unreadCount is kept.
            final int size = messages.size();
            int index = size - unreadCount;

            if (
                    index > 0
                            && index < size
            ) {
                // Adding the marker before the unread messages
                messages.add(index, unreadMarker);
                if (size >= unreadCount) {
                    hasUnreadMarker = true;
                    unreadCount = 0;
                } else {
                    hasUnreadMarker = true;
                    unreadCount = 0;
                }
            }
        }

        // Preloads file info for the given page only, which is the whole list after a reset.
        preloadFileInfo(newMessages);

        if (selectionManager != null) {
            getSelectionManager().clearMessages();
        }

        notifyDataSetChanged();
    }

    /**
     * Looks up the row from the end by msgId and puts msg in its place, first copying the old
     * row's showDate and firstInGroup so the layout flags survive the swap. A selection that holds
     * the same msgId gets the new instance, or loses it when the new type is delete. Returns the
     * row index or -1, and an exception after the swap is swallowed, leaving the new message in
     * the list.
     */
    public int updateMessageById(final ZangiMessage msg) {
        if (msg == null || messages == null) return -1;
        int index = -1;
        // This locks the adapter object, not the list, so it shares a monitor with insertSorted
        // rather than with the methods that lock messages.
        synchronized (this) {
            Logger.info(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            for (int i = this.messages.size() - 1; i >= 0; --i) {
                ZangiMessage item = this.messages.get(i);
                if (item.getMsgId().equals(msg.getMsgId())) {
                    index = i;

                    msg.setShowDate(item.isShowDate());
                    msg.setFirstInGroup(item.isFirstInGroup());
                    this.messages.set(i, msg);

                    try {
                        notifyItemChanged(i);

                        // The selection copy is synced only while the selection holds messages. The
                        // replacement is stored in the selection, or a delete removes it, so the
                        // selection never keeps a stale instance.
                        if (!getSelectionManager().isEmpty()) {
                            for (int j = getSelectionManager().getMessages().size() - 1; j >= 0; --j) {
                                ZangiMessage selItem = getSelectionManager().getMessages().get(j);
                                if (selItem.getMsgId().equals(msg.getMsgId())) {
                                    if (msg.getMessageType() == MessageType.delete) {
                                        if (getSelectionManager().getMessages().contains(selItem)) {
                                            getSelectionManager().removeMessage(selItem, -1);
                                        }
                                    } else {
                                        getSelectionManager().getMessages().set(j, msg);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Copies only the status and the seen flag into the message already in the list, so the shown
     * instance and its cached layout stay the same. The refresh is posted to the main handler, so
     * the caller may run on any thread.
     */
    public void updateMessageStatus(final ZangiMessage message) {
        if (message == null || messages == null) return;
        synchronized (messages) {
            List<ZangiMessage> buffer = this.messages;
            int size = buffer.size();
            for (int i = size - 1; i >= 0; --i) {
                if (buffer.get(i).getMsgId().equals(message.getMsgId())) {
                    buffer.get(i).setStatus(message.getStatus());
                    buffer.get(i).setSeen(message.isSeen());

                    // Marshaling to UI thread
                    final int index = i;
                    MainApplication.Companion.getMainHandler().post(() -> {
                        refreshItem(index);
                    });
                    break;
                }
            }
        }
    }

    /**
     * Click and long-click handlers read the message and position from the view at the time of the
     * tap, so they stay correct when the view is rebound to another row. A tap on the unread row
     * removes the marker.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The default view type is ConversationItemView. The two system invite types differ only in
        // whether the main card is shown.
        switch (type) {
            default: {
                ConversationItemView v = new ConversationItemView(context, activity, showAvatars, presenter, this);
                v.setMSelectionManager(getSelectionManager());
                final ConversationHolder view = new ConversationHolder(v, null);

                v.setOnClickListener(clickedView -> onBubbleClick(v.getMessage(), view, v.getPosition()));

                v.setOnLongClickListener(pressedView -> startSelection(v.getPosition(), v));

                v.setLinkMovementMethodClickListener(linkClickListener);

                return view;
            }
            case ZangiMessage.MESSAGE_TYPE_UNREAD_INFO: {
                UnreadInfoItem v = new UnreadInfoItem(context, presenter);
                v.setOnClickListener(clickedView -> removeUnreadMarker());

                return new UnreadHolder(v);
            }
            case ZangiMessage.MESSAGE_TYPE_STRICT_EVENT: {
                EventItem v = new EventItem(context);
                return new EventHolder(v);
            }
            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_INVITE:
            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED: {
                SystemInviteHolder systemViewHolder = new SystemInviteHolder();
                View v = inflateSystemInviteLayout(systemViewHolder);
                return new ConversationHolder(v, systemViewHolder);
            }
        }
    }

    /**
     * Binds one row. It first copies a sender email into a one-to-one conversation that has none
     * and saves it, hides the unread view when the anchor row appears, and recomputes run flags
     * over the whole list for group messages. It then fills the row by type and finally draws or
     * clears the selection highlight.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ZangiMessage message = getMessageAt(position);
        boolean shouldShowAvatar = shouldShowAvatar(position, message);
        boolean bindSelection = true;
        boolean bubbleClickable = true;

        final Conversation c = ChatScreenManager.INSTANCE.getCurrentConversation();
        // Only incoming messages fill the conversation's email, and only while the conversation
        // has none yet, so the first such message seen in binding wins.
        if (c != null && !c.isGroup() && TextUtils.isEmpty(c.getDisplayEmail()) && !TextUtils.isEmpty(message.getEmail())) {
            if (message.isIncoming()) {
                c.setDisplayEmail(message.getEmail());
                ZangiEngine.getInstance().getTransportService().updateConversation(c);
            }
        }

        // Hide unread view if selected message is visible
        if (
                callback != null
                 && callback.getUnreadView() != null
                 && anchorMessage != null
                 && message.getMsgId().equals(anchorMessage.getMsgId())
                 && callback.getUnreadView().getVisibility() == View.VISIBLE
                 && !callback.isUnreadViewHidden()
        ) {
            // Once the anchor row is on screen the reader has reached the new messages, so the
            // pending list is dropped together with the unread view.
            callback.getUnreadView().setVisibility(View.GONE);
            pendingMessages.clear();
        }

        if (message.isGroup()) {
            updateFirstInGroupFlags();
        }

        switch (holder.getItemViewType()) {
            // Message rows set bubbleClickable to false, which sends them to the
            // ConversationItemView branch below, where the cache, message and position used by the
            // view's click handlers are set.
            case ZangiMessage.MESSAGE_TYPE_STRICT_MESSAGE: {
                bindItemDate(message, (ConversationItemView) holder.itemView, position);
                if (c != null) {
                    message.setPersonal(c.isPersonal());
                }
                MessageCache cache = MessageCache.Companion.takeOrLoad(message.getMsgId(), message, true);
                ConversationItemView mv = (ConversationItemView) holder.itemView;

                mv.updateItem(message, shouldShowAvatar, holder.getItemViewType(), position,
                        getConversationJid(), cache);
                bubbleClickable = false;
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_STRICT_EVENT: {
                final EventHolder view = (EventHolder) holder;

                bindEventDate(message, (EventItem) view.itemView, position);
                ((EventItem) view.itemView).updateItem(message);
                bindSelection = false;
                bubbleClickable = false;
                break;
            }
            case ZangiMessage.MESSAGE_TYPE_UNREAD_INFO: {
                final UnreadHolder view = (UnreadHolder) holder;
                ((UnreadInfoItem) view.itemView).configure(position);
                bindSelection = false;
                bubbleClickable = false;
                break;
            }

            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_INVITE:
                SystemInviteHolder systemInviteHolder = (SystemInviteHolder) ((ConversationHolder) holder).messageHolder;
                systemInviteHolder.setSectionId(message.getMsgId());
                configureSystemInvite(message, systemInviteHolder, position, true);
                updateSystemInvite(message, systemInviteHolder, position, true, shouldShowAvatar);
                bindSelection = false;
                break;

            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED:
                SystemInviteHolder systemInviteHolder1 = (SystemInviteHolder) ((ConversationHolder) holder).messageHolder;
                systemInviteHolder1.setSectionId(message.getMsgId());
                configureSystemInvite(message, systemInviteHolder1, position, false);
                updateSystemInvite(message, systemInviteHolder1, position, false, shouldShowAvatar);
                bindSelection = false;
                break;


        }
        // Only system-invite rows reach this branch. They keep bindSelection false, so no click
        // listeners are added here, but their cloud layout still shows the highlight when the
        // message is selected.
        if (bubbleClickable) {
            MessageHolder messageHolder = ((ConversationHolder) holder).messageHolder;

            if (messageHolder != null) {

                if (bindSelection && messageHolder.cloudLayout != null) {
                    messageHolder.cloudLayout.setOnClickListener(v -> onMessageClick(message, messageHolder, position));

                    messageHolder.cloudLayout.setOnLongClickListener(v -> startSelection(position, messageHolder.cloudLayout));
                }

                if (messageHolder.cloudLayout != null) {
                    if (selectionManager != null && getSelectionManager().getMessages().contains(message)) {
                        messageHolder.cloudLayout.setBackgroundColor(highlightColor);
                    } else {
                        messageHolder.cloudLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } else {
            // Event and unread rows set bindSelection to false and skip this block entirely, so
            // they never show a highlight.
            ConversationItemView mv = null;
            if (bindSelection) {
                String msgId = message.getMsgId();
                MessageCache cache = MessageCache.Companion.takeOrLoad(msgId, message, true);
                ConversationItemView v = (ConversationItemView) holder.itemView;
                mv = v;
                v.setCalculationObj(cache);
                v.setMessage(message);
                v.setPosition(position);
            }
            if (mv != null) {
                if (selectionManager != null && getSelectionManager().getMessages().contains(message)) {
                    mv.setBgColor(highlightColor);
                } else {
                    mv.setBgColor(0);
                }
            }
        }
        // The row's own background is always cleared, because selection is drawn on the bubble or
        // through setBgColor, never on the item view.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }


    // Helper methods
    private boolean shouldShowAvatar(int position, ZangiMessage message) {
        if (message.isInfoMessage()) {
            return false;
        }
        if (position + 1 < messages.size()) {
            ZangiMessage nextMessage = messages.get(position + 1);
            if (
                    (
                            nextMessage.getMessageType().getValue() >= MessageType.group_create.getValue()
                                    && nextMessage.getMessageType().getValue() <= MessageType.kick.getValue())
                            || nextMessage.getMessageType() == MessageType.delete
                            || nextMessage.getMessageType() == MessageType.group_delete) {
                return true;
            }
            if (nextMessage.isIncoming() != message.isIncoming()) {
                return true;
            }
            return message.getFrom() != null && !message.getFrom().equals(nextMessage.getFrom());
        }
        return true;
    }

    /**
     * Uses the calendar-day check with isSameDay, not the relative labels used by isNewDay; any
     * previous row counts, including the unread marker with its creation time.
     */
    private void bindItemDate(ZangiMessage message, ConversationItemView holder, int position) {
        if (position == 0) {
            message.setShowDate(true);
        } else {
            ZangiMessage pm = messages.get(position - 1);
            long previousDate = pm.getTime();
            if (!isSameDay(message.getTime(), previousDate)) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }
        if (message.isShowDate()) {
            holder.getSectionNameByDate().setVisibility(View.VISIBLE);
            holder.getSectionNameByDate().setText(formatMessageDate(message));
        } else {
            if (holder.getMSectionNameByDate() != null) {
                holder.getSectionNameByDate().setVisibility(View.GONE);

            }
        }
    }

    /**
     * Same day rule as bindItemDate, applied to event rows and their header view.
     */
    private void bindEventDate(ZangiMessage message, EventItem holder, int position) {
        if (position == 0) {
            message.setShowDate(true);
        } else {
            ZangiMessage pm = messages.get(position - 1);
            long previousDate = pm.getTime();
            if (!isSameDay(message.getTime(), previousDate)) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }
        if (message.isShowDate()) {
            holder.getSectionNameByDate().setVisibility(View.VISIBLE);
            holder.getSectionNameByDate().setText(formatMessageDate(message));
        } else {
            if (holder.get_sectionNameByDate() != null) {
                holder.getSectionNameByDate().setVisibility(View.GONE);

            }
        }
    }

    /**
     * Returns the presenter's smile cache map itself.
     */
    public Map<String, Spanned> getSpannedHtmlCache() {
        return presenter.getSmileCache();
    }

    /**
     * Used by system-invite rows; the decision comes from isNewDay, so a row right after the
     * unread marker shows no date.
     */
    private void bindSectionDate(ZangiMessage message, MessageHolder holder, int position) {
        boolean isNewDay = isNewDay(position, formatMessageDate(message));

        if (isNewDay) {
            message.setShowDate(true);
        } else {
            message.setShowDate(false);
        }
        if (message.isShowDate()) {
            holder.sectionDate.setVisibility(View.VISIBLE);
            holder.sectionDate.setText(formatMessageDate(message));
        } else {
            holder.sectionDate.setVisibility(View.GONE);
        }
    }


    /**
     * The order matters: incoming stickers take their own path, then an active selection toggles,
     * then a selection pending on the screen is cleared, and only then does the message menu open.
     */
    private void onMessageClick(ZangiMessage message, MessageHolder holder, int position) {
        if (message.getMessageType() == MessageType.sticker && message.isIncoming()) {
            openStickerIfReady(message, holder, position);
        } else if (hasSelection()) {
            toggleSelection(position, holder.cloudLayout);
        } else if (callback.hasPendingSelection()) {
            callback.clearSelection();
        } else {
            scheduleMessageMenu(message.getMsg(), context, message);
        }
    }

    /**
     * A sticker's menu opens only when the download info exists and either its numeric id is below
     * 2000 or its image file is already on disk; otherwise the tap does nothing.
     */
    private void openStickerIfReady(ZangiMessage message, MessageHolder holder, int position) {
        if (hasSelection()) {
            toggleSelection(position, holder.cloudLayout);
        } else {
            StickerServiceImpl.StickerPathInfo stickerInfo = presenter.getStickerService().getStickerDownload(message.getMsgInfo());
            if (stickerInfo == null) return;

            File stickerFile = presenter.getStickerService().getStickerFile(stickerInfo.getImageFileName(true), context);

            if (Integer.parseInt(stickerInfo.getStickerId()) < 2000 || stickerFile.exists()) {
                scheduleMessageMenu(message.getMsg(), context, message);
            }
        }
    }

    /**
     * Uses the same guard as startSelection, then the same order as onMessageClick, applied to the
     * whole row view.
     */
    private void onBubbleClick(ZangiMessage message, ConversationHolder holder, int position) {
        if (ChatScreenManager.INSTANCE.getCurrentConversation() != null
                 && ChatScreenManager.INSTANCE.getCurrentConversation().isFromServer()
                || !callback.isInteractive())
            return;

        if (message == null) return;

        if (message.getMessageType() == MessageType.sticker && message.isIncoming()) {
            openStickerFromView(message, holder.itemView, position);
        } else if (hasSelection()) {
            toggleSelection(position, holder.itemView);
        } else if (callback.hasPendingSelection()) {
            callback.clearSelection();
        } else {
            scheduleMessageMenu(message.getMsg(), context, message);
        }
    }

    private void openStickerFromView(ZangiMessage message, View view, int position) {
        if (hasSelection()) {
            toggleSelection(position, view);
        } else {
            StickerServiceImpl.StickerPathInfo stickerInfo = presenter.getStickerService().getStickerDownload(message.getMsgInfo());
            if (stickerInfo == null) return;

            File stickerFile = presenter.getStickerService().getStickerFile(stickerInfo.getImageFileName(true), context);

            if (Integer.parseInt(stickerInfo.getStickerId()) < 2000 || stickerFile.exists()) {
                scheduleMessageMenu(message.getMsg(), context, message);
            }
        }
    }

    /**
     * The system container holds the BuildViewSystemInvite added in inflateSystemInviteLayout,
     * which is why the cast holds.
     */
    private void configureSystemInvite(ZangiMessage message, SystemInviteHolder holder, int position, boolean showMainCard) {
        BuildViewSystemInvite systemView = (BuildViewSystemInvite) holder.systemContainer;
        systemView.configureView(message, getConversationJid(), position, holder, linkClickListener, showMainCard);
    }

    /**
     * The row is updated first and then its section date is set from isNewDay.
     */
    private void updateSystemInvite(ZangiMessage message, SystemInviteHolder holder, int position, boolean showMainCard, boolean showAvatar) {
        BuildViewSystemInvite systemView = (BuildViewSystemInvite) holder.systemContainer;
        systemView.updateItem(message, holder, position, showMainCard, showAvatar);
        bindSectionDate(message, holder, position);
    }

    /**
     * Builds a system-invite row inside an IncomingMessagesContainer and records each child view
     * in the holder once. From Lollipop on the main card is a CardView, on older versions a
     * RelativeLayout, and the invite view is added to whichever it is.
     */
    private View inflateSystemInviteLayout(SystemInviteHolder holder) {
        LinearLayout layout = new IncomingMessagesContainer(context, showAvatars);
        BuildViewSystemInvite systemInvite = new BuildViewSystemInvite(context, presenter);
        holder.sectionDate = (TextView) layout.findViewById(R.id.incoming_messages_group_text);
        holder.cloudLayout = (RelativeLayout) layout.findViewById(R.id.incoming_messages_cloud_layout);
        holder.contactAvatar = (AvatarImageView) layout.findViewById(R.id.incoming_messages_contact_avatar);
        holder.cardRelative = (RelativeLayout) layout.findViewById(R.id.incoming_messages_card_relative);
        holder.smallBubble = layout.findViewById(R.id.incoming_messages_small_bubble);
        View mainCard = layout.findViewById(R.id.incoming_messages_main_card);
        holder.mainCard = mainCard;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((CardView) mainCard).addView(systemInvite);
        } else {
            ((RelativeLayout) mainCard).addView(systemInvite);
        }
        holder.systemContainer = layout.findViewById(R.id.system_message_container);
        holder.systemContactName = (TextView) layout.findViewById(R.id.system_contact_name);
        holder.systemIncomingMessage = (TextView) layout.findViewById(R.id.system_incoming_message);
        holder.systemLinkDescription = (TextView) layout.findViewById(R.id.system_link_description);
        holder.systemInviteButton = (TextView) layout.findViewById(R.id.system_invite_button);
        holder.systemThankText = (TextView) layout.findViewById(R.id.system_thank_text_view);
        holder.systemDate = (TextView) layout.findViewById(R.id.system_message_date);
        return layout;
    }

    /**
     * Deletes one message from the list, the screen and storage. If it carried the date header and
     * another row follows, that row inherits the header, so with [A(date), B] B shows the date
     * after A is removed. The first row with the same msgId is removed, the visible child is
     * hidden, the row now at that index is rebound, and the transport deletes the message and any
     * grouped ids. A conversation whose last message id is 0 is deleted, and for a group the
     * activity is finished.
     */
    private void removeMessage(ZangiMessage message) {
        // The index is taken before the lock and after the removal names the row that moved into
        // this slot.
        int index = messages.indexOf(message);
        synchronized (messages) {
            if (messages.size() >= 2 && index < messages.size() - 1 && message.isShowDate()) {
                messages.get(index + 1).setShowDate(true);
            }

            Iterator<ZangiMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                if (message.getMsgId().equals(iterator.next().getMsgId())) {
                    iterator.remove();
                    break;
                }
            }

            notifyDataSetChanged();
        }

        View v = null;
        if (screen != null) {
            final int first = screen.linearLayoutManager.findFirstVisibleItemPosition();
            // Children are indexed from the first visible row, so adapter index minus first
            // visible row finds the on-screen view; off-screen rows give null.
            v = screen.recyclerView.getChildAt(index - first);
        }
        if (v != null) {
            v.setVisibility(View.GONE);
            if (screen != null)
                screen.recyclerView.removeViewInLayout(v);
        }

        if (index < messages.size() && index > -1) {
            updateMessageById(messages.get(index));
        }

        final Conversation conv = NotificationHelper.getInstance().getConversationStore().getConversationByJid(message.getChat());
        if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
            ZangiEngine.getInstance().getTransportService().deleteGroupedMessages(message, message.getMessagesIdsList());
        }

        ZangiEngine.getInstance().getTransportService().deleteMessageById(message.getMsgId());

        if (conv != null) {
            Long lastMessageId = conv.getLastMessageId();
            if (lastMessageId != null && lastMessageId == 0) {
                NotificationHelper.getInstance().getConversationStore().deleteConversation(conv);
                if (conv.isGroup()) {
                    activity.finish();
                }
            }
        }

        ZangiMessage newMsg = conv != null
                ? ZangiEngine.getInstance().getTransportService().getLastMessage(conv.getConversationJid())
                : null;

        if (newMsg != null) {
            // The conversation's update time is set 1 ms before its new last message.
            conv.setLastUpdateDate(newMsg.getTime() - 1);
            ZangiEngine.getInstance().getTransportService().updateConversationLastMessage(conv, newMsg, null);
        }

        if (screen != null) {
            final int last = screen.linearLayoutManager.findLastVisibleItemPosition();
            // A marker left sitting at the last visible row after a removal is taken out too.
            if (messages.indexOf(unreadMarker) == last) {
                removeUnreadMarker();
            }
        }

        if (conv != null) {
            BadgeManager.INSTANCE.refreshBadge();
        }

        if (callback != null) {
            if (messages.size() == 0 && ChatScreenManager.INSTANCE.getCurrentConversation() != null) {
                callback.setPersonalChat(ChatScreenManager.INSTANCE.getCurrentConversation().isPersonal());
                callback.scrollToEnd();
            } else {
                callback.refreshList();
            }
        }

        // Every removal ends with a CONVERSATION_CHANGED broadcast that carries the chat jid.
        final Intent intent = new Intent();
        intent.putExtra("com.zalrebex.sociosnetwork.c_jid", message.getChat());
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONVERSATION_CHANGED, intent);
    }

    /**
     * Only records the id on the presenter; nothing is loaded or scrolled here.
     */
    public void ensureMessageLoaded(long id) {
        presenter.setSelectedMessageId(id);
    }

    /**
     * The position argument is ignored; the row is found again by msgId.
     */
    @Override
    public void updateLinkItem(ZangiMessage message, int pos) {
        updateMessageById(message);
    }

    public void setListener(ContactSelectionListener listener) {
        this.listener = listener;

    }

    /**
     * Both pending link flags are reset first, so a previous tap never affects this one. "http"
     * links open in a viewer as a new task. "tel:" links need more than 12 characters:
     * "tel:123456789" has 13 and passes, while "tel:12345678" has 12 and is ignored. A number that
     * formats stores the raw digits for the menu. "mailto:" links need more than 10 characters, so
     * at least 4 after the prefix. "minutes" opens the free-minutes screen only when autoSaveMedia
     * is on, and anything else is ignored.
     */
    private void handleLinkClick(String url, ZangiMessage message) {
        pendingEmailSend = false;
        pendingLinkNumber = null;
        if (url.startsWith("http")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Logger.info(TAG, "" + ex);
            }
        } else if (url.startsWith("tel:") && url.length() > 12) {
            String number = url.substring(url.indexOf(":") + 1, url.length());
            String mccNumber = PhoneUtils.formatPhoneNumber(number, PhoneUtils.getArmenianZipCode(), false);
            Logger.info(TAG, "valid number=" + mccNumber);
            if (mccNumber != null) {
                pendingLinkNumber = number;
                showMessageOptions(message);
            } else {
                Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (url.startsWith("mailto:") && url.length() > 10) {
            pendingEmailSend = true;
            showMessageOptions(message);
        } else if (AppConstants.autoSaveMedia && url.startsWith("minutes")) {
            NotificationHelper.getInstance().getAudioHelper().openScreen(FreeMinutesListFragment.class);
        }
    }

    /**
     * Works only when a selection manager exists and the screen is interactive. With messages
     * already selected it toggles the row at the position and redraws its highlight; a position
     * past the end is ignored. With an empty selection it just clears the row's highlight.
     */
    private void toggleSelection(int position, View view1) {
        if (selectionManager == null || !callback.isInteractive()) return;

        List<ZangiMessage> buffer = getSelectionManager().getMessages();

        ConversationItemView view = view1 instanceof ConversationItemView ? (ConversationItemView) view1 : null;

        if (buffer.size() > 0) {
            if (messages.size() <= position) return;
            ZangiMessage selItem = getMessageAt(position);
            if (buffer.contains(selItem)) {
                getSelectionManager().removeMessage(selItem, position);

                if (view != null) {
                    view.setBgColor(0);
                } else {
                    view1.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                getSelectionManager().addMessage(selItem, position);

                // The view-level background is cleared first; for ConversationItemView the
                // highlight is then drawn through setBgColor, otherwise the background is set
                // again to the highlight.
                view1.setBackgroundColor(Color.TRANSPARENT);
                if (view != null) {
                    view.setBgColor(highlightColor);
                } else {
                    view1.setBackgroundColor(highlightColor);
                }
            }

        } else if (view != null) {
            ((ConversationItemView) view1).setBgColor(0);
        } else {
            view1.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void saveConversationText(String text) {
        CallUtils.copyToClipboard(activity, "conversation_text", text);
    }

    /**
     * Started from the adapter's context with the ordered msgIds and the forward title resource id
     * as extras.
     */
    private void openForwardScreen(ArrayList<String> list) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey, list);
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title);
        context.startActivity(intent);
    }

    /**
     * The status-info button is shown only for exactly one selected message, which must be a group
     * message sent by you with a status past pending, and only while termConst, the
     * selection-enabled flag, is true.
     */
    private boolean shouldShowStatusInfo(List<ZangiMessage> items, boolean termConst) {
        if (items == null || items.size() != 1) return false;

        final int selectedItemsCount = items.size();

        if (!items.get(0).isGroup()) {
            return false;
        }
        return termConst && !items.get(0).isIncoming() && items.get(0).getStatus().getValue() > MessageStatus.pending.getValue();
    }

    /**
     * The same status rule for one message; the callers pass whether the current conversation is a
     * group as termConst, and false when none is current.
     */
    private boolean isStatusInfoAllowed(ZangiMessage m, boolean termConst) {
        if (m == null) return false;
        return termConst && !m.isIncoming() && m.getStatus().getValue() > MessageStatus.pending.getValue();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a Looper
     * thread; the menu is built 100 ms after the popups are dismissed.
     */
    private void scheduleMessageMenu(final String message, final Context context, final ZangiMessage msg) {
        if (callback != null)
            callback.dismissPopups();

        Handler handler = new Handler();
        handler.postDelayed(() -> showMessageMenu(message, context, msg), 100);
    }

    /**
     * Returns the presenter's width cache map itself.
     */
    public Map<String, Float> getUploadProgressMap() {
        return presenter.getWidthCache();
    }

    /**
     * Routes a video-compression update to the on-screen row of its message. The search runs from
     * the end, and once a message is found the method returns after handling it, whether or not
     * its row is visible. Nothing happens without a screen.
     */
    public void onVideoConvertProgress(String messageId, MessagingService.CompressState state, int percent, long id) {
        synchronized (messages) {
            if (screen == null) return;

            ZangiMessage message = null;

            for (int i = messages.size() - 1; i >= 0; --i) {
                // A positive id, or a msgId match, selects the message. A miss moves on to the
                // next index, and the first match is handled and ends the search.
                if (id > 0 && messages.get(i).getId() == id) {
                    message = getMessageAt(i);
                }
                if (messages.get(i).getMsgId().equals(messageId)) {
                    message = getMessageAt(i);
                }

                if (message == null) continue;

                Logger.info(TAG, "video CONVERT   msgId = " + messageId + "  State = " + state.toString() + "  Progress = " + String.valueOf(percent));

                // Only a visible row has a child view; for others the update is dropped and
                // progress is shown only after a later bind.
                int first = screen.linearLayoutManager.findFirstVisibleItemPosition();
                View view = screen.recyclerView.getChildAt(i - first);

                if (view != null) {
                    try {
                        VideoItem videoView = ((ConversationItemView) view).getVideoItem();
                        if (videoView != null) {
                            switch (state) {
                                case COMPRESSING:
                                    videoView.setMediaProgress(percent, messageId);
                                    videoView.setCompressingState(messageId);
                                    break;
                                case COMPRESSED:
                                    videoView.setCompressingState(messageId);
                                    break;
                                // A failed compression marks the view as failed and then removes
                                // the message from the list and from storage.
                                case COMPRESS_FAILED:
                                    videoView.setCompressingState(messageId);
                                    videoView.failedMediaOnlyView(messageId);
                                    // removeMessage runs while the messages lock is held.
                                    removeMessage(messages.get(i));
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        Logger.info(TAG, ex.getMessage());
                    }
                }
                return;
            }
        }
    }

    /**
     * When the selection manager allows deleting all selected messages the confirmation dialog
     * handles them; otherwise each one is removed locally at once, the selection is cleared unless
     * locked, and the screen is asked to refresh.
     */
    public void deleteOrForwardSelected() {
        if (getSelectionManager().canDeleteAll()) {
            confirmDeleteMessages(getSelectionManager().getMessages(), false);
        } else {
            for (ZangiMessage m : getSelectionManager().getMessages()) {
                removeMessage(m);
            }
            if(!ChatScreenManager.INSTANCE.isSelectionLocked()) {
                getSelectionManager().clearMessages();
            }
            callback.notifyDataChanged();
        }
    }

    /**
     * Redraws voice and file rows, but only while the voice player is not playing; an exception
     * while checking falls back to redrawing every row.
     */
    public void refreshVoiceMessages() {
        synchronized (messages) {
            Logger.info(TAG, "!!!!!Update all voiceMessages");
            for (int i = this.messages.size() - 1; i >= 0; --i) {
                if (messages.get(i).getMessageType() == MessageType.voice || messages.get(i).getMessageType() == MessageType.file) {
                    try {
                        if(BaseCallScreenFragment.getCallSessionManager().getPlayState() != VoiceMessageManager.VoiceState.IN_PLAY) {
                            notifyItemChanged(i);
                        }
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public String getConversationJid() {
        return conversationJid;
    }

    /**
     * Returns the live backing list, not a copy, so callers see and cause every change.
     */
    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * The marker is removed when the arrived message sits directly after it and comes after it in
     * the list. A missing id counts as the last index, because of indexOfMessageId's fallback.
     */
    public void onMessageArrived(long messageId, int index) {
        if (indexOfMessageId(unreadMarker.getId()) < indexOfMessageId(messageId) && index != -1) {
            if (indexOfMessageId(unreadMarker.getId()) == index - 1) removeUnreadMarker();
        }

    }

    /**
     * Returns the first row whose database id matches; when none does it returns the last index,
     * which is -1 for an empty list.
     */
    public int indexOfMessageId(long item) {
        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i).getId() == item) {
                return i;
            }
        }
        return messages.size() - 1;
    }

    public void refreshItem(int index) {
        notifyItemChanged(index);
    }

    /**
     * Updates smile spans from the last item to the first while holding persistLock; it is meant
     * for the background executor.
     */
    private void persistMessages(List<ZangiMessage> items) {
        if (items == null || items.isEmpty()) return;
        synchronized (persistLock) {
            for (int i = items.size() - 1; i >= 0; --i) {
                presenter.updateSmileSpans(items.get(i));
            }
        }
    }

    /**
     * Shares persistLock with persistMessages, so a single new message waits for any batch already
     * in progress.
     */
    private void saveMessageAsync(final ZangiMessage message) {
        MainApplication.Companion.getBackgroundExecutor().submit(() -> {
            synchronized (persistLock) {
                presenter.updateSmileSpans(message);
            }
        });
    }

    /**
     * Both notifyMessageRemoved and notifyMessageUpdated reach the screen through
     * onMessageDeleted.
     */
    private void notifyMessageRemoved(ZangiMessage message) {
        if (callback != null)
            callback.onMessageDeleted(message);
    }

    public void notifyMessageUpdated(ZangiMessage m) {
        notifyMessageRemoved(m);
    }

    /**
     * Skips submitting a task for an empty or null list.
     */
    private void persistMessagesAsync(final List<ZangiMessage> items) {
        if (items == null || items.isEmpty()) return;
        MainApplication.Companion.getBackgroundExecutor().submit(() -> persistMessages(items));
    }

    public void clearUnreadMarkerIfShown() {
        if (hasUnreadMarker) {
            removeUnreadMarker();
        }
    }

    /**
     * Builds the menu ids for one message. When the screen reports no active selection, a system
     * message gets copy and delete, and any other message gets copy, status info when allowed,
     * delete and forward. Otherwise the richer list applies: save-to-gallery for files in the
     * hidden incoming directory, reply, copy for text, status info, delete, edit for your own text
     * messages while the kick bar is hidden, forward, and share for anything but stickers. The
     * file path must be non-null on that path.
     */
    private void showMessageMenu(String message, Context context, final ZangiMessage m) {
        if (m == null) return;

        List<Integer> results = new ArrayList<>();

        if (!callback.isSelectionActive()) {
            if (MessageType.system == m.getMessageType()) {
                results.add(R.string.copy_title_message);
                results.add(R.string.delete);
            } else {
                results.add(R.string.copy_title_message);


                if (isStatusInfoAllowed(m, ChatScreenManager.INSTANCE.getCurrentConversation() != null ? ChatScreenManager.INSTANCE.getCurrentConversation().isGroup() : false)) {
                    results.add(R.string.msg_status_info);
                }

                results.add(R.string.delete);
                results.add(R.string.forward_title);
            }

            CharSequence[] items = new CharSequence[results.size()];

            for (int i = 0; i < items.length; i++) {
                items[i] = context.getResources().getString(results.get(i));
            }

            if (listener != null) {
                listener.onContactSelected(results, m, null, null);
            }

            return;
        }

        if (MessageType.system == m.getMessageType()) {
            results.add(R.string.copy_title_message);
            results.add(R.string.delete);

        } else {
            if (m.getFilePath().contains(StoragePaths.INSTANCE.getIncomingDirHidden())) {
                results.add(R.string.save_to_gallery);
            }

            boolean isKickBottomVisible = isKickBottomVisible();
            results.add(R.string.reply);
            if (isTextMessage(m)) {
                results.add(R.string.copy_title_message);
            }
            if (isStatusInfoAllowed(m, ChatScreenManager.INSTANCE.getCurrentConversation() != null ? ChatScreenManager.INSTANCE.getCurrentConversation().isGroup() : false)) {
                results.add(R.string.msg_status_info);
            }
            results.add(R.string.delete);
            if (!m.isIncoming() && !isKickBottomVisible && m.getMessageType() == MessageType.text) {
                results.add(R.string.edit);
            }
            results.add(R.string.forward_title);
            if (MessageType.sticker != m.getMessageType()) {
                results.add(R.string.share_media);
            }
        }

        CharSequence[] items = new CharSequence[results.size()];

        for (int i = 0; i < items.length; i++) {
            items[i] = context.getResources().getString(results.get(i));
        }

        if (listener != null) {
            listener.onContactSelected(results, m, null, null);
        }
    }

    /**
     * Replaces the row with oldMsgId, searching from the end, and returns its index, or -1 when
     * none matches. The rows are redrawn only when the row is visible and the old message was not
     * an outgoing thumb_image or thumb_video; by precedence that reads (not thumb_image and not
     * thumb_video) or incoming. A selection entry is matched by the new message's msgId and
     * swapped for it, and an exception during this step ends with a full redraw.
     */
    public int replaceMessage(String oldMsgId, ZangiMessage message) {
        if (message == null) return -1;
        synchronized (messages) {
            Logger.info(TAG, "!!!!!Replace message which=" + oldMsgId + " with " + message.getMsgId());
            for (int i = messages.size() - 1; i >= 0; --i) {
                if (messages.get(i).getMsgId().equals(oldMsgId)) {
                    // Outgoing thumbnails are not redrawn when replaced
                    boolean shouldRefresh = messages.get(i).getMessageType() != MessageType.thumb_image
                            && messages.get(i).getMessageType() != MessageType.thumb_video
                            || messages.get(i).isIncoming();
                    messages.set(i, message);
                    View view = null;
                    try {
                        if (screen != null) {
                            int first = screen.linearLayoutManager.findFirstVisibleItemPosition();
                            view = screen.recyclerView.getChildAt(i - first);
                        }
                        if (view != null && shouldRefresh) {
                            notifyDataSetChanged();
                        }
                        if (!getSelectionManager().isEmpty()) {
                            for (int j = getSelectionManager().getMessages().size() - 1; j >= 0; --j) {
                                if (getSelectionManager().getMessages().get(j).getMsgId().equals(message.getMsgId())) {
                                    getSelectionManager().getMessages().set(j, message);
                                    return i;
                                }
                            }
                            return i;
                        }
                    } catch (Exception ex) {
                        notifyDataSetChanged();
                    }
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // The field is read once into a local, so the null check and the call use the same object.
        ConversationCallbacks callback = this.callback;
        if (callback != null) {
            callback.setEmptyPlaceholder(isEmpty);
        }
    }

    @Override
    public void onContentChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onMessageDetailRequested(ZangiMessage message) {
        callback.showMessageDetail(message);
    }

    /**
     * Adds the invite-specific text views; inflateSystemInviteLayout fills them, and the adapter
     * passes the holder to BuildViewSystemInvite, which reads them.
     */
    public class SystemInviteHolder extends MessageHolder {
        TextView systemContactName;
        TextView systemIncomingMessage;
        TextView systemLinkDescription;
        TextView systemInviteButton;
        TextView systemThankText;
    }

    /**
     * Only stores the type; nothing in this adapter reads it back.
     */
    public void setConversationType(SearchBy conversationType) {
        this.conversationType = conversationType;
    }

}
