/*
 * Shows, for one message, a list that mixes status section headers with one row per user and the
 * time that user reached that status. The items list holds StatusEntry headers and
 * MessageStatusInfo rows; getItemViewType tells them apart with instanceof, and that type picks
 * both the layout and the binding branch. setItems replaces the list and starts a background
 * thread. For users not found in contacts, that thread fetches and stores profiles, posting a
 * refresh to the main thread after each row. Binding then reads the name and avatar from the
 * contact if found, otherwise from the stored profile.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.chatlist.SectionHolder;
import com.zalrebex.zangi.screens.chatlist.UserInfoHolder;
import com.zalrebex.zangi.screens.sms.GroupMessageStatusFragment;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Mixed list; any non-null item that is not a MessageStatusInfo is treated as a header and
     * cast to StatusEntry when bound.
     */
    private List<Object> items = new ArrayList<>();
    private ContactAvatarLoader avatarLoader;

    /**
     * Used only to log errors raised on the profile-fetch thread.
     */
    private final String tag = MessageStatusAdapter.class.getCanonicalName();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Any other view type, including the -1 returned for an out-of-range position, leaves
        // holder null.
        switch (viewType) {
            case 0:
                View sectionView = LayoutInflater.from(context).inflate(R.layout.msg_status_info_section_list_tiem, viewGroup, false);
                holder = new SectionHolder(sectionView);
                break;
            case 1:
                View view = LayoutInflater.from(context).inflate(R.layout.msg_status_info_list_item, viewGroup, false);
                holder = new UserInfoHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                GroupMessageStatusFragment.StatusEntry entry = (GroupMessageStatusFragment.StatusEntry) getItemAt(position);
                if (entry == null) return;
                SectionHolder sectionHolder = (SectionHolder) holder;
                // The header text is the string resource that getStatusTextRes picks for the
                // entry's status value.
                sectionHolder.sectionName.setText(getStatusTextRes(entry.getValue()));
                break;
            case 1:
                MessageStatusInfo contact = (MessageStatusInfo) getItemAt(position);
                if (contact == null) return;
                UserInfoHolder userInfoHolder = (UserInfoHolder) holder;
                String name = null;
                String statusTime = DateTimeUtils.formatDateTimeWithTimeFormat(contact.getStatusTime(), context);
                // The contact list is checked first; only when no contact matches are the name and
                // avatar taken from the profile that fetchMissingProfiles stored under this same
                // user id.
                ZangiContact zangiContact = ContactsManager.INSTANCE.findContactByNumber(contact.getUserId());
                if (zangiContact != null) {
                    name = zangiContact.getName();
                    avatarLoader.loadImage(zangiContact, userInfoHolder.getAvatarIcon(), R.drawable.ic_default_contact_avatar);
                } else {
                    Profile profile = NotificationHelper.getInstance().getZangiProfileService().findProfile(contact.getUserId());
                    name = ProfileService.getProfileDisplayName(profile, contact.getUserId());

                    avatarLoader.loadImage(contact.getUserId(), userInfoHolder.getAvatarIcon(), R.drawable.ic_default_contact_avatar);
                }

                // The resolved name is passed through phone-number normalization because, without
                // a contact, it may be the raw user id.
                name = AppUtils.normalizePhoneNumber(name);

                userInfoHolder.setName(name);
                userInfoHolder.setDate(statusTime);
                break;
        }
    }

    public MessageStatusAdapter(Context context) {
        this.context = context;
        avatarLoader = new ContactAvatarLoader(context, R.drawable.ic_default_contact_avatar);
    }

    private Object getItemAt(int position) {
        // Out-of-range positions yield null instead of throwing, which getItemViewType turns into
        // -1.
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (getItemAt(position) == null) return -1;
        // MessageStatusInfo rows use view type 1, and every other non-null item uses type 0.
        return (getItemAt(position) instanceof MessageStatusInfo)
                ? 1 : 0;
    }

    public void setItems(List<Object> items) {
        // A null argument becomes an empty list; otherwise the caller's list is kept by reference,
        // not copied.
        if (items == null) items = new ArrayList<>();
        this.items = items;
        // The fetch starts before the first refresh, so rows first bind with whatever data is
        // already cached and are refreshed again as lookups finish.
        fetchMissingProfiles(items);
        notifyDataSetChanged();
    }

    // Loads profiles of users missing from contacts off the main thread and refreshes the list.
    private void fetchMissingProfiles(final List<Object> list) {
        // A new thread is started on every setItems call, and it iterates the same list object the
        // adapter displays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Object item : list) {
                    if (item instanceof MessageStatusInfo) {
                        MessageStatusInfo i = (MessageStatusInfo) item;
                        try {
                            String userId = i.getUserId();
                            ZangiContact contact = ContactsManager.INSTANCE.findContactByNumber(userId);
                            if(contact == null) {
                                // Second lookup through the contacts service when the contacts
                                // manager has no match.
                                contact = NotificationHelper.getInstance().getContactsService().findContactByNumber(userId);
                            }
                            // The converted id is used only for the getProfile request below,
                            // while updateProfile stores under the original id, which is the key
                            // findProfile uses during binding.
                            userId = PhoneUtils.toNumberWithoutPlus(userId, PhoneUtils.getArmenianZipCode(), true);
                            if(contact == null) {
                                Profile profile = NotificationHelper.getInstance().getZangiProfileService().getProfile(userId);
                                NotificationHelper.getInstance().getZangiProfileService().updateProfile(i.getUserId(), profile);
                            }
                            // One refresh is posted for every MessageStatusInfo processed, whether
                            // or not a profile had to be fetched.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MessageStatusAdapter.this.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            // A failure for one user is logged and the loop moves on to the next
                            // item.
                            Logger.error(tag, e.getMessage());
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Maps seen to the "seen by" string and delivery to the "delivered to" string; any other
     * status value returns 0.
     */
    private int getStatusTextRes(int value) {
        int resValue = 0;
        if (value == MessageStatus.seen.getValue()) {
            resValue = R.string.msg_status_seen_by;
        } else if (value == MessageStatus.delivery.getValue()) {
            resValue = R.string.msg_status_delivered_to;
        }

        return resValue;
    }
}
