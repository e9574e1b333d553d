/*
 * Builds the display text for chat system events and the list shown by chat search. getMessageText
 * maps a message's type to a localized sentence and picks a "you" or third-person wording by
 * comparing the sender and info fields with the current username. resolveContactName turns a
 * number or id string into the best name it can find, and setMessageText puts the text from
 * getMessageText on a TextView from the main thread. searchChats merges matching conversations,
 * address-book contacts and message hits into one list split by GalleryObjectType title markers.
 * The username is read from the profile service once and then cached in a static field.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserProfileHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageTextHelper {

    private final static String logTag = "com.zalrebex.zangi.utils.k0";
    /**
     * Public and never reset here, so once it holds a value it keeps it until a caller assigns
     * another.
     */
    public static String cachedUsername;

    /**
     * These strings are loaded once when the class loads, through the application context, so that
     * context must exist first, and a later locale change does not update them.
     */
    private static final String memberYouAddedText = MainApplication.Companion.getContext().getString(R.string.member_you_added);
    private static final String memberAddedYouText = MainApplication.Companion.getContext().getString(R.string.member_added_you);
    private static final String memberAddedText = MainApplication.Companion.getContext().getString(R.string.member_added);
    private static final String memberYouKickedText = MainApplication.Companion.getContext().getString(R.string.member_you_kicked);
    private static final String memberKickedYouText = MainApplication.Companion.getContext().getString(R.string.member_kicked_you);
    private static final String memberKickedText = MainApplication.Companion.getContext().getString(R.string.member_kicked);
    private static final String memberYouLeftText = MainApplication.Companion.getContext().getString(R.string.member_you_left);
    private static final String memberLeftText = MainApplication.Companion.getContext().getString(R.string.member_left);
    private static final String youChangedNameText = MainApplication.Companion.getContext().getString(R.string.you_changed_name);
    private static final String memberChangedNameText = MainApplication.Companion.getContext().getString(R.string.member_changed_name);
    private static final String deletedMessageText = MainApplication.Companion.getContext().getString(R.string.deleted_message);
    private static final String youDeletedMessageText = MainApplication.Companion.getContext().getString(R.string.you_deleted_dessage);
    private static final String youChangedAvatarText = MainApplication.Companion.getContext().getString(R.string.you_changed_avatar);
    private static final String memberChangedAvatarText = MainApplication.Companion.getContext().getString(R.string.member_changed_avatar);
    private static final String justJoinedText = MainApplication.Companion.getContext().getString(R.string.just_joined_to);

    /**
     * Queries the profile service only while the cache is null, so while no username is stored,
     * every call queries again.
     */
    public static String getUsername() {
        if (cachedUsername == null) {
            cachedUsername = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        }
        return cachedUsername;
    }

    /**
     * Returns a mixed list for the search screen. With an empty search and isShowMyGroup false,
     * every conversation is returned as is. Otherwise the list holds, in order,
     * TITLE_CHAT_CONTACTS and the matching conversations, then TITLE_OTHER_CONTACTS and the
     * contacts that have no chat, then TITLE_MESSAGES and the message hits; a title is added only
     * when its section has items.
     */
    public static List<Object> searchChats(String search, boolean isShowMyGroup) {
        List<Object> arrayList = new ArrayList<>();
        List<Conversation> conversations = Engine.getInstance().getTransportService().getConversationList();
        List<ZangiMessage> messages;
        if (!TextUtils.isEmpty(search) || isShowMyGroup) {
            // When isShowMyGroup is set, each group whose actual members don't contain the current
            // user as OWNER is removed from the working list, while one-to-one chats stay.
            // contains relies on ChatMember.equals, so the match depends on how that method
            // compares username and role.
            if (isShowMyGroup) {
                Iterator<Conversation> it = conversations.iterator();
                while (it.hasNext()) {
                    Conversation conversation = it.next();
                    ZangiMessage zangiMessage = conversation.getZangiMessages();
                    if (zangiMessage != null && zangiMessage.getMsg() != null) {
                        zangiMessage.getZangiMessageInfo();
                    }
                    String tempcurrentusername = MessageTextHelper.getUsername();
                    if (isShowMyGroup && tempcurrentusername != null && conversation.isGroup()) {
                        String currentUserProfile = MessageTextHelper.getUsername();
                        ChatMember owner = new ChatMember(currentUserProfile, MemberRole.OWNER);
                        if (!conversation.getZangiGroup().getActualMembers().contains(owner)) {
                            it.remove();
                        }
                    }
                }
            }
            // Used below to bring address-book numbers into the same form as the chat keys, so the
            // two can be compared.
            String zipCode = PhoneUtils.getArmenianZipCode();
            messages = Engine.getInstance().getTransportService().getSearchMessages(search);
            Map<String, Conversation> contactConvMap = new HashMap<>();
            List<String> matchingConversations = new ArrayList<>();
            List<ZangiContact> contactsToAdd = new ArrayList<>();
            List<Conversation> groups = new ArrayList<>();
            // A null search, possible when only isShowMyGroup is set, becomes the empty string,
            // which every name starts with, so every group and every chat with a stored profile
            // then matches.
            String lowercaseSearch = search == null ? "" : search.toLowerCase();
            // A prefix match or a match after a space finds the start of a word: "an" matches
            // "Anna" and "Mary Ann" but not "Joanna".
            String lowercaseWhitespace = " " + lowercaseSearch;
            for (Conversation c : conversations) {
                if (c.isGroup()) {
                    String groupName = c.getName().toLowerCase();
                    if (groupName.startsWith(lowercaseSearch) || groupName.contains(lowercaseWhitespace)) {
                        groups.add(c);
                    }
                    continue;
                } else {
                    // One-to-one chats are keyed by their JID without its domain suffix, the same
                    // key the contact loop below looks up.
                    String conversationJid = PhoneUtils.stripDomainSuffix(c.getConversationJid());
                    Profile profile = Engine.getInstance().getProfileStore().getProfile(conversationJid);
                    // A chat with no stored profile never matches by name; it can only enter the
                    // results through a matching contact below.
                    if (profile == null) {
                        contactConvMap.put(conversationJid, c);
                        continue;
                    } else {
                        if (!TextUtils.isEmpty(profile.getDisplayName())) {
                            String profileName = profile.getDisplayName().toLowerCase();
                            if (profileName.startsWith(lowercaseSearch) || profileName.contains(lowercaseWhitespace)) {
                                groups.add(c);
                            } else {
                                String contactName = c.getName().toLowerCase();
                                // The chat's own name is matched anywhere, not only at word
                                // starts, so here "an" also matches "Joanna".
                                if (contactName.contains(lowercaseSearch) || contactName.contains(lowercaseWhitespace)) {
                                    groups.add(c);
                                } else {
                                    contactConvMap.put(conversationJid, c);
                                }
                            }
                        } else {
                            String contactName = c.getName().toLowerCase();
                            if (contactName.contains(lowercaseSearch) || contactName.contains(lowercaseWhitespace)) {
                                groups.add(c);
                            } else {
                                contactConvMap.put(conversationJid, c);
                            }
                        }
                    }
                }
            }
            // Contacts that match the search. Each contact whose normalized number has a chat
            // brings that chat into the results instead of being listed itself.
            List<ZangiContact> list = Engine.getInstance().getContactService().searchContacts(search, 1, true);
            for (ZangiContact cont : list) {
                boolean added = false;
                for (ContactNumber cn : cont.getNumbers()) {
                    String number = PhoneUtils.toNumberWithoutPlus(cn.getNumber(), zipCode, false);
                    if (contactConvMap.containsKey(number)) {
                        // Chats already matched by name were never put in the map, and a number
                        // shared by several contacts is recorded once, so no chat is added twice.
                        if (!matchingConversations.contains(number)) {
                            matchingConversations.add(number);
                        }
                        Conversation temp = contactConvMap.get(number);
                        contactConvMap.put(number, temp);
                        added = true;
                    }
                }
                // A contact with none of its numbers tied to a chat goes to the other-contacts
                // section.
                if (!added) {
                    contactsToAdd.add(cont);
                }
            }

            if (!matchingConversations.isEmpty()) {
                for (String conval : matchingConversations) {
                    groups.add(contactConvMap.get(conval));
                }
            }

            // Each list is sorted by its own natural ordering, so chats matched by name and chats
            // reached through a contact end up interleaved.
            Collections.sort(groups);
            Collections.sort(contactsToAdd);

            if (!groups.isEmpty()) {
                arrayList.add(GalleryObjectType.TITLE_CHAT_CONTACTS);
                arrayList.addAll(groups);
            }
            if (!contactsToAdd.isEmpty()) {
                arrayList.add(GalleryObjectType.TITLE_OTHER_CONTACTS);
                arrayList.addAll(contactsToAdd);
            }
            if (messages.size() > 0) {
                arrayList.add(GalleryObjectType.TITLE_MESSAGES);
            }
        } else {
            // With nothing to filter, the full conversation list is returned with no title markers
            // and no message search.
            arrayList.addAll(conversations);
            return arrayList;
        }

        arrayList.addAll(messages);
        return arrayList;
    }

    /**
     * Does nothing for a null view, or when getMessageText returns null for a null message or
     * context or an unhandled type. Off the main thread the text is posted to the main handler,
     * because a TextView may only be changed on the UI thread.
     */
    public static void setMessageText(final Context ctx, final TextView textView, final ZangiMessage message) {
        if (textView == null)
            return;
        final String msg = getMessageText(ctx, message);
        if (msg == null) {
            return;
        }
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            textView.setText(msg);
        } else {
            MainApplication.Companion.getMainHandler().post(() -> {
                textView.setText(msg);
            });
        }
    }

    private static final String userCreateGroupText = MainApplication.Companion.getContext().getString(R.string.user_create_group);
    private static final String youCreateGroupText = MainApplication.Companion.getContext().getString(R.string.you_create_group);

    /**
     * Returns null for a null message or context and for any type the switch doesn't handle.
     * currentIsOwner is true for outgoing messages and for incoming ones whose sender contains the
     * username as a substring, and mentionsCurrentUser is true when the info field contains it. In
     * the join and kick cases the owner wording wins when both apply.
     */
    public static String getMessageText(Context ctx, ZangiMessage message) {

        if (message == null || ctx == null) {
            return null;
        }
        boolean currentIsOwner = false;
        boolean mentionsCurrentUser = false;

        if (message.isIncoming()) {
            if (message.getFrom() != null && getUsername() != null && message.getFrom().contains(getUsername())) {
                currentIsOwner = true;
            }
        } else {
            currentIsOwner = true;
        }

        if (message.getMsgInfo() != null && getUsername() != null) {
            mentionsCurrentUser = message.getMsgInfo().contains(getUsername());
        }

        // The sender and the info field, which names the second member in the join, kick and leave
        // texts, become plus-prefixed numbers before they are resolved to names.
        String msgFrom = PhoneUtils.toPlusPrefixedNumber(message.getFrom());
        String mesgInfo = PhoneUtils.toPlusPrefixedNumber(message.getMsgInfo());

        // For group create and delete, the actor comes from the chat id through
        // UIUtils.getPartAfterDash, with msgFrom passed as its second argument.
        if (message.getMessageType() == MessageType.group_create || message.getMessageType() == MessageType.group_delete) {
            msgFrom = UIUtils.getPartAfterDash(message.getChat(), msgFrom);
        }

        String userName = MessageTextHelper.resolveContactName(msgFrom, message.getEmail());
        // Passing an empty email skips the email step in resolveContactName for this member.
        String pushContactName = MessageTextHelper.resolveContactName(mesgInfo, "");

        String messageNtext = null;

        switch (message.getMessageType()) {
            case group_create:
                // This case compares the derived actor with UserProfileHelper's username instead
                // of using currentIsOwner, so the "you" wording needs an exact match with that
                // username.
                if (!TextUtils.isEmpty(UserProfileHelper.INSTANCE.getUsername()) && msgFrom.equals(UserProfileHelper.INSTANCE.getUsername())) {
                    messageNtext = ctx.getString(R.string.you_create_group);
                } else {
                    messageNtext = ctx.getString(R.string.user_create_group);
                }
                messageNtext = String.format(messageNtext, userName);
                break;
            case group_delete:
                if (!TextUtils.isEmpty(UserProfileHelper.INSTANCE.getUsername()) && msgFrom.equals(UserProfileHelper.INSTANCE.getUsername())) {
                    messageNtext = ctx.getString(R.string.you_delete_group);
                } else {
                    messageNtext = ctx.getString(R.string.user_delete_group);
                }
                messageNtext = String.format(messageNtext, userName);
                break;
            case start_group_call:
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.you_started_group_call);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_started_group_call), userName);
                }
                break;
            case join_group_call:
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.you_joined_group_call);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_joined_group_call), userName);
                }
                break;
            case leave_group_call:
            // Declining a group call shows the same text as leaving it.
            case decline_group_call:
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.you_leave_group_call);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_leave_group_call), userName);
                }
                break;
            case end_group_call:
                messageNtext = ctx.getString(R.string.end_group_call);
                break;
            case join:
                // Three wordings: the current user added someone (info name), someone added the
                // current user (sender name), or one member added another (sender name, then info
                // name).
                String user = pushContactName;
                if (currentIsOwner) {
                    messageNtext = String.format(ctx.getString(R.string.member_you_added), user);
                } else if (mentionsCurrentUser) {
                    messageNtext = String.format(ctx.getString(R.string.member_added_you), userName);
                    return messageNtext;
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_added), userName, user);
                }
                break;
            case kick:
                String kickedName = pushContactName;
                // If formatting throws, the error is logged and the method returns null for this
                // kick.
                try {
                    if (currentIsOwner) {
                        messageNtext = String.format(ctx.getString(R.string.member_you_kicked), kickedName);
                    } else if (mentionsCurrentUser) {
                        messageNtext = String.format(ctx.getString(R.string.member_kicked_you), userName);
                    } else {
                        messageNtext = String.format(ctx.getString(R.string.member_kicked), userName, kickedName);
                    }
                } catch (Exception e) {
                    Logger.error(logTag, "kick_room: " + e);
                }
                break;
            case leave:
                // In the third-person wording, the name of the member who left comes from the info
                // field, not from the sender.
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.member_you_left);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_left), pushContactName);
                }
                break;
            case changename:
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.you_changed_name);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_changed_name), userName);
                }
                break;
            case change_avatar:
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.you_changed_avatar);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.member_changed_avatar), userName);
                }
                break;
            case delete:
                if (currentIsOwner) {
                    messageNtext = ctx.getString(R.string.you_deleted_dessage);
                } else {
                    messageNtext = String.format(ctx.getString(R.string.deleted_message), userName);
                }
                break;
            case contact_join:

                // The message body serves as the joined contact's name, and there is no "you"
                // wording for this type.
                messageNtext = message.getMsg() + " " + ctx.getString(R.string.just_joined_to);
                break;
            // Unhandled types are logged and return null, which setMessageText treats as nothing
            // to show.
            default:
                Logger.debug(logTag,"Zangi message type ______________________________________" + message.getMessageType().toString());
                break;
        }
        return messageNtext;
    }

    /**
     * Chooses a display name in this order: a cached contact found by number and email, a cached
     * contact whose id equals the digits of the number, the profile display name, the text after a
     * '|' in msgFrom, the email when push is enabled and no profile exists, and last the
     * plus-prefixed number. For "123|Ann" with no matching contact or profile, the result is
     * "Ann".
     */
    public static String resolveContactName(String msgFrom, String email) {
        Logger.log("getContactNameAsync ","getContactNameAsync ----------------------------------------------------------------------------start");
        Engine.getInstance().getContactService();
        ZangiEngine.getInstance().getProfileStore();
        String profileName = "";
        // msgFrom must be non-null; the part before the first '|' is taken as the number and the
        // part after it as a name.
        String[] mmproFrom = msgFrom.split("\\|");
        String number = PhoneUtils.toPlusPrefixedNumber(mmproFrom[0]);
        ZangiContact contactZangiContact = Engine.getInstance().getContactService().getContactsCache().findContactByNumber(number.replace("+", ""), email);
        if (contactZangiContact == null) {
            String temp = number.replace("+", "");
            if (!TextUtils.isEmpty(temp) && AppUtils.isDigitsAndPlus(temp)) {
                // A run of digits too long for a long makes Long.valueOf throw a
                // NumberFormatException that reaches the caller.
                Long longnumber = Long.valueOf(temp);
                contactZangiContact = Engine.getInstance().getContactService().getContactsCache().findContactById(longnumber);
            }
        }

        if (contactZangiContact != null) {
            profileName = contactZangiContact.getName();
        } else {
            String temp = number.replace("+", "");
            Profile profile = ZangiEngine.getInstance().getProfileStore().getProfile(temp);
            if (profile != null) {
                if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    profileName = profile.getDisplayName();
                } else if (mmproFrom.length > 1) {
                    profileName = mmproFrom[1];
                } else {
                    profileName = number;
                }
            } else {
                if (mmproFrom.length > 1) {
                    profileName = mmproFrom[1];
                } else if (!TextUtils.isEmpty(email) && AppConstants.pushEnabled) {
                    profileName = email;
                } else {
                    profileName = number;
                }
            }
        }
        return profileName;
    }

}
