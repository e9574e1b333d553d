package com.zalrebex.zangi.screens.sms.groupchat

import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.managers.BooleanPreferences
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.OptionsDialog
import com.zalrebex.zangi.utils.SimpleTextView
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.setHidden
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference

class GroupInfoFragmentView : BaseCallScreenFragment(), RoomModel {

    private var nameStatusLayout: LinearLayout? = null
    private var collapsingToolbarParams: CollapsingToolbarLayout.LayoutParams? = null

    private var groupName: SimpleTextView? = null
    private var membersSizeTextView: SimpleTextView? = null

    private var nestedScrollView: NestedScrollView? = null
    private var headerView: View? = null

    private var membersDivider: View? = null
    private var mediaDivider: View? = null
    private var footerView: View? = null
    private lateinit var groupSettingsDivider: View

    private var actionsLayout: LinearLayout? = null

    private var notificationPreviewLayout: LinearLayout? = null
    private var notificationLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null
    private lateinit var groupSettingsLayout: LinearLayout
    private var actionButton: Button? = null

    private var group: ZangiGroup? = null
    private var muteOption: Int? = null

    private var editMenuItem: MenuItem? = null
    private var addMenuItem: MenuItem? = null
    private var extraMenuItem: MenuItem? = null

    private var isRegularMember = false

    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var toolbar: Toolbar? = null
    private val collapseThreshold: Int = 0
    private val expandedScale: Float = 0f
    private val collapsedScale: Float = 0f

    private fun getNotificationPreviewLabel(): String {
        val pref = BooleanPreferences()

        // Caches the default-preview label resource in muteOption as a side effect; the preview
        // picker later reads it with !!, so this must run before the picker is shown.
        muteOption = if (pref.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW") == true) {
            R.string.show_preview_default_on
        } else {
            R.string.show_preview_default_off
        }
        // The per-conversation override is stored under "NOTIFICATION" plus the conversation JID.
        // A missing key gives null, meaning the conversation follows the global default.
        val option =
            if (RoomManager.getConversation() != null) {
                pref.getNullableBoolean(("NOTIFICATION" + RoomManager.getConversation()?.getConversationJid()))
            } else {
                null
            }

        // An explicit override shows plain On/Off; otherwise the label names the global default.
        val label = option?.let {
            if (it) {
                resources.getString(R.string.on)
            } else {
                resources.getString(R.string.off)
            }
        } ?: (context ?: MainApplication.getMainContext()).getString(muteOption!!)
        return label
    }

