/*
 * Builds a fixed, ordered list of settings menu rows from string resources and shows each one as a
 * custom row view in a RecyclerView. The constructor stores the context, and the init block fills
 * the list, so the rows exist before the first layout pass. Binding passes each row's text, icon,
 * visibility value and tag to the row view. Rows with an icon forward debounced clicks to an
 * optional ValueCallback, and one shared timestamp throttles clicks across the whole list.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.socios.model.SociosMenuItem
import com.zalrebex.zangi.screens.settings.more.settings.ValueCallback

class ScSettingsAdapter(context: Context) : RecyclerView.Adapter<ScSettingsAdapter.ScSettingsViewHolder>() {

    /**
     * Set once in init, then force-unwrapped when views are created and bound.
     */
    private var context: Context? = null
    private var enabled: Boolean? = null
    /**
     * List order is display order, so the adapter position indexes straight into this list.
     */
    private val items = ArrayList<SettingsItemModel>()
    /**
     * Shared by every row, so the one-second window spans rows: tapping one row and then another
     * 500 ms later drops the second tap.
     */
    private var lastClickTime: Long = 0
    /**
     * While null, accepted clicks are consumed and go nowhere.
     */
    private var listener: ValueCallback? = null

    /**
     * Returns 18 once populated, or 0 if the context was null when the list was filled.
     */
    override fun getItemCount(): Int {
        return items.size;
    }

    /**
     * This block must stay below the items declaration, because initializers run top to bottom and
     * populateItems would otherwise add to an uninitialized list.
     */
    init {
        this.context = context
        populateItems()
    }

    /**
     * Appends to the list and never clears it, so each extra call adds another full set of 18
     * rows. The MEMBERSHIP and SETTINGS rows get icon 0, so onBindViewHolder leaves them without a
     * click handler.
     */
    fun populateItems() {
        context?.let { ctx ->
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_membership), "", 0, 8, SociosMenuItem.MEMBERSHIP))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_invite_to_socios), "", R.drawable.ic_sc_single_neutral_actions_add_small_green, 8, SociosMenuItem.INVITE_TO_SOCIOS))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_my_reward_program), "", R.drawable.ic_sc_performance_money_increase_big_green, 8, SociosMenuItem.MY_REWARD_PROGRAM))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_member_benefits), "", R.drawable.ic_sc_multiple_users_1_big_green, 8, SociosMenuItem.MEMBER_BENEFITS))
            items.add(
                SettingsItemModel(
                    ctx.resources.getString(R.string.sc_settings_concierge_services),
                    "",
                    R.drawable.ic_sc_reception_hotel_bell_big_green,
                    8,
                    SociosMenuItem.CONCIERGE_SERVICES
                )
            )
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_about_socios), "", R.drawable.ic_sc_logo_socios_big_green, 8, SociosMenuItem.ABOUT_SOCIOS))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_subscription), "", R.drawable.ic_sc_money_wallet_1_big_green, 8, SociosMenuItem.SUBSCRIPTION))
            items.add(
                SettingsItemModel(
                    ctx.resources.getString(R.string.sc_settings_contact_suggestions),
                    "",
                    R.drawable.ic_sc_multiple_actions_add_big_green,
                    8,
                    SociosMenuItem.CONTACT_SUGGESTIONS
                )
            )
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_settings), "", 0, 8, SociosMenuItem.SETTINGS))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_chats), "", R.drawable.ic_sc_messages_bubble_big_green, 8, SociosMenuItem.CHATS))
            items.add(
                SettingsItemModel(
                    ctx.resources.getString(R.string.sc_settings_privacy_and_security),
                    "",
                    R.drawable.ic_sc_lock_shield_big_green,
                    8,
                    SociosMenuItem.PRIVACY_AND_SECURITY
                )
            )
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_personal_notes), "", R.drawable.ic_sc_notes_paper_big_green, 8, SociosMenuItem.PERSONAL_NOTES))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_notifications), "", R.drawable.ic_sc_alarm_bell_big_green, 8, SociosMenuItem.NOTIFICATIONS))
            items.add(
                SettingsItemModel(
                    ctx.resources.getString(R.string.sc_settings_invitation),
                    "",
                    R.drawable.ic_sc_messages_bubble_text_1_big_green,
                    8,
                    SociosMenuItem.INVITATION
                )
            )
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_text_size), "", R.drawable.ic_sc_font_size_big_green, 8, SociosMenuItem.TEXT_SIZE))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_language), "", R.drawable.ic_sc_earth_1_big_green, 8, SociosMenuItem.LANGUAGE))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sc_settings_faq), "", R.drawable.ic_sc_question_circle_big_green, 8, SociosMenuItem.FAQ))
            items.add(SettingsItemModel(ctx.resources.getString(R.string.sign_out), "", R.drawable.ic_sc_sign_out, 8, SociosMenuItem.SIGN_OUT))
        }

    }

    /**
     * Holds no cached child views; binding casts itemView back to the row view instead.
     */
    class ScSettingsViewHolder(itemView: ScSettingsRecyclerViewItem) : RecyclerView.ViewHolder(itemView)

    fun getListener(): ValueCallback? {
        return listener
    }

    fun setListener(listener: ValueCallback?) {
        this.listener = listener
    }

    /**
     * viewType is ignored because every row uses the same view class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScSettingsViewHolder {
        val item = ScSettingsRecyclerViewItem(context!!)
        return ScSettingsViewHolder(item)
    }

    override fun onBindViewHolder(holder: ScSettingsViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView as ScSettingsRecyclerViewItem
        // Background is set again on every bind, so recycled views always get the ripple drawable.
        view.setBackground(ContextCompat.getDrawable(context!!, R.drawable.list_item_or_button_click_riple_hover))
        val text = item.text
        val subText = item.textDesc
        val icon = item.iconRes
        val type = item.visibility
        // A row with a null tag or null visibility throws here during binding.
        val tag = item.tag!!
        view.configureItem(text, subText, icon, type!!, tag)

        // Only rows with an icon are clickable; section headers have none
        if (item.iconRes != 0) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Ignore clicks within a second of the previous one
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }
                    // Updated only when a click is accepted. With taps at 0, 600 and 1100 ms, the
                    // 600 ms tap is dropped and the 1100 ms tap passes, since 1100 − 0 ≥ 1000. The
                    // monotonic clock keeps wall-clock changes from affecting this window.
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Sends the tag read back from the view, and throws if the view has none.
                    getListener()?.notifyValue(view.getTag()!!)
                }

            })
        } else {
            // Needed because a recycled view may still carry a handler from an earlier icon row.
            view.setOnClickListener(null)
        }
    }

}
