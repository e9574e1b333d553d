package com.zalrebex.zangi.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.ConversationAdapter;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.ConversationScreen;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * What the chat's message rows share: the messages shown, the text of each message with its
 * smiles drawn (built off the main thread and cached by message id), the link patterns, the upload
 * progress widths and the look of a row.
 */
public class ConversationAdapterHelper {
    private static final String TAG = "ConversationAdapterHelper";
    /** Numbers of 9 to 20 digits, with or without '+', become "tel:" links. */
    private static final Pattern PHONE_PATTERN = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");
    /** A row of an outgoing message that is still on its way is drawn faded. */
    private static final float SENDING_ALPHA = 0.6f;

    public interface Listener {
        void onEmptyStateChanged(boolean isEmpty);

        void onContentChanged();

        void onMessageDetailRequested(ZangiMessage message);
    }

    private final Context context;
    /** Messages whose text has smiles, as drawn spans. */
    private final Map<String, Spanned> smileCache = new ConcurrentHashMap<>();
    /** Every message's text as shown, smiles drawn where it has them. */
    private final Map<String, Spanned> spannedMessages = new ConcurrentHashMap<>();
    private final Map<String, Float> widthCache = new ConcurrentHashMap<>();
    private List<ZangiMessage> messages = Collections.emptyList();
    private WeakReference<ConversationScreen> screen = new WeakReference<>(null);
    private Listener listener;
    /**
     * -1 while no message is selected.
     */
    private long selectedMessageId = -1;

    public ConversationAdapterHelper(Context context) {
        this.context = context;
    }

    public void setMessages(List<ZangiMessage> messages) {
        // A null list counts as empty, so the rows and the empty state never see null.
        this.messages = messages != null ? messages : Collections.emptyList();
        // Told on every set, even when emptiness didn't change.
        if (listener != null) listener.onEmptyStateChanged(this.messages.isEmpty());
    }

    public List<ZangiMessage> getMessageList() {
        return messages;
    }

    public void attachScreen(ConversationScreen screen) {
        this.screen = new WeakReference<>(screen);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The message the chat was opened at (from search or a reply), to be kept loaded and shown. */
    public void setSelectedMessageId(long id) {
        selectedMessageId = id;
        if (listener != null) listener.onContentChanged();
    }

    public long getSelectedMessageId() {
        return selectedMessageId;
    }

    public com.zalrebex.zangi.core.services.impl.StickerServiceImpl getStickerService() {
        return com.zalrebex.zangi.core.services.impl.StickerServiceImpl.getInstance();
    }

    public Map<String, Spanned> getSmileCache() {
        return smileCache;
    }

    public Map<String, Spanned> getSpannedMessages() {
        return spannedMessages;
    }

    public Map<String, Float> getWidthCache() {
        return widthCache;
    }

    public Pattern getPhonePattern() {
        return PHONE_PATTERN;
    }

    public Pattern getEmailPattern() {
        return Patterns.EMAIL_ADDRESS;
    }

    /** Whether GIFs play by themselves in the chat (the chat settings' switch, on by default). */
    public Boolean getGifAutoplay() {
        // Read on each call, so a change in the settings shows on the next row bound.
        return context.getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                .getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);
    }

    /** Builds and caches the shown text of message; messages with smiles are drawn with them. */
    public void updateSmileSpans(ZangiMessage message) {
        // Without an id there is no cache key, and without text nothing to build.
        if (message == null || message.getMsgId() == null || message.getMsg() == null) return;
        Spanned smiles = buildSmileSpans(message.getMsg(), message.getZangiMessageInfo());
        if (smiles != null) smileCache.put(message.getMsgId(), smiles);
        // Every message gets an entry here, so getCachedSpannedText finds it; smileCache holds
        // only those with smiles.
        spannedMessages.put(message.getMsgId(), smiles != null ? smiles : new SpannedString(message.getMsg()));
    }

