/*
 * Drives a group call screen: it keeps the call tiles, the members list and the add-contacts
 * picker in step with the member map held by ConferenceManager, and turns taps on those views into
 * ConferenceManager and AvSession calls. initialize must run first, because it creates the tile
 * adapter, captures the session and starts the once-a-second duration timer, while viewRef is
 * assigned from outside. Member events rebuild the tile list through filterCallMembers and then
 * the members list through buildDisplayItems and sortDisplayItems. The picker shares
 * selectedContacts, checkedStates and the horizontal adapter's list until closeContactScreen
 * clears them. View and context are held weakly, so most UI steps are skipped once they are gone.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import androidx.appcompat.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ContactsAdapter2
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.media.events.BluetoothStateListener
import com.zalrebex.zangi.core.media.events.HeadsetPlugListener
import com.zalrebex.zangi.core.media.events.RouteListener
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.MediaSender

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.jsoup.helper.StringUtil

/**
 * One instance receives member events, adapter and view callbacks, and audio route events through
 * the listener interfaces it implements; extending ViewModel gives it onCleared, where the call
 * timer is stopped.
 */
class ConferenceCallPresenter : ViewModel(), GroupCallListener, ConferenceEventListener, BluetoothStateListener, HeadsetPlugListener, RouteListener {

    /**
     * Held weakly so the presenter does not keep a destroyed view alive; reads go through get(),
     * and a null result skips that UI update.
     */
    var viewRef: WeakReference<ConferenceCallView>? = null

    /**
     * Held weakly as well; where it is needed and empty, several methods fall back to
     * MainApplication.getMainContext().
     */
    @SuppressLint("StaticFieldLeak")
    var contextRef: WeakReference<Context>? = null

    /**
     * Tile adapter created only in initialize; its members list is what indexOfMember,
     * hasMemberMatching, removeMember and the speaking animation search.
     */
    var inCallModel: InCallRecyclerAdapter? = null
        private set
    /**
     * Null until showMembersView or the host-change branch of onLeaveClick creates it;
     * updateMemberRow, refreshMembersList and updateMuteIcons return early while it is null.
     */
    var membersAdapter: MembersRecyclerAdapter? = null
    /**
     * Picker adapter, built anew each time showContactScreen runs.
     */
    private var contactsAdapter: ContactsAdapter2? = null

    /**
     * Its contacts list is the picker selection itself; addContactToCall and addSearchedContact
     * stop adding once it holds 4 entries.
     */
    private var horizontalAdapter: HorizontalContactsAdapter? = null

    /**
     * Filtered snapshot taken in initialize; it is null when filterCallMembers gets a null or
     * empty collection.
     */
    private var initialMembers: MutableList<ChatMember>? = null
    /**
     * Session captured once in initialize; the session ids sent to ConferenceManager are read from
     * it and become null once the reference is cleared.
     */
    private var signalSessionRef: WeakReference<AvSession>? = null
    /**
     * Seeded from camera.isPlugged in initialize and then kept by onPlugged and onUnplugged;
     * onBluetoothStateChanged reads it before switching the route view off headset.
     */
    private var headsetConnected: Boolean = false
    /**
     * Kept so that a later changeMute from the initiator can dismiss the previous dialog before
     * building a new one.
     */
    private var muteAlertDialog: AlertDialog? = null
    /**
     * Milliseconds since the session's startTime, rewritten on the timer thread at every tick.
     */
    var callDuration: Long = 0
    /**
     * Non-null while the duration timer runs; onLeaveClick treats null as no running call and only
     * closes the screen.
     */
    private var callTimer: SafeTimer? = null
    /**
     * Last full, sorted list built for the members view; filterMembers always filters from this
     * list, so typing more text never narrows an already filtered list.
     */
    private var displayItems: MutableList<MemberListItem> = ArrayList()
    /**
     * Picked numbers mapped to their wrappers, in insertion order; addContactToCall uses it to
     * tell whether a number is already picked and to count how many picked numbers share one
     * contact.
     */
    private val selectedContacts: HashMap<String, ContactWrapper> = LinkedHashMap()
    /**
     * Checkbox states keyed by contact extId and handed to the picker adapter; members without a
     * cached contact get extId -1 and are not entered here.
     */
    private var checkedStates = HashMap<Long, Boolean>()

    /**
     * Precondition for the other methods: sets up the headset flag, the session reference, the
     * tile adapter with the filtered members, and the timer.
     */
    fun initialize(context: Context, itemWidth: Int, itemHeight: Int) {
        headsetConnected = Engine.getInstance().zangiMediaRoutingService.camera.isPlugged
        signalSessionRef = WeakReference(AvSession.getCurrentSession())
        // With no member map the tiles start from an empty list; filterCallMembers also yields
        // null for an empty map.
        initialMembers = if (ConferenceManager.getCallMembersMap() != null) {
            filterCallMembers(ConferenceManager.getCallMembersMap()!!.values)
        } else {
            ArrayList()
        }
        contextRef = WeakReference(context)
        inCallModel = InCallRecyclerAdapter(context, itemWidth, itemHeight)
        // The adapter gets a weak listener, so it does not keep the presenter alive.
        inCallModel?.listener = WeakReference<GroupCallListener>(this)
        inCallModel?.members = initialMembers
        // startCallTimer returns without a timer when there is no active session.
        startCallTimer()
    }

    /**
     * Opens the contact picker over the call view and pre-fills the selection strip with members
     * who are still in the call, so they count toward the limit of 4.
     */
    override fun showContactScreen() {
        val view = viewRef?.get()?.getView()
        val contactScreen = view?.contactScreen
        // The strip stays hidden unless the loop below finds at least one member to pre-list.
        contactScreen?.horizontalRecyclerView?.visibility = View.GONE
        contactScreen?.horizontalRecyclerDivider?.visibility = View.GONE
        contactScreen?.delegate = WeakReference(this)
        view?.addView(contactScreen)
        contactsAdapter = ContactsAdapter2(contextRef?.get(), ContactsTabFragment.ContactsMode.GROUP_CALL, this)
        contactScreen?.contactsRecyclerView?.adapter = contactsAdapter
        // An empty filter fills the picker with the full contact list.
        contactsAdapter?.filter?.filter("")
        // Uses the held context when it is still alive, otherwise the application context.
        horizontalAdapter = if (contextRef != null && contextRef?.get() != null) {
            HorizontalContactsAdapter(contextRef!!.get()!!)
        } else {
            HorizontalContactsAdapter(MainApplication.getMainContext())
        }
        val members = ArrayList<ContactWrapper>()
        // Only members with a known state other than DECLINE or LEAVE are pre-listed, the same
        // rule filterCallMembers applies.
        ConferenceManager.getCallMembersMap()?.values?.forEach { member ->
            if (member.callState != null && member.callState != ChatMember.CallState.DECLINE && member.callState != ChatMember.CallState.LEAVE) {
                val number = member.memberJid
                val wrapper = ContactWrapper()
                // isInCall makes addSelectedContacts skip this wrapper and stops addContactToCall
                // from deselecting it.
                wrapper.isInCall = true
                val contact: ZangiContact? = ContactCache.findContactByNumber(member.memberJid, member.memberEmail)
                if (contact != null) {
                    wrapper.contactObj = contact
                    // Only members found in the contact cache get a checked box, keyed by their
                    // extId.
                    checkedStates[contact.extId] = true
                } else {
                    // A member missing from the cache gets a synthetic contact built from the
                    // number in its jid and its email, with extId -1 and the room name as group.
                    val contactNumber = MediaSender.createContactNumber(PhoneUtils.getNumberFromJid(number), member.memberEmail)
                    val newContact = ZangiContact()
                    newContact.setDisplayNumber(number)
                    newContact.setGroup(ConferenceManager.roomName)
                    newContact.isZangi = true
                    newContact.name = member.displayName.toString()
                    newContact.extId = -1L
                    newContact.numbers.add(contactNumber)
                    wrapper.contactObj = newContact
                }
                // Keyed by the member's jid.
                selectedContacts[number] = wrapper
                members.add(wrapper)
            }
        }
        if (members.size > 0) {
            viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerView?.visibility = View.VISIBLE
        }
        contactsAdapter?.setCheckedMap(checkedStates)
        // Counts the pre-listed members against the limit; for example, 2 active members give "2 /
        // 4".
        contactScreen?.tvSubTitle?.text = "${members.size} / 4"
        horizontalAdapter?.contacts = members
        horizontalAdapter?.setListener(WeakReference<GroupCallListener>(this))
        contactScreen?.horizontalRecyclerView?.adapter = horizontalAdapter
    }

