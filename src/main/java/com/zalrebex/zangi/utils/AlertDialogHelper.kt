/*
 * Builds the body view for small option dialogs of several kinds, and reports the user's choices
 * through a Listener. The constructor runs createItems to get the option labels for the chosen
 * AlertType, then the init block picks one builder that fills container with one row per label.
 * The dialog host then places container in the dialog and, for the cache dialog, hands its
 * positive button to bindPositiveButton. From then on, each checkbox click edits
 * selectedMediaTypes and rewrites that button's label with the byte total of the still-selected
 * media types.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.LayoutUtils

/**
 * The constructor arguments are copied into private fields. The alert type fixes both which labels
 * exist and which builder turns them into views.
 */
class AlertDialogHelper(
    _context: Context,
    _data: Any,
    _delegate: Listener,
    _alertEnum: AlertType
) {

    /**
     * For CACHE_USAGE_MEDIA_TYPE this is read as a ConversationSize for the per-type byte counts;
     * other types do not read it.
     */
    private val data: Any = _data
    private val mContext: Context = _context
    private val alertType: AlertType = _alertEnum
    /**
     * Reassigned for each media row as it is built, so it always points at the most recent
     * checkbox; buildSizeLabel reads only its id.
     */
    private lateinit var checkBoxView: AppCompatCheckBox
    /**
     * Like checkBoxView, holds the size view of the row being built, so buildSizeLabel can anchor
     * its text to the left of it.
     */
    private lateinit var casheSize: TextView
    /**
     * Formatted sizes in the same order as the media items (photos, videos, voice, files), so
     * buildCacheSizeView can look them up by row index.
     */
    private var sizeTexts: List<String>? = null
    private lateinit var relativeLayout: RelativeLayout
    /**
     * Stays null until bindPositiveButton runs; checkbox clicks do nothing before then.
     */
    private var positiveButton: Button? = null
    /**
     * Declared before the init block, so the labels already exist when the builders there iterate
     * over them.
     */
    private val items = createItems(_context, _alertEnum)
    val delegate: Listener = _delegate
    /**
     * Labels of the media types whose checkboxes are ticked; it starts with all four, matching the
     * checkboxes that start checked.
     */
    var selectedMediaTypes: ArrayList<String>? = null
        private set
    var container: LinearLayout? = null
        private set

    /**
     * Exactly one builder runs per alert type. For the cache dialog, sizeTexts must be filled
     * before initMediaTypes, because building the rows reads sizeTexts by index.
     */
    init {
        when (alertType) {
            AlertType.DATA_STORAGE_TIME -> buildStorageTimeOptions(_context)
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                sizeTexts = formatSizes()
                initMediaTypes(_context)
            }
            AlertType.DELETE_USER_HISTORE -> buildHistoryOptions(mContext)
            AlertType.DELETE_MESSAGE -> buildPlainList(mContext)
            AlertType.SAME_CONTACT -> buildItemList(mContext)
            AlertType.NOTIFICATION_PREVIEW -> buildNotificationOptions(mContext)
            else -> {}
        }
    }

    /**
     * Each row is a one-line label. A tap sends that row's text to the delegate and leaves closing
     * the dialog to the caller.
     */
    private fun buildItemList(context: Context) {
        container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }

        for (s in items) {
            TextView(context).apply {
                val params = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dpToPx(50)
                ).apply {
                    // marginStart exists only from API 17; older devices get the same 25dp as a
                    // left margin.
                    if (SDK_INT >= JELLY_BEAN_MR1) {
                        marginStart = dpToPx(25)
                    } else {
                        leftMargin = dpToPx(25)
                    }
                }
                layoutParams = params
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 16f
                setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.primary_text_color_in_settings_page))
                text = s
                typeface = Typeface.SANS_SERIF
                setOnClickListener {
                    // The listener receives the displayed label, a localized string, rather than
                    // an index, so callers must compare it against the same string resources.
                    delegate.onItemSelected(text.toString())
                }
            }.also { container?.addView(it) }
        }
    }

    /**
     * Shows the four keep-media durations and puts a check icon on the one currently stored in the
     * profile setting.
     */
    private fun buildStorageTimeOptions(context: Context) {
        container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }
        // When nothing is stored yet, the FOREVER value is the default, so that row is the one
        // marked.
        val current = ZangiEngine.getInstance().profileService.getLong(
            "LIVE_DURATION_SETTINGS",
            LiveDuration.KeepMediaEnums.FOREVER.value
        )
        // Turns the stored number back into its label so it can be matched against the row texts.
        // For example, if the stored value equals ONE_WEEK's value, currentText becomes the
        // one_week string, and only the second row gets the icon. A value matching none of the
        // durations yields an empty string, and no row is marked.
        val currentText = when {
            LiveDuration.KeepMediaEnums.THREE_DAY.value != null && current == LiveDuration.KeepMediaEnums.THREE_DAY.value -> context.resources.getString(R.string.three_days)
            LiveDuration.KeepMediaEnums.ONE_WEEK.value != null && current == LiveDuration.KeepMediaEnums.ONE_WEEK.value -> context.resources.getString(R.string.one_week)
            LiveDuration.KeepMediaEnums.ONE_MONTH.value != null && current == LiveDuration.KeepMediaEnums.ONE_MONTH.value -> context.resources.getString(R.string.one_month)
            LiveDuration.KeepMediaEnums.FOREVER.value != null && current == LiveDuration.KeepMediaEnums.FOREVER.value -> context.resources.getString(R.string.forever)
            else -> ""
        }

        for (s in items) {
            // Each duration gets its own RelativeLayout, so the label and the optional check icon
            // can sit at opposite edges of the same row.
            val relativeLayout = RelativeLayout(context)
            relativeLayout.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

            TextView(context).apply {
                val params = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dpToPx(50)
                ).apply {
                    if (SDK_INT >= JELLY_BEAN_MR1) {
                        marginStart = dpToPx(30)
                    } else {
                        leftMargin = dpToPx(30)
                    }
                    if (SDK_INT >= JELLY_BEAN_MR1) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    }
                }
                layoutParams = params
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 18f
                setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
                text = s
                typeface = Typeface.SANS_SERIF
                setOnClickListener {
                    delegate.onItemSelected(text.toString())
                    // Unlike the other lists, choosing a duration also closes the current dialog
                    // straight after the delegate is told.
                    DialogUtils.dismissCurrentDialog()
                }
            }.also { relativeLayout.addView(it) }

            // mark the currently selected duration
            if (currentText == s) {
                ImageView(context).apply {
                    val params = RelativeLayout.LayoutParams(
                        dpToPx(50),
                        dpToPx(50)
                    ).apply {
                        LayoutUtils.setEndMargin(this, dpToPx(20))
                        if (SDK_INT >= JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }
                    }
                    layoutParams = params
                    setImageResource(R.drawable.roaming_set)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                }.also { relativeLayout.addView(it) }
            }
            // Rows are appended in item order, so the on-screen order is three days, one week, one
            // month, forever.
            container?.addView(relativeLayout)
        }
    }

    fun bindNegativeButton(negativeButton: Button) {

    }

    /**
     * The button is kept for later checkbox clicks. Only the cache dialog relabels it, with the
     * total of the currently selected types, so it shows the full size when first shown. For any
     * other type, the button is stored but its text is left as is.
     */
    fun bindPositiveButton(positiveButton: Button) {
        this.positiveButton = positiveButton
        when (alertType) {
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                // Summed bytes are formatted by PhoneUtils and wrapped as "CLEAR_CACHE (size)",
                // using the upper-cased clear_cache string.
                val calculatedSize = calculateSelectedSize()
                val formattedSize = PhoneUtils.formatFileSizeLong(calculatedSize)
                positiveButton.text =
                    StringBuilder().append(mContext.getString(R.string.clear_cache).toUpperCase())
                        .append(" (").append(formattedSize).append(')').toString()
            }
            else -> {}
        }
    }

    /**
     * Builds the keep / delete / cancel choices, already upper-cased by createItems, as bold,
     * end-aligned, 60dp rows tinted with the app's main color.
     */
    private fun buildHistoryOptions(context: Context) {
        container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }

        for (s in items) {
            TextView(context).apply {
                layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, dpToPx(60))
                setPadding(dpToPx(25), 0, dpToPx(16), 0)
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color))
                text = s
                typeface = Typeface.DEFAULT_BOLD
                setOnClickListener {
                    delegate.onItemSelected(text.toString())
                }

            }.also { container?.addView(it) }
        }
    }

    /**
     * Returns an empty list when data is not a ConversationSize. Otherwise it returns four entries
     * in the media item order: voice comes before files here, just as it does in createItems.
     */
    private fun formatSizes(): List<String> {
        val sizeTexts = ArrayList<String>()

        if (data is ConversationSize) {
            val imagesSize = data.imagesSize
            val videosSize = data.videosSize
            val filesSize = data.filesSize
            val voiceSize = data.voiceSize

            sizeTexts.add(0, PhoneUtils.formatFileSizeLong(imagesSize))
            sizeTexts.add(1, PhoneUtils.formatFileSizeLong(videosSize))
            sizeTexts.add(2, PhoneUtils.formatFileSizeLong(voiceSize))
            sizeTexts.add(3, PhoneUtils.formatFileSizeLong(filesSize))
        }

        return sizeTexts
    }

    /**
     * Sits between the checkbox and the size text. It ellipsizes at the end, so a long localized
     * label cannot push the size off the row.
     */
    private fun buildSizeLabel(text: String) = TextView(mContext).apply {
        id = R.id.dialog_data_storage_text_id
        val params = RelativeLayout.LayoutParams(WRAP_CONTENT, dpToPx(50)).apply {
            if (SDK_INT >= JELLY_BEAN_MR1) {
                marginStart = dpToPx(12)
            } else {
                leftMargin = dpToPx(12)
            }
            // These rules anchor on the ids of the checkbox and size view just built for this row.
            // buildMediaRows creates both before this label, so the lateinit fields are already
            // set.
            if (SDK_INT >= JELLY_BEAN_MR1) {
                addRule(RelativeLayout.END_OF, checkBoxView.id)
            } else {
                addRule(RelativeLayout.RIGHT_OF, checkBoxView.id)
            }
            if (SDK_INT >= JELLY_BEAN_MR1) {
                addRule(RelativeLayout.START_OF, casheSize.id)
            } else {
                addRule(RelativeLayout.LEFT_OF, casheSize.id)
            }
        }
        layoutParams = params
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        textSize = 15f
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.primary_text_color_in_settings_page))
        setText(text)
        typeface = Typeface.SANS_SERIF
    }

    /**
     * The selection is seeded in the same order as the items, and every box starts ticked.
     */
    private fun initMediaTypes(context: Context) {
        selectedMediaTypes = ArrayList()
        selectedMediaTypes?.add(context.resources.getString(R.string.photos))
        selectedMediaTypes?.add(context.resources.getString(R.string.videos))
        selectedMediaTypes?.add(context.resources.getString(R.string.voice))
        selectedMediaTypes?.add(context.resources.getString(R.string.files))
        buildMediaRows()
    }

    /**
     * Each media row holds three views, added in order: the checkbox, then the size on the end
     * side, then the label between them.
     */
    private fun buildMediaRows() {
        container = LinearLayout(mContext).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, dpToPx(50))
        }

        // The index i ties each row to its entry in sizeTexts, so item order and size order have
        // to stay the same.
        items.forEachIndexed { i, s ->
            relativeLayout = RelativeLayout(mContext).apply {
                layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                addView(buildCheckBox(s))
                addView(buildCacheSizeView(i))
                addView(buildSizeLabel(s))
            }
            // container is assigned just above, so the non-null assertion holds inside this loop.
            container!!.addView(relativeLayout)
        }
    }

    /**
     * Builds one notification-preview row. Its paddings come from dimension resources, falling
     * back to 0 when the main context's resources are null.
     */
    private fun buildOptionRow(text: String) = TextView(mContext).apply {
        id = R.id.dialog_data_storage_text_id
        layoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT
        ).apply { gravity = Gravity.CENTER_VERTICAL }
        val resources = MainApplication.getMainContext().resources
        val dpPadding = resources?.getDimensionPixelOffset(R.dimen.alert_dialog_padding) ?: 0
        val dpTopBottomPadding = resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0
        val dpRightPadding = resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text) ?: 0
        setPadding(dpPadding, dpTopBottomPadding, dpRightPadding, dpTopBottomPadding)
        // Here the lambda's text is the builder's String parameter, not the TextView property, so
        // the delegate gets the raw item label.
        setOnClickListener {
            delegate.onItemSelected(text)
        }
        isClickable = true
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        textSize = 16f
        setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.def_text_color))
        setText(text)
        typeface = Typeface.SANS_SERIF
    }

    /**
     * Builds the delete-message choices as single-line rows, with a 25dp start padding instead of
     * a margin.
     */
    private fun buildPlainList(context: Context) {
        container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }

        for (s in items) {
            TextView(context).apply {
                val params = RelativeLayout.LayoutParams(
                    MATCH_PARENT,
                    dpToPx(50)
                )
                setPadding(dpToPx(25), paddingTop, paddingRight, paddingBottom)
                layoutParams = params
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 16f
                setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.primary_text_color_in_settings_page))
                text = s
                typeface = Typeface.SANS_SERIF
                setOnClickListener {
                    delegate.onItemSelected(text.toString())
                }
            }.also { container?.addView(it) }
        }
    }

    /**
     * Has one tappable row per notification option; the first row already names the current
     * default.
     */
    private fun buildNotificationOptions(context: Context) {
        container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }

        items.forEach {
            container?.addView(buildOptionRow(it))
        }
    }

    /**
     * The checkbox is themed through a ContextThemeWrapper with CheckBoxStyle, using the
     * application context rather than the dialog context.
     */
    private fun buildCheckBox(text: String) = AppCompatCheckBox(
        ContextThemeWrapper(MainApplication.getMainContext(), R.style.CheckBoxStyle)
    ).apply {

        // Records this view before its id is set; later, buildSizeLabel for the same row reads
        // that id.
        checkBoxView = this

        id = R.id.dialog_check_box
        val params = RelativeLayout.LayoutParams(WRAP_CONTENT, dpToPx(50)).apply {
            if (SDK_INT >= JELLY_BEAN_MR1) {
                marginStart = dpToPx(18)
            } else {
                leftMargin = dpToPx(18)
            }

        }
        layoutParams = params
        // Starts checked, which matches the initial contents of selectedMediaTypes.
        isChecked = true
        // toggle the media type and refresh the size shown on the clear button
        setOnClickListener {
            // Each click flips this type's membership in selectedMediaTypes, then recomputes the
            // total and rewrites the positive button. If no positive button is bound, the click
            // leaves the selection unchanged.
            if (positiveButton != null) {
                if (selectedMediaTypes!!.contains(text)) {
                    selectedMediaTypes!!.remove(text)
                } else {
                    selectedMediaTypes!!.add(text)
                }
                val calculatedSize = calculateSelectedSize()
                val formattedSize = PhoneUtils.formatFileSizeLong(calculatedSize)
                positiveButton!!.text =
                    StringBuilder().append(mContext.getString(R.string.clear_cache).toUpperCase())
                        .append(" (").append(formattedSize).append(')').toString()
            }
        }
    }

    /**
     * Produces the option labels for each alert type. SAME_CONTACT has no branch here, so its list
     * is empty and buildItemList adds no rows.
     */
    private fun createItems(context: Context, alertType: AlertType): List<String> {
        val items = ArrayList<String>()
        when (alertType) {
            AlertType.DATA_STORAGE_TIME -> {
                items.add(0, context.getString(R.string.three_days))
                items.add(1, context.getString(R.string.one_week))
                items.add(2, context.getString(R.string.one_month))
                items.add(3, context.getString(R.string.forever))
            }
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                items.add(0, context.getString(R.string.photos))
                items.add(1, context.getString(R.string.videos))
                items.add(2, context.getString(R.string.voice))
                items.add(3, context.getString(R.string.files))
            }
            AlertType.DELETE_USER_HISTORE -> {
                // These three labels are upper-cased when created, so onItemSelected receives the
                // upper-cased text.
                items.add(0, context.getString(R.string.keep_history).toUpperCase())
                items.add(1, context.getString(R.string.delete_history).toUpperCase())
                items.add(2, context.getString(R.string.cancel).toUpperCase())
            }
            // "Delete for me" is always offered. "Delete everywhere" is added as the second item
            // only when isOwner stays true.
            AlertType.DELETE_MESSAGE -> {
                items.add(0, context.getString(R.string.delete_for_me))
                // in a group only the owner may delete a message everywhere
                var isOwner = true
                if (ChatScreenManager.currentConversation?.zangiGroup != null) {
                    val conversation = ChatScreenManager.currentConversation
                    val group = conversation?.zangiGroup
                    isOwner = if (conversation != null && group != null) {
                        // Asks whether the group's actual members contain a ChatMember built from
                        // the current username with the OWNER role. A null member list keeps the
                        // option, and so does a conversation with no group.
                        group.actualMembers?.contains(ChatMember(MessageTextHelper.getUsername(), MemberRole.OWNER)) ?: true
                    } else {
                        true
                    }
                }
                if (isOwner) {
                    items.add(1, context.getString(R.string.delete_message_everywhere))
                }
            }
            AlertType.NOTIFICATION_PREVIEW -> {
                // The first row's label reflects the current SHOW_PREVIEW setting, which defaults
                // to true; the explicit on and off choices follow it.
                val showPreview = ZangiEngine.getInstance().transportService.getBooleanSetting("com.zalrebex.sociosnetwork.SHOW_PREVIEW", true)
                if (showPreview) {
                    items.add(0, context.getString(R.string.show_preview_default_on))
                } else {
                    items.add(0, context.getString(R.string.show_preview_default_off))
                }
                items.add(1, context.getString(R.string.on))
                items.add(2, context.getString(R.string.off))
            }
            else -> {}
        }
        return items
    }

    /**
     * Shows one media type's formatted size, aligned to the end of its row with a 21dp end margin.
     */
    private fun buildCacheSizeView(index: Int) = TextView(mContext).apply {
        // Stored so that buildSizeLabel can place the label on the start side of this view.
        casheSize = this

        id = R.id.dialog_data_storage_chashe_size_id

        val params = RelativeLayout.LayoutParams(
            WRAP_CONTENT,
            dpToPx(50)
        ).apply {
            LayoutUtils.setEndMargin(this, dpToPx(21))
            if (SDK_INT >= JELLY_BEAN_MR1) {
                addRule(RelativeLayout.ALIGN_PARENT_END)
            } else {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }
        layoutParams = params

        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        textSize = 14f
        setTextColor(mContext.resources.getColor(R.color.additional_text_color_in_settings_page))
        // Relies on sizeTexts having an entry for every media row, which holds when data is a
        // ConversationSize.
        text = sizeTexts!![index]
        typeface = Typeface.SANS_SERIF
    }

    /**
     * Adds up the byte counts of the selected media types by matching each label against the
     * string resources. Example: with images at 100, videos at 200, voice at 5 and files at 50,
     * all four selected gives 355; unticking videos then gives 155. It returns 0 when data is not
     * a ConversationSize or when nothing is selected.
     */
    private fun calculateSelectedSize(): Long {
        var result: Long = 0
        if (data is ConversationSize) {
            val imagesSize = data.imagesSize
            val videosSize = data.videosSize
            val filesSize = data.filesSize
            val voiceSize = data.voiceSize
            // Each label adds its size once for each time it appears in the list. Labels that
            // match no resource are skipped.
            for (s in selectedMediaTypes!!) {
                if (s == mContext.getString(R.string.photos)) {
                    result += imagesSize
                } else if (s == mContext.getString(R.string.videos)) {
                    result += videosSize
                } else if (s == mContext.getString(R.string.files)) {
                    result += filesSize
                } else if (s == mContext.getString(R.string.voice)) {
                    result += voiceSize
                }
            }
        }
        return result
    }

    /**
     * Chooses both the labels from createItems and the builder used in the init block.
     */
    enum class AlertType {
        DATA_STORAGE_TIME, CACHE_USAGE_MEDIA_TYPE, DELETE_USER_HISTORE
        , DELETE_MESSAGE, SAME_CONTACT, NOTIFICATION_PREVIEW
    }

    /**
     * Every method has an empty default body, so implementers override only the callbacks they
     * need. The builders here call onItemSelected only.
     */
    interface Listener {
        fun onItemsSelected(_strList: List<String>) {

        }

        /**
         * Receives the visible label text of the tapped row, upper-cased for the history dialog.
         */
        fun onItemSelected(_itemStr: String) {

        }
        fun onItemIndexSelected(index: Int) {

        }
    }
}