    /** The cached text of message msgId, built from msg if it isn't cached yet. */
    public Spanned getCachedSpannedText(String msgId, String msg) {
        Spanned cached = spannedMessages.get(msgId);
        if (cached != null) return cached;
        if (msg == null) return null;
        // There is no message info here, so the hasSmile flag can't skip the parse and it is
        // always tried.
        Spanned smiles = buildSmileSpans(msg, null);
        Spanned result = smiles != null ? smiles : new SpannedString(msg);
        if (smiles != null) smileCache.put(msgId, smiles);
        spannedMessages.put(msgId, result);
        return result;
    }

    private Spanned buildSmileSpans(String msg, ZangiMessageInfo info) {
        // A hasSmile of 0 marks a text with no smiles and skips the parse; without info the text
        // is always parsed.
        if (info != null && info.getHasSmile() == 0) return null;
        StringBuilder markup = new StringBuilder();
        // When the parse gives false the text is shown plain.
        if (!SmileGetterItem.Companion.parseEmojisResult(msg, markup)) return null;
        Spanned spanned = Html.fromHtml(markup.toString(), new SmileGetterItem(context.getResources(), false), null);
        UIUtils.replaceImageSpans(markup, spanned);
        return spanned;
    }

    /** Full opacity, or faded while an outgoing message is still being sent. */
    public void applyItemAlpha(ZangiMessage message, View view) {
        if (view == null) return;
        // Incoming messages are never faded, whatever their sending state.
        view.setAlpha(!message.isIncoming() && message.isInSendingProcess() ? SENDING_ALPHA : 1f);
    }

    public void configureItem(ZangiMessage message, View view) {
        applyItemAlpha(message, view);
    }

    public void configureItem(ZangiMessage message, ConversationAdapter.MessageHolder holder, int position, Boolean firstInDay) {
        if (holder != null) applyItemAlpha(message, holder.mainCard);
    }

    public void configureItemViews(ZangiMessage message, ConversationAdapter.MessageHolder holder) {
        if (holder != null) applyItemAlpha(message, holder.cloudLayout);
    }

    /** The sender's name above a group message: the contact's name, else the number. */
    public void setContactName(TextView view, ZangiMessage message) {
        String from = message.getFrom();
        // Without a sender number the contact lookup is skipped and the email is shown instead.
        String name = from == null ? null : ContactNumber.CREATOR.getNumberName(from, message.getEmail());
        // Falls back to the raw number, then to the email.
        if (name == null || name.isEmpty()) name = from != null ? from : message.getEmail();
        view.setText(name);
        // Hidden when there is neither a name, a number nor an email.
        view.setVisibility(name == null || name.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the address of a location message ("lat*lon" in its info), looked up off the main
     * thread; nothing is shown when no address is found.
     */
    public void detectLocationAddress(TextView view, ZangiMessage message) {
        String info = message.getMsgInfo();
        if (info == null) return;
        // Example: "40.1776*44.5126" gives lat 40.1776 and lon 44.5126; parts after the second are
        // ignored.
        String[] parts = info.split("\\*");
        if (parts.length < 2) return;
        final double lat, lon;
        try {
            lat = Double.parseDouble(parts[0]);
            lon = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            return;
        }
        // Weak so that a lookup still running doesn't keep a scrolled-away row alive.
        final WeakReference<TextView> ref = new WeakReference<>(view);
        final String msgId = message.getMsgId();
        // The tag marks which message the view now shows; the result is applied only while it
        // still matches.
        view.setTag(msgId);
        MainApplication.Companion.getBackgroundExecutor().execute(() -> {
            String address = null;
            try {
                // The Geocoder lookup blocks, hence the background executor; one result is enough
                // for one line.
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
                if (found != null && !found.isEmpty()) address = found.get(0).getAddressLine(0);
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "detectLocationAddress " + e.getMessage());
            }
            final String text = address;
            // When nothing is found the view is neither shown nor cleared; it keeps what it had.
            if (text == null) return;
            // The TextView may be touched only on the main thread.
            MainApplication.Companion.getMainHandler().post(() -> {
                TextView v = ref.get();
                // The row may have been reused for another message meanwhile.
                if (v != null && msgId != null && msgId.equals(v.getTag())) {
                    v.setVisibility(View.VISIBLE);
                    v.setText(text);
                }
            });
        });
    }
}