    /**
     * Forwards a member state change to applyCallState.
     */
    override fun onMemberCallStateChanged(jid: String, state: ChatMember.CallState) {
        applyCallState(jid, state)
    }

    /**
     * Updates the tile and the members row for one member, or rebuilds both lists when the tile
     * list does not contain that jid yet.
     */
    private fun applyCallState(stateId: String, state: ChatMember.CallState) {
        // Nothing to update before initialize has built the tile list.
        if (inCallModel?.members == null) return
        val index = indexOfMember(stateId)
        // An unknown jid, such as a newly invited member, triggers a full tile rebuild from the
        // manager map, unless the state is LEAVE.
        if (index == -1) {
            if (state != ChatMember.CallState.LEAVE) {
                if (ConferenceManager.getCallMembersMap() != null) {
                    inCallModel?.members = filterCallMembers(ConferenceManager.getCallMembersMap()!!.values)
                    inCallModel?.let { viewRef?.get()?.setMemberCount(it.itemCount) }
                    inCallModel?.notifyDataSetChanged()
                }
            }
            // The members list is refreshed in both branches; this branch ends here.
            refreshMembersList()
            return
        }
        // Only a tile currently laid out is touched; findViewByPosition returns null for tiles off
        // screen.
        val layoutManager = viewRef?.get()?.getView()?.inCallRecyclerView?.layoutManager
        if (layoutManager != null && layoutManager.findViewByPosition(index) != null) {
            val view = layoutManager.findViewByPosition(index) as InCallRecyclerItemView
            // RINGING shows the ringing text, IN_CALL clears the text, and every other state shows
            // the calling text.
            when (state) {
                ChatMember.CallState.RINGING -> {
                    view.avatarAndName.setCallingText(MainApplication.getMainContext().getString(R.string.ringing_txt))
                }
                ChatMember.CallState.IN_CALL -> {
                    view.avatarAndName.setCallingText("")
                }
                else -> {
                    view.avatarAndName.setCallingText(MainApplication.getMainContext().getString(R.string.calling))
                }
            }
        }
        // The members row is updated whether or not the tile was visible.
        updateMemberRow(stateId, state)
    }