    private fun createValueTextView(): TextView = TextView(activity).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.GRAY)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getDialogMarginBottom())
        gravity = Gravity.END

        // Zero width with weight 1 lets the value take whatever space is left in the row after the
        // label.
        layoutParams = LinearLayout.LayoutParams(
            dpToPx(0),
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            weight = 1f
            // The 35dp gap always sits on the end side, so it goes on the left in RTL and on the
            // right in LTR.
            if (isRtl()) {
                setMargins(
                    dpToPx(35), 0, 0, 0
                )
            } else {
                setMargins(
                    0, 0, dpToPx(35), 0
                )
            }
        }
    }

    // Moves, scales and fades the header views while the app bar collapses.
    private fun createOffsetChangedListener(): AppBarLayout.OnOffsetChangedListener =
        object : AppBarLayout.OnOffsetChangedListener {
            // i is the app bar's vertical offset, which is 0 when fully expanded and grows more
            // negative as it collapses.
            override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
                var nameX: Float = avatarBaseX
                var nameY = 0f
                var alpha = 1f
                var iconScale = 1f
                var toolbarPositionY = 0f

                // The header animates only once avatarBaseY + i drops below scrollRange. Above
                // that point every value stays at its expanded default.
                if (avatarBaseY + i < scrollRange) {
                    // alpha runs from 1 at scrollRange down to 0 at minScrollOffset, and drives
                    // every interpolation below.
                    alpha = (avatarBaseY + i - minScrollOffset) / (scrollRange - minScrollOffset)
                    // This gives a scale relative to the expanded size. At alpha 1 it is 1, and at
                    // alpha 0 it is collapsedScale / expandedScale. For example, with expanded 1,
                    // collapsed 0.5 and alpha 0.5: (0.5 + 0.5 * 0.5) / 1 = 0.75.
                    iconScale = (collapsedScale + (expandedScale - collapsedScale) * alpha) / expandedScale

                    // The scaled image shrinks about its centre, so half of the lost width is
                    // added back to keep its visual edge in place.
                    val scaleDiff = toolbarScale * (1 - (collapsedScale / expandedScale))
                    val scaledOffsetYBase = titleOffsetY * (1 - (collapsedScale / expandedScale))
                    nameY = titleOffsetX + (scaledOffsetYBase - scaledOffsetYBase * alpha) / 2
                    toolbarPositionY = (toolbarHeight - toolbarMinHeight) * (1 - alpha)

                    // The image is shifted toward the start edge, so the sign flips for RTL.
                    toolbarOffset = if (isRtl()) {
                        contactImageBaseX + ((scaleDiff - scaleDiff * alpha) / 2)
                    } else {
                        contactImageBaseX - ((scaleDiff - scaleDiff * alpha) / 2)
                    }

                    // The name slides toward expandedHeight as alpha falls. The direction is
                    // mirrored in RTL.
                    nameX = if (isRtl()) {
                        avatarBaseX - (expandedHeight - avatarBaseX) * (1 - alpha)
                    } else {
                        avatarBaseX + (expandedHeight - avatarBaseX) * (1 - alpha)
                    }
                } else if (toolbarOffset != null) {
                    toolbarOffset = contactImageBaseX
                }

                toolbarOffset?.let { contactImage.x = it }

                // Without a subtitle, the image is lowered by half the toolbar travel so it stays
                // centred beside the single title line.
                contactImage.y = nameY + if (subtitleTextView.text.isNullOrEmpty()) {
                    (toolbarPositionY.toInt() / 2)
                } else 0
                notificationLayoutView.alpha = alpha
                membersDividerView.alpha = alpha
                mediaDividerView.alpha = alpha

                nameStatusView.x = nameX
                nameStatusView.y = toolbarPositionY + nameStatusLayoutY

                contactImage.scaleX = iconScale
                contactImage.scaleY = iconScale
            }
        }

    private fun refreshMenuVisibility() {
        // A missing configuration is loaded from the DAO. It is written both to this group and to
        // the conversation's group so the two copies agree.
        group?.let { currentGroup ->
            if (currentGroup.configuration == null) {
                val configuration = MemberConfigurationDao.getByGroupId(currentGroup.filedUid)
                group?.configuration = configuration
                RoomManager.getConversation()?.zangiGroup?.configuration = configuration
            }
        }

        // Group settings are hidden when there is no configuration, no conversation, or the user
        // was kicked.
        if (group == null || group?.configuration == null || RoomManager.getConversation() == null || RoomManager.getConversation()?.isKicked == true) {
            setHidden(groupSettingsDivider, true)
            setHidden(groupSettingsLayout, true)
        } else if (group?.configuration?.adminState != AdminState.ALL_ADMIN) {
            val me = RoomManager.getConversation()?.me
            isRegularMember = me?.memberType == MemberRole.MEMBER
            setHidden(groupSettingsDivider, me?.memberType == MemberRole.MEMBER)
            setHidden(groupSettingsLayout, me?.memberType == MemberRole.MEMBER)
        } else {
            setHidden(groupSettingsDivider, false)
            setHidden(groupSettingsLayout, false)
        }

        // Runs before the overrides below so that kicked or member-specific visibility wins over
        // the generic update.
        updateMenuVisibility()

        // A kicked user gets no edit, add or extra actions.
        if (RoomManager.getConversation() != null && RoomManager.getConversation()?.isKicked == true) {
            editMenuItem?.isVisible = false
            addMenuItem?.isVisible = false
            extraMenuItem?.isVisible = false
        } else if (RoomManager.getConversation()?.getMemberType(UserProfileHelper.getCurrentUsername()) == MemberRole.MEMBER) {
            editMenuItem?.isVisible = group?.configuration != null && (group?.configuration?.adminState == AdminState.ALL_ADMIN || RoomManager.getConversation()?.editPhotoState != MemberConfigeState.ONLY_ADMINS || RoomManager.getConversation()?.editNameState != MemberConfigeState.ONLY_ADMINS)
            addMenuItem?.isVisible = group?.configuration != null && (group?.configuration?.adminState == AdminState.ALL_ADMIN || RoomManager.getConversation()?.editPhotoState != MemberConfigeState.ONLY_ADMINS || RoomManager.getConversation()?.editNameState != MemberConfigeState.ONLY_ADMINS)
        } else {
            editMenuItem?.isVisible = !isRegularMember
            addMenuItem?.isVisible = !isRegularMember
            extraMenuItem?.isVisible = true
        }
    }

    private fun showNotificationPreviewPicker() {
        DialogUtils.showCacheDialog(context, Any(), OptionsDialog.Type.NOTIFICATION_PREVIEW, object : OptionsDialog.Listener {
            override fun onItemsSelected(_strList: List<String>) {}

            override fun onItemSelected(_itemStr: String) {
                // Preference writes run on a background thread, so the label is updated right away
                // without waiting for the write.
                val preferencesRef = WeakReference(BooleanPreferences())
                if (_itemStr == context!!.getString(R.string.on)) {
                    if (RoomManager.getConversation() != null) {
                        Thread {
                            preferencesRef.get()?.putBoolean(("NOTIFICATION" + RoomManager.getConversation()?.getConversationJid()), true)
                        }.start()
                        wrapLayout(actionsLayout)?.text = resources.getString(R.string.on)
                        DialogUtils.dismissCurrentDialog()
                    }
                } else if (_itemStr == context!!.getString(R.string.off)) {
                    if (RoomManager.getConversation() != null) {
                        Thread {
                            preferencesRef.get()
                                ?.putBoolean("NOTIFICATION" + RoomManager.getConversation()?.getConversationJid(), false)
                        }.start()
                        wrapLayout(actionsLayout)?.text = resources.getString(R.string.off)
                        DialogUtils.dismissCurrentDialog()
                    }
                } else {
                    // Choosing the default option removes the per-conversation key, so
                    // getNotificationPreviewLabel falls back to the global setting.
                    if (_itemStr == context!!.getString(muteOption!!) && RoomManager.getConversation() != null) {
                        Thread {
                            preferencesRef.get()?.remove(("NOTIFICATION" + RoomManager.getConversation()?.getConversationJid()))
                        }.start()
                        muteOption?.let {
                            wrapLayout(actionsLayout)?.text = (context ?: MainApplication.getMainContext()).getString(
                                    it)
                        } ?: run {
                            // If muteOption was never cached, the default label is rebuilt from
                            // the global preview preference, the same way
                            // getNotificationPreviewLabel does it.
                            val showPreview: Boolean? = preferencesRef.get()?.getBoolean("com.zalrebex.sociosnetwork.SHOW_PREVIEW")
                            muteOption = if (showPreview!!) {
                                R.string.show_preview_default_on
                            } else {
                                R.string.show_preview_default_off
                            }
                            wrapLayout(actionsLayout)?.text = (context ?: MainApplication.getMainContext()).getString(
                                    muteOption!!)
                        }
                        DialogUtils.dismissCurrentDialog()
                    }
                }
            }
        })
    }
}
