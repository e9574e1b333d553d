/*
 * Builds the rows of a group chat's settings screen (admins, edit name, edit photo, add member,
 * and delete for the owner) and turns taps on them into room requests or navigation. attach() sets
 * the context, takes the shared RoomManager.conversation, creates the adapter, fills it and
 * registers this object with RoomManager as a RoomModel; detachModel() unregisters it. Each row's
 * description comes from getCommandLabel(), which combines the conversation's admin state, the
 * per-command member state and whether RoomManager still has a request pending for that command.
 * RoomManager callbacks post their work to the main handler, where refreshItems() recomputes only
 * the rows the event can affect. The activity reference has to be assigned by the caller before
 * taps or callbacks that open dialogs, change fragments or close the screen.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.mute.MuteItem.MuteType
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.items.TypedSelection
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import java.lang.ref.WeakReference
import java.util.ArrayList

class GroupSettingsViewModel : ViewModel(), RoomSettingsCallback, RoomModel {

    lateinit var context: Context
    /**
     * Weak, so a finished activity can be collected while the view model lives on; every use
     * checks get() for null, and attach() does not set it.
     */
    lateinit var activity: WeakReference<AppCompatActivity>
    private var conversation: Conversation? = null
    /**
     * Holds the GroupCommandItem rows that buildSettingsItems() creates and refreshItems() edits
     * in place.
     */
    lateinit var adapter: GroupSettingsAdapter

    /**
     * Must run before any other method, because context and adapter are lateinit and every row
     * lookup dereferences conversation with !!, so RoomManager.conversation must already be
     * non-null here.
     */
    fun attach(context: Context?) {
        this.context = context ?: MainApplication.getMainContext()
        conversation = RoomManager.conversation
        adapter = GroupSettingsAdapter(this)
        reloadItems()
        RoomManager.addModel(this)
    }

    /**
     * Stateless shared listener, so one instance serves every dialog's negative button.
     */
    private object CancelListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.cancel()
        }
    }

    /**
     * Replaces the whole row list and redraws it; refreshItems() is the cheaper path that edits
     * existing rows.
     */
    fun reloadItems() {
        buildSettingsItems()
        adapter.notifyDataSetChanged()
    }

    /**
     * Highlight marks a row whose request is still pending in RoomManager; a highlighted row is
     * disabled so a second request for the same command cannot be started.
     */
    fun buildSettingsItems() {
        val items: MutableList<GroupCommandItem> = ArrayList()

        // Admin
        var item = GroupCommandItem(
            context.getString(R.string.room_settings_admin_title),
            getCommandLabel(GroupCommand.changeRoleAll),
            true,
            GroupCommand.changeRoleAll
        )
        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)
        // The admin row stays enabled even while highlighted, so the members screen can still be
        // opened during a pending role change.
        item.isEnabled = true
        items.add(item)

        item = GroupCommandItem(
            context.getString(R.string.room_settings_name_title),
            getCommandLabel(GroupCommand.memberEditName),
            true,
            GroupCommand.memberEditName
        )
        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.memberEditName)
        item.isEnabled = !item.isHighlighted
        items.add(item)

        item = GroupCommandItem(
            context.getString(R.string.room_settings_photo_title),
            getCommandLabel(GroupCommand.memberEditAvatar),
            true,
            GroupCommand.memberEditAvatar
        )
        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.memberEditAvatar)
        item.isEnabled = !item.isHighlighted
        items.add(item)

        item = GroupCommandItem(
            context.getString(R.string.room_settings_addMember_title),
            getCommandLabel(GroupCommand.memberAddMember),
            true,
            GroupCommand.memberAddMember
        )
        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.memberAddMember)
        item.isEnabled = !item.isHighlighted
        items.add(item)

        // group delete
        val role = conversation?.me?.memberType
        // Only the owner gets a delete row, so for other roles the list has four rows.
        if (role === MemberRole.OWNER) {
            item = GroupCommandItem(
                context.getString(R.string.room_settings_group_delete_title),
                getCommandLabel(GroupCommand.delete),
                true,
                GroupCommand.delete
            )
            item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)
            item.isEnabled = !item.isHighlighted
            items.add(item)
        }

        adapter.setMembers(items)
    }

    /**
     * While a request is pending, the label shows the requested value rather than the current one.
     * For example, with admins not ALL_ADMIN, three admins and no pending changeRoleAll, the admin
     * row reads "3"; once a changeRoleAll request is pending it reads the admin description
     * instead.
     */
    private fun getCommandLabel(command: GroupCommand): String {
        return when (command) {
            GroupCommand.changeRoleAll -> {
                if (conversation?.getAdminState() === com.zalrebex.zangi.core.model.sms.AdminState.ALL_ADMIN) {
                    if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
                        (conversation?.adminsCount ?: 0).toString()
                    } else {
                        context.getString(R.string.room_settings_admin_description)
                    }
                } else {
                    if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
                        context.getString(R.string.room_settings_admin_description)
                    } else {
                        (conversation?.adminsCount ?: 0).toString()
                    }
                }
            }
            // The delete row has no description text.
            GroupCommand.delete -> ""
            else -> {
                val state = getMemberConfigState(command)
                // For a member command whose state is ONLY_ADMINS and no pending request, the row
                // shows the admin-only text; with a pending request it shows the all-members text
                // that was asked for. When every member is an admin, the all-members text is shown
                // regardless.
                if (state === MemberConfigeState.ONLY_ADMINS) {
                    if (conversation?.getAdminState() === com.zalrebex.zangi.core.model.sms.AdminState.ALL_ADMIN) {
                        context.getString(R.string.room_settings_allMember_allow)
                    } else {
                        if (RoomManager.checkRequest(conversation?.conversationJid!!, command)) {
                            context.getString(R.string.room_settings_allMember_allow)
                        } else {
                            context.getString(R.string.room_settings_admin_allow)
                        }
                    }
                } else {
                    if (conversation?.getAdminState() === com.zalrebex.zangi.core.model.sms.AdminState.ALL_ADMIN) {
                        context.getString(R.string.room_settings_allMember_allow)
                    } else {
                        if (RoomManager.checkRequest(conversation?.conversationJid!!, command)) {
                            context.getString(R.string.room_settings_admin_allow)
                        } else {
                            context.getString(R.string.room_settings_allMember_allow)
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws if conversation is null. Commands other than the three member permissions fall back
     * to ONLY_ADMINS; changeRoleAll and delete never reach here from getCommandLabel(), which
     * handles them first.
     */
    fun getMemberConfigState(command: GroupCommand): MemberConfigeState {
        return when (command) {
            GroupCommand.memberEditName -> conversation?.getEditNameState()!!
            GroupCommand.memberEditAvatar -> conversation?.getEditPhotoState()!!
            GroupCommand.memberAddMember -> conversation?.getAddMemberState()!!
            else -> MemberConfigeState.ONLY_ADMINS
        }
    }

    override fun onMemberSelected(item: GroupCommandItem) {
        when (item.command) {
            GroupCommand.changeRoleAll -> {
                // While the group is being deleted, the admin row opens nothing.
                if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)) {
                    return
                }
                activity.get()?.let {
                    val fm = it.supportFragmentManager
                    val fragTrans = fm.beginTransaction()
                    fragTrans.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                    fragTrans.addToBackStack(RoomMembersFragment().tag)
                    fragTrans.add(R.id.main_layout_general, RoomMembersFragment())
                    fragTrans.commitAllowingStateLoss()
                }
                // Runs the committed transaction right away, so the members fragment is added
                // before this call returns.
                activity.get()?.supportFragmentManager?.executePendingTransactions()
            }
            GroupCommand.memberAddMember, GroupCommand.memberEditAvatar, GroupCommand.memberEditName -> {
                showAdminPicker(item.text, item)
            }
            GroupCommand.delete -> {
                val engine = ZangiEngine.getInstance()
                val network = engine.getNetworkService()
                // Deleting needs an active network connection; otherwise only a toast is shown and
                // no dialog opens.
                if (!network.isActive()) {
                    BaseCallScreenFragment.showCustomToastRes(context, R.string.not_connected)
                    return
                }
                showDeleteDialog(item)
            }
            else -> {
            }
        }
    }

    private fun showDeleteDialog(item: GroupCommandItem) {
        // Falls back to the application context when the activity has already been collected.
        val ctx = activity.get() ?: MainApplication.getMainContext()
        val adb = AlertDialog.Builder(ctx, R.style.CustomAlertDialog)
        adb.setMessage(R.string.room_settings_group_delete_alert)
        adb.setTitle(R.string.room_settings_group_delete_title)
        // On confirm, the delete request is sent with the user's display nickname, then the row is
        // marked pending and disabled until requestResponce() or requestFaild() arrives.
        adb.setPositiveButton(R.string.confirm) { di, _ ->
            val conversationJid = conversation?.conversationJid!!
            RoomManager.deleteGroup(conversationJid, UserProfileHelper.getDisplayNickName())
            item.isHighlighted = true
            item.isEnabled = !item.isHighlighted
            adapter.notifyMemberChanged(item)
            di.cancel()
        }
        adb.setNegativeButton(R.string.cancel, CancelListener)
        adb.show()
    }

    /**
     * Returns silently when all members are admins or when a role change or delete is pending, and
     * shows a toast when offline, so the picker opens only when a permission change can actually
     * be sent.
     */
    fun showAdminPicker(title: String, item: GroupCommandItem) {
        if (conversation == null) {
            return
        }

        if (conversation?.zangiGroup?.configuration?.adminState === com.zalrebex.zangi.core.model.sms.AdminState.ALL_ADMIN) {
            return
        }
        if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.changeRoleAll)) {
            return
        }

        if (RoomManager.checkRequest(conversation?.conversationJid!!, GroupCommand.delete)) {
            return
        } else {
            val engine = ZangiEngine.getInstance()
            val network = engine.getNetworkService()
            if (network.isActive() == false) {
                BaseCallScreenFragment.showCustomToastRes(context, R.string.not_connected)
                return
            }
        }

        // The click handler maps the tapped index to a label by comparing it with
        // MemberConfigeState.ONLY_ADMINS.ordinal and to a state with
        // MemberConfigeState.valueOf(i), so the order of these two entries has to follow that
        // enum's ordering.
        val typedSelections = ArrayList<TypedSelection>()
        var ts = TypedSelection()
        ts.name = context.getString(R.string.room_settings_admin_allow)
        ts.type = MuteType.fromValue(0)
        typedSelections.add(ts)

        ts = TypedSelection()
        ts.name = context.getString(R.string.room_settings_allMember_allow)
        ts.type = MuteType.fromValue(1)
        typedSelections.add(ts)

        val muteListAdapter = MuteListAdapter(typedSelections, activity.get())
        val adb = DialogUtils.createBuilder(activity.get())
        adb.setTitle(title)
        adb.setCancelable(true)
        adb.setAdapter(muteListAdapter) { _, i ->
            val text = if (i == MemberConfigeState.ONLY_ADMINS.ordinal) {
                context.getString(R.string.room_settings_admin_allow)
            } else {
                context.getString(R.string.room_settings_allMember_allow)
            }
            // Choosing the value the row already shows sends no request.
            if (text == item.description) {
                return@setAdapter
            }
            // The row is updated before the request is sent, so the new text appears at once; the
            // later callback for this command recomputes it from RoomManager.
            item.isHighlighted = true
            item.isEnabled = !item.isHighlighted
            item.description = text
            adapter.notifyMemberChanged(item)
            RoomManager.changeMemberSettings(conversation!!, MemberConfigeState.Companion.valueOf(i), item.command)
        }

        val dialog = adb.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // Width comes from DialogUtils while height wraps the list; window is non-null once the
        // dialog has been created and shown.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Posted to the main thread because RoomManager may call this from elsewhere; it leaves the
     * screen through the activity's back handling.
     */
    override fun destroy() {
        MainApplication.getMainHandler().post {
            activity.get()?.onBackPressed()
        }
    }

    /**
     * Events for other rooms are ignored. The local conversation is replaced at once on the
     * calling thread, while the shared RoomManager copy and the row descriptions are updated on
     * the main thread.
     */
    override fun infoChanged(changedConversation: Conversation) {
        if (conversation?.conversationJid == changedConversation.conversationJid) {
            conversation = changedConversation
            MainApplication.getMainHandler().post {
                RoomManager.conversation = changedConversation
                refreshItems(null)
            }
        }
    }

    override fun rollChanged(roomJid: String) {
        if (conversation?.conversationJid == roomJid) {
            MainApplication.getMainHandler().post {
                refreshItems(GroupCommand.changeRoleAll)
            }
        }
    }

    /**
     * Refreshes only the rows tied to the failed command, then shows the not-connected toast
     * whatever the response was.
     */
    override fun requestFaild(command: GroupCommand, receivedId: String, response: String?) {
        MainApplication.getMainHandler().post {
            refreshItems(command)
            BaseCallScreenFragment.showCustomToast(context, context.getString(R.string.not_connected))
        }
    }

    /**
     * A finished delete closes the activity; any other command updates the shared conversation and
     * refreshes the rows that command affects.
     */
    override fun requestResponce(command: GroupCommand, changedConversation: Conversation, response: String?) {
        if (conversation?.conversationJid == changedConversation.conversationJid) {
            conversation = changedConversation
            MainApplication.getMainHandler().post {
                if (command === GroupCommand.delete) {
                    activity.get()?.finish()
                } else {
                    RoomManager.conversation = changedConversation
                    refreshItems(command)
                }
            }
        }
    }

    // A null command only refreshes the description of every row.
    fun refreshItems(command: GroupCommand?) {
        // A null command does not touch highlight or enabled flags.
        if (command == null) {
            for (item in adapter.getMembers()) {
                item.description = getCommandLabel(item.command)
            }
            adapter.notifyDataSetChanged()
            return
        }

        when (command) {
            // Only the delete row is recomputed.
            GroupCommand.delete -> {
                for (item in adapter.getMembers()) {
                    if (item.command === command) {
                        item.description = getCommandLabel(command)
                        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, item.command)
                        item.isEnabled = item.command === GroupCommand.changeRoleAll || !item.isHighlighted
                    }
                }
                adapter.notifyDataSetChanged()
            }
            // A single member's role change only affects the admin row, so the loop stops after
            // updating it.
            GroupCommand.changeRole -> {
                for (item in adapter.getMembers()) {
                    if (item.command === GroupCommand.changeRoleAll) {
                        item.description = getCommandLabel(GroupCommand.changeRoleAll)
                        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, item.command)
                        item.isEnabled = item.command === GroupCommand.changeRoleAll || !item.isHighlighted
                        adapter.notifyDataSetChanged()
                        break
                    }
                }
            }
            // Changing the admin state also changes the labels of the permission rows (see
            // getCommandLabel()), so their descriptions are recomputed too, but their highlight
            // and enabled flags are left as they are.
            GroupCommand.changeRoleAll -> {
                for (item in adapter.getMembers()) {
                    if (item.command === GroupCommand.changeRoleAll) {
                        item.description = getCommandLabel(GroupCommand.changeRoleAll)
                        item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, item.command)
                        item.isEnabled = item.command === GroupCommand.changeRoleAll || !item.isHighlighted
                    } else {
                        item.description = getCommandLabel(item.command)
                    }
                }
                adapter.notifyDataSetChanged()
            }
            else -> {
                // Finds the single row for a member-permission command; if there is no such row,
                // nothing is redrawn.
                var item: GroupCommandItem? = null
                for (it in adapter.getMembers()) {
                    if (it.command === command) {
                        item = it
                        break
                    }
                }
                if (item == null) {
                    return
                }
                item.description = getCommandLabel(command)
                item.isHighlighted = RoomManager.checkRequest(conversation?.conversationJid!!, command)
                // The same enabled rule as elsewhere: a row is enabled unless a request is
                // pending, with the admin row always enabled.
                item.isEnabled = command === GroupCommand.changeRoleAll || !item.isHighlighted
                adapter.notifyMemberChanged(item)
            }
        }
    }

    /**
     * Should be called when the screen goes away, so RoomManager stops delivering callbacks that
     * post work against a stale activity and adapter.
     */
    fun detachModel() {
        RoomManager.removeModel(this)
    }
}