    /**
     * Rewrites the status text, mic icon and toggle label of one visible members row.
     */
    private fun updateMemberRow(memberId: String, state: ChatMember.CallState) {
        if (membersAdapter == null) return
        val recycler = viewRef?.get()?.getView()?.membersView?.membersRecycler ?: return
        var pos = -1
        val items = membersAdapter?.items ?: return
        // Scans every row; header rows have a null member, and a later match overwrites pos, so
        // the last matching row is used.
        for (i in items.indices) {
            val it = items[i]
            if (it?.member != null && it.member!!.memberJid == memberId) pos = i
        }
        if (pos == -1) return
        val layoutManager = recycler.layoutManager ?: return
        // Rows not currently laid out are left alone.
        val view = layoutManager.findViewByPosition(pos) ?: return
        val view1 = view as MembersViewRecyclerItemView
        when (state) {
            ChatMember.CallState.RINGING -> {
                view1.callStatusDrawableResId = null
                view1.callStatus = (MainApplication.getMainContext().getString(R.string.ringing_txt))
                view1.muteOrUnMute = MainApplication.getMainContext().getString(R.string.cancel)
            }
            ChatMember.CallState.CALLING -> {
                view1.callStatusDrawableResId = null
                view1.callStatus = (MainApplication.getMainContext().getString(R.string.calling))
                view1.muteOrUnMute = MainApplication.getMainContext().getString(R.string.cancel)
            }
            ChatMember.CallState.IN_CALL -> {
                view1.callStatus = (MainApplication.getMainContext().getString(R.string.in_call))
                val muted = ConferenceManager.getParticipantMuteMap()?.get(memberId)
                // A missing mute entry counts as muted: null or "1" shows mic off, any other value
                // shows mic on.
                view1.callStatusDrawableResId = if (muted == null || muted == "1") R.drawable.ic_mic_off else R.drawable.ic_mic_on
                // The toggle label shows on every row for the call initiator and only on a user's
                // own row for anyone else; other rows get an empty label.
                when {
                    ConferenceManager.isInitiateByMy() -> {
                        view1.muteOrUnMute = if (muted == null || muted == "1") MainApplication.getMainContext().getString(R.string.anmute_member) else MainApplication.getMainContext().getString(R.string.mut_member)
                    }
                    memberId == PhoneUtils.getCurrentRegisteredUserId() -> {
                        view1.muteOrUnMute = if (muted == null || muted == "1") MainApplication.getMainContext().getString(R.string.anmute_member) else MainApplication.getMainContext().getString(R.string.mut_member)
                    }
                    else -> {
                        view1.muteOrUnMute = ""
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Builds the members list as an IN_CALL header, in-call rows, then a NOT_IN_CALL header and
     * the other rows, and also writes the subtitle and the adapter's itemMode.
     */
    @SuppressLint("SetTextI18n")
    private fun buildDisplayItems(): MutableList<MemberListItem> {
        val list = ArrayList<MemberListItem>()

        // Get current members list directly
        val members = ArrayList<ChatMember>()
        // Copies the map values so the build works on a fixed snapshot.
        if (ConferenceManager.getCallMembersMap() != null && ConferenceManager.getCallMembersMap()!!.size > 0) {
            members.addAll(ConferenceManager.getCallMembersMap()!!.values)
        }

        var inCallItemsCount = 0

        // Add "In a call" section header
        list.add(MemberListItem(null as ChatMember?).apply { section = MemberListItem.Section.IN_CALL_SECTION })

        var notInCallSectionAdded = false

        // Add members
        members.forEach { member ->
            val item = MemberListItem(member)
            when (member.callState) {
                ChatMember.CallState.IN_CALL, ChatMember.CallState.RINGING, ChatMember.CallState.CALLING -> {
                    item.section = MemberListItem.Section.IN_CALL_ITEM
                    // The user's own in-call row goes straight to index 1; when only the header
                    // exists a plain add lands at index 1 as well, so it ends there either way.
                    if (member.memberJid == PhoneUtils.getCurrentRegisteredUserId() && list.size > 1) {
                        list.add(1, item)
                    } else {
                        list.add(item)
                    }
                    inCallItemsCount++
                }
                else -> {
                    // The NOT_IN_CALL header is added once, just before the first member not in
                    // the call in map order.
                    if (!notInCallSectionAdded) {
                        list.add(MemberListItem(null as ChatMember?).apply { section = MemberListItem.Section.NOT_IN_CALL_SECTION })
                        notInCallSectionAdded = true
                    }
                    item.section = MemberListItem.Section.NOT_IN_CALL_ITEM
                    list.add(item)
                }
            }
        }
        // Shows in-call rows over all members; for example, 3 members ringing, calling or in the
        // call out of 5 gives "3 / 5", members who left included.
        viewRef?.get()?.getView()?.membersView?.tvSubTitle?.text = "$inCallItemsCount / ${members.size}"
        // The adapter's itemMode receives the count of in-call rows.
        membersAdapter?.itemMode = inCallItemsCount
        // The list is passed to sortDisplayItems, which leaves indexes 0 and 1 in place.
        return sortDisplayItems(list)
    }

    /**
     * Bubble sort over indexes 2 and up using adjacent swaps. Example: [INH, Me, NIH, Carol(left),
     * Bob(in), Alice(in)] becomes [INH, Me, Alice, Bob, NIH, Carol]: in-call rows move ahead of
     * the NOT_IN_CALL header, that header moves ahead of its rows, and each group is ordered by
     * displayName.
     */
    private fun sortDisplayItems(displayItems: List<MemberListItem>): MutableList<MemberListItem> {
        val sortedList = displayItems.toTypedArray()
        // size-2 passes over the pairs from index 2, enough for every element at index 2 or higher
        // to reach its place; index 0 and index 1 are never swapped.
        for (j in 2 until sortedList.size) {
            for (i in 2 until sortedList.size) {
                // Stops before the last element, which has no right neighbour.
                if (i + 1 == sortedList.size) {
                    break
                }
                // Two adjacent in-call rows are ordered by String.compareTo on displayName, which
                // is case-sensitive.
                if (sortedList[i].section == MemberListItem.Section.IN_CALL_ITEM
                        && sortedList[i].section == sortedList[i + 1].section) {
                    if (sortedList[i].member!!.displayName.toString()
                                    .compareTo(sortedList[i + 1].member!!.displayName.toString()) > 0) {
                        val tmp = sortedList[i]
                        sortedList[i] = sortedList[i + 1]
                        sortedList[i + 1] = tmp
                    }
                } else if (sortedList[i].section == MemberListItem.Section.NOT_IN_CALL_ITEM
                        && sortedList[i].section == sortedList[i + 1].section) {
                    if (sortedList[i].member!!.displayName.toString()
                                    .compareTo(sortedList[i + 1].member!!.displayName.toString()) > 0) {
                        val tmp = sortedList[i]
                        sortedList[i] = sortedList[i + 1]
                        sortedList[i + 1] = tmp
                    }
                } else if (sortedList[i].section == MemberListItem.Section.NOT_IN_CALL_ITEM
                        && sortedList[i + 1].section == MemberListItem.Section.IN_CALL_ITEM) {
                    val tmp = sortedList[i]
                    sortedList[i] = sortedList[i + 1]
                    sortedList[i + 1] = tmp
                } else if (sortedList[i].section == MemberListItem.Section.NOT_IN_CALL_ITEM
                        && sortedList[i + 1].section == MemberListItem.Section.NOT_IN_CALL_SECTION) {
                    val tmp = sortedList[i]
                    sortedList[i] = sortedList[i + 1]
                    sortedList[i + 1] = tmp
                } else if (sortedList[i].section == MemberListItem.Section.NOT_IN_CALL_SECTION
                        && sortedList[i + 1].section == MemberListItem.Section.IN_CALL_ITEM) {
                    val tmp = sortedList[i]
                    sortedList[i] = sortedList[i + 1]
                    sortedList[i + 1] = tmp
                }
            }
        }
        return sortedList.toMutableList()
    }

    /**
     * Rebuilds the members list and lets MembersListUpdater apply the differences to the visible
     * rows.
     */
    private fun refreshMembersList() {
        if (membersAdapter == null) return
        val membersView = viewRef?.get()?.getView()?.membersView ?: return
        // While the members view is in host-change mode its list, built by onLeaveClick, is left
        // untouched.
        if (membersView.isHostChanged) return
        // The old list is read before the rebuild so the updater can compare old and new.
        val oldItems = membersAdapter?.items
        val newItems = buildDisplayItems()

        displayItems = newItems

        // Update adapter first
        membersAdapter?.items = displayItems
        // Then update only the changed rows
        val recycler = viewRef?.get()?.getView()?.membersView?.membersRecycler
        MembersListUpdater.updateMembers(oldItems, displayItems, recycler)
    }

    override fun hideMembersView() {
        viewRef?.get()?.setMembersViewVisibility(View.GONE, false)
    }

    /**
     * Leaving and removal are handled the same way.
     */
    override fun onMemberLeft(jid: String) {
        removeMember(jid)
    }

    override fun onMemberRemoved(jid: String) {
        removeMember(jid)
    }

    /**
     * Drops a member's tile with an animation and then refreshes the members list.
     */
    private fun removeMember(memberId: String) {
        if (inCallModel != null) {
            val wantedIndex = indexOfMember(memberId)
            if (wantedIndex != -1 && inCallModel?.members != null) {
                // Snapshot of the list before removal, which the animator compares with the new
                // list.
                val oldList = ArrayList<ChatMember>()
                if (inCallModel?.members != null) oldList.addAll(inCallModel?.members!!)
                // Removes by the index found above, then refilters, which also moves the user's
                // own entry back into place.
                inCallModel?.members?.removeAt(wantedIndex)
                val list = filterCallMembers(inCallModel?.members)
                // filterCallMembers returns null when the list became empty; then the old list
                // object stays in the adapter and no animation runs.
                if (list != null) {
                    inCallModel?.members = list
                    MemberListAnimator.setState(oldList, list, viewRef?.get()?.getView()?.inCallRecyclerView, wantedIndex)
                    MemberListAnimator.animateSmallListChange()
                }
                // The member count shown follows the tile list size, 0 when it is missing.
                viewRef?.get()?.setMemberCount(inCallModel?.members?.size ?: 0)
            }
        }
        // Runs even when the jid had no tile, so the members list still drops or re-sorts the
        // member.
        refreshMembersList()
    }

    /**
     * Header rows have no member and are ignored; the session id is null once the session
     * reference has been cleared.
     */
    override fun onCancelMemberClick(position: Int) {
        val item: MemberListItem? = membersAdapter?.items?.get(position)
        if (item?.member == null) return
        ConferenceManager.cancelMember(item.member!!.memberJid,
                if (signalSessionRef?.get() == null) null else signalSessionRef?.get()?.sessionId)
    }

    /**
     * Same rules as the cancel action, but asks ConferenceManager to add the member again.
     */
    override fun onAddMemberClick(position: Int) {
        val item: MemberListItem? = membersAdapter?.items?.get(position)
        if (item?.member == null) return
        ConferenceManager.addMember(item.member!!.memberJid,
                if (signalSessionRef?.get() == null) null else signalSessionRef?.get()?.sessionId)
    }

    /**
     * Asks for confirmation and then hands the host role to the row's member and leaves the call.
     */
    override fun onChangeHostClick(position: Int) {
        val dialogListener = DialogInterface.OnClickListener {
            _: DialogInterface?, _: Int ->
            val item: MemberListItem? = membersAdapter?.items?.get(position)
            if (item == null) return@OnClickListener
            val session = AvSession.getCurrentSession()
            if (session != null) {
                // The host change is sent before hanging up, using the session id of the session
                // that is about to end.
                ConferenceManager.changeHost(session.sessionId, item.member!!.memberJid)
                // Fake-call sessions end through hangUpFakeCall, others through hangUp.
                if (session.isFakeCallState) {
                    session.hangUpFakeCall()
                } else {
                    session.hangUp()
                }
                viewRef?.get()?.hangupConferenceCall()

                // Tells the recents list to update the entry for this call, identified by the
                // session id as callId.
                val notificationData = Intent()
                notificationData.putExtra("callId", session.sessionId)
                NotificationCenter.postNotification(NotificationCenter.NotificationId.UPDATE_RECENT_ITEM, notificationData)
            }
        }
        DialogUtils.showTwoButtonDialog(contextRef?.get(), R.string.alert2_title_when_host_change, R.string.alert2_message_when_host_change, R.string.confirm, R.string.cancel, dialogListener, null, true)
    }

    override fun onCameraClick() {
        Toast.makeText(contextRef?.get(), "cameraBtnClick", Toast.LENGTH_SHORT).show()
    }

    /**
     * Removes the picker and clears the selection strip's list in place, the picked numbers and
     * the checkbox map, so the next showContactScreen starts empty.
     */
    override fun closeContactScreen() {
        val view = viewRef?.get()?.getView()
        val contactScreen = viewRef?.get()?.getView()?.contactScreen
        horizontalAdapter?.contacts?.clear()
        view?.removeView(contactScreen)
        selectedContacts.clear()
        checkedStates.clear()
    }

    /**
     * Marks every listed member as "0" in the mute map, sends "0" for all members, refreshes the
     * icons, and sets the user's own audio flag and mute button to match.
     */
    override fun unmuteAll() {
        val displayItems = membersAdapter?.items
        if (displayItems != null && !displayItems.isEmpty()) {
            for (item in displayItems) {
                item?.member?.let {
                    ConferenceManager.getParticipantMuteMap()?.put(it.memberJid, "0")
                }
            }
        }
        // The session id is null once the session reference has been cleared.
        ConferenceManager.muteUnMuteAllMembers(signalSessionRef?.get()?.sessionId, "0")
        updateMuteIcons()
        signalSessionRef?.get()?.isAudioEnabled = false
        viewRef?.get()?.getView()?.callControllerTab?.changeMuteButton("0")
    }

    /**
     * Same steps as unmuteAll with "1"; the audio flag is set to true for "1", as onMuteClick also
     * does.
     */
    override fun muteAll() {
        val displayItems = membersAdapter?.items
        if (displayItems != null && !displayItems.isEmpty()) {
            for (item in displayItems) {
                item?.member?.let {
                    ConferenceManager.getParticipantMuteMap()?.put(it.memberJid, "1")
                }
            }
        }
        ConferenceManager.muteUnMuteAllMembers(signalSessionRef?.get()?.sessionId, "1")
        updateMuteIcons()
        signalSessionRef?.get()?.isAudioEnabled = true
        viewRef?.get()?.getView()?.callControllerTab?.changeMuteButton("1")
    }

    /**
     * A user's own row changes the local audio state and mute button; any other row sends the mute
     * request for that member. The mute map is updated in both cases.
     */
    override fun onMuteMemberClick(position: Int, mute: String) {
        val displayItems = membersAdapter?.items
        if (displayItems != null) {
            // Header rows hold no member and end the call here.
            val item: MemberListItem = displayItems[position] ?: return
            val member = item.member ?: return
            val memberJid = member.memberJid
            if (memberJid == PhoneUtils.getCurrentRegisteredUserId()) {
                onMuteClick(mute)
                viewRef?.get()?.getView()?.callControllerTab?.changeMuteButton(mute)
            } else {
                ConferenceManager.muteMember(signalSessionRef?.get()?.sessionId, mute, memberJid)
            }
            ConferenceManager.getParticipantMuteMap()?.put(memberJid, mute)
        }
    }

    /**
     * "1" becomes true and is stored as the session's audio flag; parseInt throws
     * NumberFormatException on text that is not a number.
     */
    override fun onMuteClick(mute: String) {
        val muteInt = Integer.parseInt(mute) == 1
        signalSessionRef?.get()?.isAudioEnabled = muteInt
        ConferenceManager.muteMember(signalSessionRef?.get()?.sessionId, mute, PhoneUtils.getCurrentRegisteredUserId())
    }

    /**
     * Sends every picked contact that is not already in the call to ConferenceManager and then
     * closes the picker.
     */
    override fun addSelectedContacts() {
        viewRef?.get()?.hideKeyboard()
        val list = horizontalAdapter?.contacts
        if (list != null) {
            val numbers = arrayListOf<String>()
            for (wrapper in list) {
                if (!wrapper.isInCall) {
                    val wr: ZangiContact = wrapper.contactObj ?: continue
                    // Uses the contact's first Zangi number and removes every "+", so "+15550100"
                    // is sent as "15550100".
                    var number = (wr.onlyZangiNumbersList.get(0) as ContactNumber).fullNumber!!
                    if (number.startsWith("+")) number = number.replace("+", "")
                    numbers.add(number)
                }
            }
            // addMembers is called only when at least one new number was collected.
            if (numbers.size > 0) {
                ConferenceManager.addMembers(numbers, signalSessionRef?.get()?.sessionId)
            }
        }
        // The picker closes even when nothing was sent.
        closeContactScreen()
    }

    /**
     * Filters the members view by displayName or number using the full list in displayItems.
     */
    override fun filterMembers(query: String?) {
        if (query.isNullOrEmpty()) {
            membersAdapter?.items = displayItems
        } else {
            val list = ArrayList<MemberListItem>()
            for (item in displayItems) {
                val member = item.member
                // contains is case-sensitive; header rows have no member and drop out of any
                // filtered result.
                if (member != null && (member.displayName.contains(query) || member.number.contains(query))) {
                    list.add(item)
                }
            }
            membersAdapter?.items = list
        }
    }

    /**
     * Leaving as initiator with other members present first offers a host change; otherwise the
     * user leaves directly.
     */
    override fun onLeaveClick() {
        // Without a running timer there is no call to leave, so only the screen closes.
        if (callTimer == null) {
            viewRef?.get()?.closeScreen()
            return
        }
        val membersCount = inCallModel?.members?.size
        // The prompt appears only when the user started the call and more than one tile is listed.
        if (ConferenceManager.getCallInitiator() == PhoneUtils.getCurrentRegisteredUserId()
                && membersCount != null && membersCount > 1) {
            val onClickListener = DialogInterface.OnClickListener {
                _: DialogInterface?, _: Int ->
                membersAdapter = if (contextRef?.get() != null) {
                    MembersRecyclerAdapter(contextRef?.get() ?: throw NullPointerException())
                } else {
                    MembersRecyclerAdapter(MainApplication.getMainContext())
                }
                membersAdapter?.listener = WeakReference<GroupCallListener>(this)
                val newList = ArrayList<MemberListItem>()
                if (inCallModel != null && inCallModel!!.members != null) {
                    for (cm in inCallModel!!.members!!) {
                        if (cm.memberJid != PhoneUtils.getCurrentRegisteredUserId()) {
                            val item = MemberListItem(cm)
                            item.section = MemberListItem.Section.IN_CALL_ITEM
                            // Each candidate is marked IN_CALL_ITEM and selected; the user's own
                            // jid is left out.
                            item.isSelected = true
                            newList.add(item)
                        }
                    }
                }
                displayItems = newList
                membersAdapter?.items = displayItems
                viewRef?.get()?.setMembersViewVisibility(View.VISIBLE, true)
            }
            val negativeOnClickListener = DialogInterface.OnClickListener {
                // Negative button: the user leaves without handing over the host role.
                _: DialogInterface?, _: Int -> leaveCall()
            }
            DialogUtils.showTwoButtonDialog(contextRef?.get(), R.string.alert1_title_when_host_change,
                    R.string.alert1_message_when_host_change, R.string.left, R.string.end_group_call, onClickListener, negativeOnClickListener, true)
        } else leaveCall()
    }

    /**
     * Ends the user's side of the call and marks the user as LEAVE in the member map.
     */
    private fun leaveCall() {
        val session = AvSession.getCurrentSession() ?: return
        // A user who is not IN_CALL, including one missing from the map, rejects the call instead
        // of hanging up.
        if (ConferenceManager.getCallMembersMap()?.get(PhoneUtils.getCurrentRegisteredUserId())?.callState != ChatMember.CallState.IN_CALL) {
            session.rejectCall()
        } else {
            if (session.isFakeCallState) session.hangUpFakeCall()
            else session.hangUp()
        }
        ConferenceManager.changeMemberCallStatus(PhoneUtils.getCurrentRegisteredUserId(), ChatMember.CallState.LEAVE)
    }

    /**
     * Scrolls the selection strip to its last entry, 2 pixels from the start; for 3 picked
     * contacts the position is 2, for an empty list it is 0.
     */
    private fun scrollHorizontalToEnd() {
        val pos = if (horizontalAdapter?.contacts != null && horizontalAdapter?.contacts!!.size > 0) horizontalAdapter?.contacts!!.size - 1 else 0
        horizontalAdapter?.notifyItemChanged(pos)
        (viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 2)
    }

    /**
     * Toggles one picked number in the selection strip and the picker checkbox, keeping the limit
     * of 4 entries.
     */
    private fun addContactToCall(wrapper: ContactWrapper, position: Int, number: String) {
        val checked: Boolean
        val thisCheckBoxHashCode = wrapper.contactObj!!.extId
        // The number counts as picked only when its contact has a checkbox entry and the number
        // itself is in selectedContacts.
        if (checkedStates.containsKey(thisCheckBoxHashCode) && selectedContacts.containsKey(number)) {
            val thisCbChecked = checkedStates[thisCheckBoxHashCode] ?: false
            // A checked contact whose wrapper in the strip is an in-call member cannot be
            // deselected.
            if (thisCbChecked) {
                val contacts = horizontalAdapter?.contacts
                if (contacts != null) {
                    for (contactWrapper in contacts) {
                        if (contactWrapper.contactObj == wrapper.contactObj && contactWrapper.isInCall) return
                    }
                }
            }
            checked = !thisCbChecked
            var sameWaysCount = 0
            // With several numbers of one contact picked, the checkbox follows only when exactly
            // one picked number belongs to that contact.
            for (contactWrapper in selectedContacts.values) if (contactWrapper.contactObj!!.extId == thisCheckBoxHashCode) sameWaysCount++
            if (sameWaysCount == 1) checkedStates[thisCheckBoxHashCode] = checked
        } else {
            // A new pick marks the checkbox, except when the strip is already full.
            if (horizontalAdapter?.contacts?.size != 4) checkedStates[thisCheckBoxHashCode] = true
            checked = true
        }
        if (checked) {
            // A full strip blocks the add with a toast before anything changes.
            if (horizontalAdapter?.contacts?.size == 4) {
                Toast.makeText(contextRef?.get(), MainApplication.getMainContext().getString(R.string.group_members_limit, 4), Toast.LENGTH_SHORT).show()
                return
            }
            selectedContacts[number] = wrapper
            horizontalAdapter?.contacts?.add(wrapper)
            scrollHorizontalToEnd()
        } else {
            // Deselecting removes the number and the wrapper and redraws the whole strip.
            if (selectedContacts.containsKey(number)) selectedContacts.remove(number)
            horizontalAdapter?.contacts?.remove(wrapper)
            horizontalAdapter?.notifyDataSetChanged()
        }
        // The view pool is cleared so recycled rows cannot show an old checkbox state.
        viewRef?.get()?.getView()?.contactScreen?.contactsRecyclerView?.recycledViewPool?.clear()
        contactsAdapter?.setCheckedMap(checkedStates)
        contactsAdapter?.notifyItemChanged(position)
        // The strip and its divider are shown while it has entries and hidden when it is empty;
        // the visibility checks avoid setting a value already in place.
        if (horizontalAdapter?.contacts != null && !horizontalAdapter?.contacts!!.isEmpty()) {
            if (viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerView?.visibility == View.VISIBLE) return
            viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerView?.visibility = View.VISIBLE
            viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerDivider?.visibility = View.VISIBLE
            return
        }
        if (viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerView?.visibility == View.GONE) return
        viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerView?.visibility = View.GONE
        viewRef?.get()?.getView()?.contactScreen?.horizontalRecyclerDivider?.visibility = View.GONE
    }

    /**
     * True when a tile's jid equals the text, its email equals the text, or its jid equals the
     * normalized form of the text.
     */
    private fun hasMemberMatching(query: String): Boolean {
        if (inCallModel?.members == null || inCallModel!!.members!!.isEmpty()) return false
        for (member in inCallModel!!.members!!) {
            if (member.memberJid == query || member.memberEmail == query ||
                    member.memberJid == PhoneUtils.normalizeNumber(query, PhoneUtils.getArmenianZipCode(), false)) return true
        }
        return false
    }

    /**
     * Position of the first tile with this jid, or -1 when there is no tile list or no match.
     */
    private fun indexOfMember(query: String): Int {
        if (inCallModel?.members == null) return -1
        for (i in inCallModel!!.members!!.indices) if (inCallModel!!.members!![i].memberJid == query) return i
        return -1
    }

    /**
     * Shows the "you are already in this call" message when the text, raw or normalized, is the
     * user's own id, and the "contact is in this call" message otherwise.
     */
    private fun showAlreadyInCall(query: String) {
        val messageResId = if (query != PhoneUtils.getCurrentRegisteredUserId() &&
                PhoneUtils.normalizeNumber(query, PhoneUtils.getArmenianZipCode(), false) != PhoneUtils.getCurrentRegisteredUserId())
            R.string.contact_is_in_this_call
        else R.string.you_are_already_in_this_call
        viewRef?.get()?.showMessage(messageResId)
    }

    /**
     * Wraps a looked-up number in a new contact named by its email, or by its full number when
     * there is no email, and appends it to the selection strip.
     */
    internal fun addNumberAsContact(number: ContactNumber, displayNumber: String) {
        val wrapper = ContactWrapper()
        val contact = ZangiContact()
        contact.numbers.add(number)
        if (number.email.isNullOrEmpty()) {
            contact.name = number.fullNumber
        } else {
            contact.name = number.email
        }
        contact.extId = number.contactExtId
        contact.setDisplayNumber(displayNumber)
        wrapper.contactObj = contact
        contact.isZangi = true
        wrapper.notFinded = ""
        // The search is cleared and the picker re-filtered with an empty string, restoring the
        // full list; the limit of 4 is checked by addSearchedContact before it gets here.
        viewRef?.get()?.getView()?.contactScreen?.searchView?.setQuery("", false)
        onSearchQueryChanged("")
        horizontalAdapter?.contacts?.add(wrapper)
        scrollHorizontalToEnd()
    }

    /**
     * Filters the picker; when nothing matches, the not-found row shows the typed text, which
     * addSearchedContact later reads back.
     */
    override fun onSearchQueryChanged(text: String?) {
        contactsAdapter?.filter?.filter(text, Filter.FilterListener {
            i: Int ->
            if (i == 0) {
                viewRef?.get()?.getView()?.contactScreen?.notFoundContactItem?.textView?.text = text
                viewRef?.get()?.getView()?.contactScreen?.contactsRecyclerView?.visibility = View.GONE
                viewRef?.get()?.getView()?.contactScreen?.notFoundContactItem?.visibility = View.VISIBLE
            } else {
                if (viewRef?.get()?.getView()?.contactScreen?.notFoundContactItem?.visibility == View.VISIBLE) {
                    viewRef?.get()?.getView()?.contactScreen?.notFoundContactItem?.visibility = View.GONE
                }
                if (viewRef?.get()?.getView()?.contactScreen?.contactsRecyclerView?.visibility == View.GONE) {
                    viewRef?.get()?.getView()?.contactScreen?.contactsRecyclerView?.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onAudioConnected() {}

    /**
     * Keeps members with a known state other than LEAVE or DECLINE and reorders the user's own
     * entry: with 2 members, [other, me] becomes [me, other]; with 3 or more, the own entry is
     * swapped into index 1. A null or empty input gives null.
     */
    private fun filterCallMembers(list: Collection<ChatMember>?): MutableList<ChatMember>? {
        if (list == null || list.isEmpty()) return null
        val finalListToShow = ArrayList<ChatMember>()
        list.forEach { member ->
            if (member.callState !== ChatMember.CallState.LEAVE && member.callState !== ChatMember.CallState.DECLINE && (member.callState != null)) finalListToShow.add(member)
        }
        // A single remaining member is returned as a copy.
        if (finalListToShow.size == 1) {
            val result = ArrayList<ChatMember>()
            result.addAll(finalListToShow)
            return result
        }
        // The user's entry is matched against getIdentityDisplayName(null).
        val myJid = PhoneUtils.getIdentityDisplayName(null)
        val result = ArrayList<ChatMember>()
        if (finalListToShow.size == 2) {
            // When the first entry is not the user, the two entries swap, whoever the second one
            // is.
            if (finalListToShow[0].memberJid != myJid) {
                result.add(finalListToShow[1])
                result.add(finalListToShow[0])
            } else result.addAll(finalListToShow)
        } else {
            // Each match of the user's id at another index is swapped with index 1; for [A, B, me]
            // the result is [A, me, B].
            for (i in 0 until finalListToShow.size)
                if (finalListToShow[i].memberJid == myJid && i != 1) {
                    val cm = finalListToShow[1]
                    finalListToShow[1] = finalListToShow[i]
                    finalListToShow[i] = cm
                }
            result.addAll(finalListToShow)
        }
        return result
    }

    /**
     * Cancels the given member's call; a null member is ignored.
     */
    override fun onCancelMember(member: ChatMember?) {
        if (member == null) return
        val memberJid = member.memberJid
        ConferenceManager.cancelMember(memberJid, if (signalSessionRef?.get() == null) null else signalSessionRef?.get()?.sessionId)
    }

    /**
     * Rebuilds the tiles from the member map, animates from the previous list and refreshes the
     * members list.
     */
    override fun onMembersChanged() {
        val members = ArrayList<ChatMember>()
        if (ConferenceManager.getCallMembersMap() != null) {
            members.addAll(ConferenceManager.getCallMembersMap()!!.values)
        }
        val oldList = ArrayList<ChatMember>()
        if (inCallModel?.members != null) {
            oldList.addAll(inCallModel?.members!!)
        }
        // An empty map gives a null list, which clears the tiles and skips the animation and the
        // members list refresh.
        val list = filterCallMembers(members)
        inCallModel?.members = list
        inCallModel?.let { viewRef?.get()?.setMemberCount(it.itemCount) }
        if (list != null) {
            // The animation is given 0 as its index, unlike removeMember, which passes the removed
            // position.
            MemberListAnimator.setState(oldList, list, viewRef?.get()?.getView()?.inCallRecyclerView, 0)
            MemberListAnimator.animateListChange()
            refreshMembersList()
        }
    }

    /**
     * Starts the voice animation on the visible tile of each member whose short id appears in the
     * array.
     */
    override fun onMembersSpeaking(memberIds: ByteArray) {
        for (memberId in memberIds) {
            // Byte.toInt keeps the sign, so ids above 127 are looked up as negative keys; unknown
            // ids are skipped.
            val jid = ConferenceManager.getMembersIdsMap().get(memberId.toInt()) ?: continue
            val members = inCallModel?.members
            // Nothing animates while there is at most one tile.
            if (members != null && members.size > 1) {
                for (i in 0 until members.size) {
                    if (members[i].memberJid == jid) {
                        val layoutManager = viewRef?.get()?.getView()?.inCallRecyclerView?.layoutManager
                        val view = layoutManager?.findViewByPosition(i)
                        if (view != null) {
                            (view as InCallRecyclerItemView).avatarAndName.startVoiceAnimation()
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Refreshes the mic icon and toggle label of every visible members row from the mute map.
     */
    private fun updateMuteIcons() {
        if (membersAdapter == null) return
        val recycler = viewRef?.get()?.getView()?.membersView?.membersRecycler
        if (recycler == null) return
        val items = membersAdapter?.items ?: return
        val layoutManager = recycler.layoutManager ?: return
        for (i in items.indices) {
            val data = items[i]
            val member = data?.member ?: continue
            val view = layoutManager.findViewByPosition(i)
            // For the initiator, or on the user's own row, both the icon and the toggle label are
            // refreshed.
            if (ConferenceManager.isInitiateByMy() || member.memberJid == PhoneUtils.getCurrentRegisteredUserId()) {
                if (view != null) {
                    val muted = ConferenceManager.getParticipantMuteMap()?.get(member.memberJid)
                    val itemView = view as MembersViewRecyclerItemView
                    // Only in-call rows are changed; the mute value is compared with the row's
                    // current label before rewriting it.
                    if (muted != itemView.muteOrUnMute
                            && member.callState == ChatMember.CallState.IN_CALL) {
                        // No entry clears the icon and label, "1" shows mic off with the unmute
                        // label, and any other value shows mic on with the mute label.
                        val name: String = if (ConferenceManager.getParticipantMuteMap()?.get(member.memberJid) == null) {
                            itemView.callStatusDrawableResId = null
                            ""
                        } else if (ConferenceManager.getParticipantMuteMap()?.get(member.memberJid) == "1") {
                            itemView.callStatusDrawableResId = R.drawable.ic_mic_off
                            MainApplication.getMainContext().getString(R.string.anmute_member)
                        } else {
                            itemView.callStatusDrawableResId = R.drawable.ic_mic_on
                            MainApplication.getMainContext().getString(R.string.mut_member)
                        }
                        itemView.muteOrUnMute = name
                    }
                }
            } else if (member.callState == ChatMember.CallState.IN_CALL) {
                if (view != null) {
                    val muted = ConferenceManager.getParticipantMuteMap()?.get(member.memberJid)
                    if (muted == null || muted == "1") {
                        (view as MembersViewRecyclerItemView).callStatusDrawableResId = R.drawable.ic_mic_off
                    } else {
                        (view as MembersViewRecyclerItemView).callStatusDrawableResId = R.drawable.ic_mic_on
                    }
                }
            } else if (view != null) {
                (view as MembersViewRecyclerItemView).callStatusDrawableResId = null
            }
        }
    }

    /**
     * Picks a contact from the picker; a contact with several Zangi numbers first asks which
     * number to use.
     */
    override fun onContactClick(position: Int) {
        val item: ContactWrapper? = contactsAdapter?.getItem(position)
        if (item?.contactObj != null) {
            val numbers = item.contactObj!!.onlyZangiNumbersList
            if (numbers.size == 1) {
                val selectedContactNumber = numbers.get(0) as ContactNumber
                // Uses the full number, else the plain number, else an empty string.
                val searchedString: String? = if (selectedContactNumber.fullNumber.isNullOrEmpty()) {
                    if (selectedContactNumber.number.isNullOrEmpty()) {
                        ""
                    } else selectedContactNumber.number
                } else selectedContactNumber.fullNumber
                // A number already in the call only shows a message.
                if (!hasMemberMatching(searchedString!!)) {
                    addContactToCall(item, position, searchedString)
                } else {
                    showAlreadyInCall(searchedString)
                }
            } else if (numbers.size > 1) {
                // The chooser uses the same rules for each number it lists.
                val dialogAdapter = AledtDialogAdapter(contextRef?.get(), item.contactObj, AledtDialogAdapter.ContactSelectionMode.ZANGI_CONTACTS)
                val builder = DialogUtils.createBuilder(contextRef?.get())
                builder.setTitle(R.string.choose_number)
                builder.setAdapter(dialogAdapter, DialogInterface.OnClickListener {
                    _: DialogInterface?, itemId: Int ->
                    val selectedContactNumber = numbers.get(itemId) as ContactNumber
                    val searchedName: String? = if (selectedContactNumber.fullNumber.isNullOrEmpty()) {
                        if (selectedContactNumber.number.isNullOrEmpty()) {
                            ""
                        } else selectedContactNumber.number
                    } else selectedContactNumber.fullNumber
                    if (!hasMemberMatching(searchedName!!)) {
                        addContactToCall(item, position, searchedName)
                    } else {
                        showAlreadyInCall(searchedName)
                    }
                })
                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(true)
                dialog.show()
                // The chooser is fixed at 310 dp wide, scaled to pixels.
                dialog.window!!.setLayout(AppUtils.scaleDpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT)
                DialogUtils.setCurrentDialog(dialog)
            }
        }
    }

    override fun onAudioDisconnected() {}
    override fun onSpeakerRoute() {}
    override fun openHomeScreen() {
        // Closes all chat screens before opening the home screen.
        ChatScreenManager.closeAllScreens()
        BaseCallScreenFragment.getScreenService().openScreen(HomeActivity::class.java)
    }

    override fun onDeviceConnected() {}
    /**
     * Adds the text typed into the picker search as a contact, or removes it when it is already in
     * the selection strip.
     */
    override fun addSearchedContact() {
        viewRef?.get()?.hideKeyboard()
        // A full strip clears the search and shows the limit toast.
        if (horizontalAdapter?.contacts?.size == 4) {
            viewRef?.get()?.getView()?.contactScreen?.searchView?.setQuery("", false)
            onSearchQueryChanged("")
            Toast.makeText(contextRef?.get(), MainApplication.getMainContext().getString(R.string.group_members_limit, 4), Toast.LENGTH_SHORT).show()
            return
        }
        // The text comes from the not-found row, which onSearchQueryChanged fills only when the
        // filter found no contacts.
        val searchQ: String? = viewRef?.get()?.getView()?.contactScreen?.notFoundContactItem?.textView?.text?.toString()
        if (hasMemberMatching(searchQ ?: "")) {
            viewRef?.get()?.getView()?.contactScreen?.searchView?.setQuery("", false)
            onSearchQueryChanged("")
            showAlreadyInCall(searchQ ?: "")
            return
        }
        val contacts = horizontalAdapter?.contacts
        if (contacts != null) {
            // A number already in the strip, whether raw, normalized, formatted or as an email, is
            // removed, which toggles it off.
            for (wrapper in contacts) {
                if (wrapper.contactObj != null) {
                    for (it2 in wrapper.contactObj!!.numbers) {
                        val normalizedNumber = PhoneUtils.normalizeNumber(searchQ, PhoneUtils.getArmenianZipCode(), false)
                        val formattedNumber = PhoneUtils.formatNumber(searchQ, PhoneUtils.getArmenianZipCode(), false)
                        if (it2.number == searchQ || it2.number == normalizedNumber
                                || it2.number == formattedNumber || it2.email == searchQ) {
                            horizontalAdapter?.contacts?.remove(wrapper)
                            horizontalAdapter?.notifyDataSetChanged()
                            viewRef?.get()?.getView()?.contactScreen?.searchView?.setQuery("", false)
                            // The picker is re-filtered with a single space, not an empty string.
                            onSearchQueryChanged(" ")
                            return
                        }
                    }
                }
            }
        }
        if (searchQ.isNullOrEmpty()) return
        var query: String = searchQ
        if (query.contains("@") && query.contains(" ")) {
            query = query.replace(" ", "")
        }
        // The text is looked up as typed and then in normalized form.
        var number: ContactNumber? = ZangiEngine.getInstance().transportService.getContactNumber(query)
        if (number == null) {
            number = ZangiEngine.getInstance().transportService.getContactNumber(PhoneUtils.normalizeNumber(query, PhoneUtils.getArmenianZipCode(), false))
        }
        if (number == null) {
            val searchedString = PhoneUtils.normalizeNumber(query, PhoneUtils.getArmenianZipCode(), false)
            // Without a lookup hit, input that normalizes or contains "@" is built into a number
            // on a worker thread, with a progress indicator shown meanwhile.
            if (searchedString != null || query.contains("@")) {
                viewRef?.get()?.getView()?.contactScreen?.progressLayout?.visibility = View.VISIBLE
                val searchText = query
                Thread {
                    // Builds the typed number off the main thread and adds it on the main thread
                    val foundNumber = MediaSender.createContactNumber(searchedString, if (searchText.contains("@")) searchText else null)
                    MainApplication.getMainHandler().post {
                        viewRef?.get()?.getView()?.contactScreen?.progressLayout?.visibility = View.GONE
                        if (foundNumber != null) addNumberAsContact(foundNumber, searchText)
                    }
                }.start()
            } else {
                // All-digit input gets the invalid-number toast and any other text the
                // invalid-email toast.
                if (StringUtil.isNumeric(query)) {
                    Toast.makeText(contextRef?.get(), MainApplication.getMainContext().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(contextRef?.get(), MainApplication.getMainContext().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Only internal numbers are added: a cached contact by extId when there is one,
            // otherwise a new contact built from the number.
            if (number.isInternal) {
                val contact = ContactCache.getContactsById().get(number.contactExtId)
                if (contact != null) {
                    val wrapper = ContactWrapper()
                    wrapper.contactObj = contact
                    wrapper.notFinded = ""
                    viewRef?.get()?.getView()?.contactScreen?.searchView?.setQuery("", false)
                    onSearchQueryChanged(" ")
                    horizontalAdapter?.contacts?.add(wrapper)
                    horizontalAdapter?.notifyDataSetChanged()
                } else {
                    addNumberAsContact(number, query)
                }
            } else {
                if (StringUtil.isNumeric(query)) {
                    Toast.makeText(contextRef?.get(), MainApplication.getMainContext().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(contextRef?.get(), MainApplication.getMainContext().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Creates a fresh members adapter at each opening and fills it with a newly built and sorted
     * list.
     */
    override fun showMembersView() {
        membersAdapter = if (contextRef?.get() != null) {
            MembersRecyclerAdapter(contextRef?.get() ?: throw NullPointerException())
        } else {
            MembersRecyclerAdapter(MainApplication.getMainContext())
        }
        membersAdapter?.listener = WeakReference<GroupCallListener>(this)
        displayItems = buildDisplayItems()
        membersAdapter?.items = displayItems
        viewRef?.get()?.setMembersViewVisibility(View.VISIBLE, false)
    }

    /**
     * Starts the once-a-second duration update; it needs an active session and does nothing while
     * a timer already exists.
     */
    private fun startCallTimer() {
        val session = AvSession.getActiveSession() ?: return
        if (callTimer != null) return
        callTimer = SafeTimer("Timer In Call")
        val timerTask = object : TimerTask() {
            override fun run() {
                callDuration = SystemClock.elapsedRealtime() - session.startTime
                // Formats minutes and leftover seconds without an hour field; 3725000 ms is 62
                // minutes and 5 seconds, shown as "62:05".
                val timerText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(callDuration),
                        TimeUnit.MILLISECONDS.toSeconds(callDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callDuration)))
                // The task runs on the timer's thread, so the text is handed to the main thread.
                MainApplication.getMainHandler().post {
                    viewRef?.get()?.getView()?.callInfoTab?.updateCallTimerText(timerText)
                }
            }
        }
        // The first tick runs at once, then every 1000 ms.
        callTimer?.schedule(timerTask, 0L, 1000L)
    }

    /**
     * Stopping the timer here ends the ticks once the ViewModel is cleared.
     */
    override fun onCleared() {
        callTimer?.cancel()
        callTimer = null
        super.onCleared()
    }

    override fun onDeviceDisconnected() {}
    override fun onHeadsetRoute() {}
    override fun onBluetoothRoute() {}
    /**
     * Calls the presenter makes on its screen; the screen is reached only through viewRef.
     */
    interface ConferenceCallView {
        fun getView(): ConferenceCallFragmentView?
        fun setMemberCount(memberCount: Int): RecyclerView.LayoutManager?
        fun closeScreen()
        fun hideKeyboard()
        fun setMembersViewVisibility(visibility: Int, hostChanged: Boolean)
        fun hangupConferenceCall()
        fun setAudioRoute(isHeadset: Boolean)
        fun showMessage(textResId: Int)
    }

    /**
     * Records headset state for onBluetoothStateChanged.
     */
    override fun onPlugged() {
        headsetConnected = true
    }

    override fun onUnplugged() {
        headsetConnected = false
    }

    /**
     * Handles a mute message about the user from another member; messages from the user's own id
     * are ignored.
     */
    override fun changeMute(message: String, from: String) {
        val myId = PhoneUtils.getCurrentRegisteredUserId()
        // Only messages from the call initiator can change the user's audio state or open the
        // dialog.
        if (from != myId && from == ConferenceManager.getCallInitiator()) {
            val isUnMuted = signalSessionRef?.get()?.isAudioEnabled
            val noMuteState = ConferenceManager.getParticipantMuteMap()?.get(myId)
            // Any earlier prompt is dismissed before the new state is applied.
            muteAlertDialog?.dismiss()
            // Nothing changes unless both the audio flag and the user's mute entry are known.
            if (isUnMuted != null && noMuteState != null) {
                // A "1" entry shows the alert view when the audio flag is false, then sets the
                // flag to true and the mute button to "1".
                if (noMuteState == "1") {
                    muteAlertDialog?.dismiss()
                    if (!isUnMuted) {
                        viewRef?.get()?.getView()?.muteUnmuteAlertView?.visibility = View.VISIBLE
                    }

                    signalSessionRef?.get()?.isAudioEnabled = true
                    viewRef?.get()?.getView()?.callControllerTab?.changeMuteButton("1")
                } else if (isUnMuted && noMuteState == "0") {
                    // Confirm hides the alert view, sets the audio flag to false and stores "0"
                    // for the user.
                    val positiveListener = DialogInterface.OnClickListener { _, _ ->
                        if (viewRef?.get()?.getView()?.muteUnmuteAlertView?.visibility == View.VISIBLE)
                            viewRef?.get()?.getView()?.muteUnmuteAlertView?.visibility = View.GONE
                        signalSessionRef?.get()?.isAudioEnabled = false
                        ConferenceManager.getParticipantMuteMap()?.put(PhoneUtils.getCurrentRegisteredUserId(), "0")
                        viewRef?.get()?.getView()?.callControllerTab?.changeMuteButton("0")
                    }

                    // Cancel sends "1" for the user, stores it and refreshes the icons.
                    val negativeListener = DialogInterface.OnClickListener { _, _ ->
                        onMuteClick("1")
                        ConferenceManager.getParticipantMuteMap()?.put(PhoneUtils.getCurrentRegisteredUserId(), "1")
                        updateMuteIcons()
                    }

                    val builder = DialogUtils.createBuilder(contextRef?.get())
                    builder?.setTitle(R.string.unmute_alert_title)
                    builder?.setMessage(R.string.unmute_alert_message)
                    builder?.setCancelable(true)
                    builder?.setPositiveButton(MainApplication.getMainContext().getString(R.string.confirm).toUpperCase(Locale.ROOT), positiveListener)
                    builder?.setNegativeButton(MainApplication.getMainContext().getString(R.string.cancel).toUpperCase(Locale.ROOT), negativeListener)
                    muteAlertDialog = builder?.create()
                    muteAlertDialog?.setOnDismissListener(DialogInterface.OnDismissListener { })
                    muteAlertDialog?.show()
                    // Uses the shared dialog width from DialogUtils.
                    muteAlertDialog?.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
            // Icons are refreshed after every message from the initiator, and also in the branch
            // below for messages from other members.
            updateMuteIcons()
        } else if (from != myId && from != ConferenceManager.getCallInitiator()) updateMuteIcons()
    }

    /**
     * Chooses the audio route, checked in this order: connected Bluetooth audio, then a connected
     * routing service, then the headset plug.
     */
    override fun onBluetoothStateChanged() {
        val session = AvSession.getActiveSession()
        if (Engine.getInstance().zangiMediaRoutingService.audioSink.isAudioConnected) {
            // Connected Bluetooth audio switches the session to the Bluetooth route and marks the
            // headset route on the view.
            session?.onBluetoothRoute()
            Engine.getInstance().zangiMediaRoutingService.startVideo()
            viewRef?.get()?.setAudioRoute(true)
        } else if (Engine.getInstance().zangiMediaRoutingService.isConnected) {
            // A still-connected routing service without Bluetooth audio switches the session to
            // the headset route and destroys the service.
            session?.onHeadsetRoute()
            Engine.getInstance().zangiMediaRoutingService.destroy()
        } else if (!Engine.getInstance().zangiMediaRoutingService.audioSink.isAudioConnected) {
            // With nothing connected, a plugged headset takes the route; otherwise the service is
            // destroyed and the view goes off headset, unless onPlugged recorded a headset.
            if (Engine.getInstance().zangiMediaRoutingService.camera.isPlugged) {
                session?.onHeadsetRoute()
            } else {
                Engine.getInstance().zangiMediaRoutingService.destroy()
                if (!headsetConnected) viewRef?.get()?.setAudioRoute(false)
            }
        }
    }

    fun onSpeakerOff() {}
}
