/*
 * Builds the data-and-storage settings screen entirely in code, as a RelativeLayout holding two
 * full-size children: a vertical list of rows and an empty fragment host. The list holds, in
 * order, an autoload-media section with mobile-network and Wi-Fi rows, a keep-media row, an
 * explanatory note, a cache-usage row and a footer note. Tapping a sub-page row shows the host,
 * hides the list, and asks the delegate to fill the host with the chosen SettingsSubpage. Tapping
 * the keep-media row asks the delegate for a dialog instead. The builder methods write into
 * nullable fields and depend on call order: each container must exist before the methods that add
 * children to it run. The cache row starts disabled, with its size text hidden and a spinner
 * shown, and nothing in this class switches those states.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AppEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.managers.LayoutDirectionManager

class DataStorageActivityUi(context: Context) : RelativeLayout(context) {

    /**
     * The following fields are public so the hosting screen can update rows after construction,
     * for example the keep-media label or the cache size and spinner.
     */
    var keepMedia: RelativeLayout? = null
    var cacheUsage: RelativeLayout? = null
    var containerViews: LinearLayout? = null
    var keepMediaMode: TextView? = null
    /**
     * Read once, as a property initializer declared above the init block, so it is already set
     * when createContainerViews uses it during construction. If it were declared below init, it
     * would still be false at that point.
     */
    val isRTL = LayoutDirectionManager.isRtl()
    var containerFragment: RelativeLayout? = null
    var mainView: RelativeLayout? = null
    var viaFiFiAndMobileNetworkLayout: RelativeLayout? = null
    var viMobileNetwork: TextView? = null
    var cacheProgress: ProgressBar? = null
    var cacheSize: TextView? = null

    /**
     * Callbacks the screen owner implements. Every call site uses delegate?., so taps do nothing
     * until a delegate is assigned.
     */
    interface DataStorageDelegate {
        fun keepMediaDialog()
        fun replaceFragment(fragmentTag: Int, subPage: SettingsSubpage?)
    }

    var viaWiFi: TextView? = null
    /**
     * Still null while init builds the views, which is harmless because listeners read it only
     * when a tap happens.
     */
    var delegate: DataStorageDelegate? = null

    init {
        // The screen sizes itself to full width and the height of its content.
        layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        // The list is built before the fragment host, so the host is added later and is drawn
        // above the list where they overlap. Both have no position rules and sit at the top-left.
        createContainerViews()
        createContainerFragment()
    }

    /**
     * Creates the keep-media row, shows the stored retention period on the trailing side, and
     * appends the row to containerViews. That makes containerViews a precondition for this method.
     */
    private fun createKeepMedia() {
        keepMedia = RelativeLayout(context)

        keepMedia?.setId(R.id.keep_media_container)
        val layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.BELOW, R.id.via_wi_fi_and_mobile_network)
        keepMedia?.setLayoutParams(layoutParams)
        keepMedia?.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        )

        keepMedia?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        // This row opens a dialog through the delegate rather than switching to the fragment host.
        keepMedia?.setOnClickListener(
                object : OnClickListener {
                    override fun onClick(v: View?) {
                        delegate?.keepMediaDialog()
                    }
                })

        val keepMediaText = TextView(context)
        keepMediaText.setId(R.id.keep_media)
        val keepMediaParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        // The title ends where the mode label starts and matches its top and bottom, so both texts
        // share one vertical band.
        keepMediaParams.addRule(RelativeLayout.LEFT_OF, R.id.keep_media_current_mode)
        keepMediaParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.keep_media_current_mode)
        keepMediaParams.addRule(RelativeLayout.ALIGN_TOP, R.id.keep_media_current_mode)
        // API 17 (JELLY_BEAN_MR1) added the START/END rules that mirror in right-to-left layouts.
        // Older devices fall back to the fixed LEFT/RIGHT rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            keepMediaParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            keepMediaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }

        keepMediaText.setLayoutParams(keepMediaParams)
        keepMediaText.setText(resources.getString(R.string.keep_media))
        keepMediaText.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.primary_text_color_in_settings_page))
        keepMediaText.setTextSize(16.0F)
        keepMediaText.setSingleLine(true)
        keepMedia?.addView(keepMediaText)

        keepMediaMode = TextView(context)
        keepMediaMode?.setId(R.id.keep_media_current_mode)
        val textParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }

        keepMediaMode?.setLayoutParams(textParams)
        // With gravity END, the mode text hugs the trailing edge of its own bounds.
        keepMediaMode?.setGravity(Gravity.END)
        keepMediaMode?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color))
        keepMediaMode?.setTextSize(16.0f)

        // Reads the stored retention value and falls back to FOREVER's value when nothing has been
        // saved, so a fresh install shows the forever label.
        val keepMediaEnums = AppEngine.getInstance().preferenceStore.getLong(
                "LIVE_DURATION_SETTINGS",
                LiveDuration.KeepMediaEnums.FOREVER.value
        )

        // The stored long is compared against each enum's value. A value matching none of the four
        // leaves the label empty. The label is filled only here, so after the setting changes it
        // must be updated through keepMediaMode.
        if (keepMediaEnums == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            keepMediaMode?.setText(resources.getString(R.string.three_days))

        } else if (keepMediaEnums == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            keepMediaMode?.setText(resources.getString(R.string.one_week))

        } else if (keepMediaEnums == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            keepMediaMode?.setText(resources.getString(R.string.one_month))

        } else if (keepMediaEnums == LiveDuration.KeepMediaEnums.FOREVER.value) {
            keepMediaMode?.setText(resources.getString(R.string.forever))

        }

        keepMedia?.addView(keepMediaMode)
        containerViews?.addView(keepMedia)
    }

    /**
     * Creates the cache-usage row: a start-aligned title, a trailing size text and a trailing
     * spinner, appended to containerViews after the deletion note.
     */
    private fun createCacheUsage() {
        cacheUsage = RelativeLayout(context)
        cacheUsage?.setLayoutParams(
                LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                )
        )
        cacheUsage?.setId(R.id.cache_container)
        // A disabled view does not run its click listener, so the listener below has no effect
        // until other code enables this row.
        cacheUsage?.setEnabled(false)
        cacheUsage?.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        )
        cacheUsage?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)


        cacheUsage?.setOnClickListener(
                object : OnClickListener {
                    override fun onClick(v: View?) {
                        // The !! asserts are safe because init builds both containers before any
                        // click can happen. Hiding the list and showing the host swaps the
                        // settings list for the sub-page.
                        containerFragment!!.setVisibility(View.VISIBLE)
                        containerViews!!.setVisibility(View.GONE)
                        // All three sub-page rows target the same host id. The SettingsSubpage
                        // argument is what tells them apart.
                        delegate?.replaceFragment(R.id.container_cache_usage_fragment, SettingsSubpage.CASHEUSAGE)
                    }
                })

        val textCaching = TextView(context)
        val textCachingParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textCachingParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            textCachingParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        // The title stops before the size text, and single-line ellipsizing trims a long title
        // instead of letting it overlap the size.
        textCachingParams.addRule(RelativeLayout.LEFT_OF, R.id.cache_size)
        textCaching.setLayoutParams(textCachingParams)
        textCaching.setId(R.id.cache)
        textCaching.setText(resources.getString(R.string.cache_usage))
        textCaching.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_text_color))
        textCaching.setTextSize(16.0f)
        textCaching.setSingleLine(true)
        textCaching.ellipsize = TextUtils.TruncateAt.END
        cacheUsage?.addView(textCaching)


        cacheSize = TextView(context)

        val cacheCodecParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        cacheCodecParams.addRule(RelativeLayout.RIGHT_OF, R.id.cache_size)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cacheCodecParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            cacheCodecParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        cacheSize?.setLayoutParams(cacheCodecParams)
        cacheSize?.setGravity(Gravity.END)
        cacheSize?.setId(R.id.cache_size)
        cacheSize?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color))
        cacheSize?.setTextSize(16.0f)
        // Stays hidden while the spinner occupies the trailing slot. Showing it and hiding
        // cacheProgress is left to whoever holds these public fields.
        cacheSize?.visibility = View.GONE
        cacheSize?.setSingleLine(true)

        cacheSize?.setEllipsize(TextUtils.TruncateAt.END)
        cacheUsage?.addView(cacheSize)

        cacheProgress = ProgressBar(context)
        val progressParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }

        // Matching the spinner's top and bottom to the cache title keeps it vertically level with
        // the title text.
        progressParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cache)
        progressParams.addRule(RelativeLayout.ALIGN_TOP, R.id.cache)

        cacheProgress?.setLayoutParams(progressParams)
        cacheProgress?.setId(R.id.cache_progress)
        cacheProgress?.visibility = View.VISIBLE

        cacheUsage?.addView(cacheProgress)
        containerViews?.addView(cacheUsage)
    }

    /**
     * Creates the mobile-network row inside the autoload section. It depends on
     * viaFiFiAndMobileNetworkLayout already existing, or the addView at the end becomes a no-op.
     */
    private fun createViaMobileNetwork() {
        viMobileNetwork = TextView(context)
        viMobileNetwork?.setId(R.id.via_mobile_network)
        val viMobileNetworkParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        // Placed under the section title, which is why the title must be added to the same
        // RelativeLayout first.
        viMobileNetworkParams.addRule(RelativeLayout.BELOW, R.id.via_wi_fi_and_mobile_network_title)
        viMobileNetwork?.setLayoutParams(viMobileNetworkParams)
        viMobileNetwork?.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        viMobileNetwork?.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.settings_page_bg_color))
        viMobileNetwork?.setText(resources.getString(R.string.via_mobile_network))
        viMobileNetwork?.setTextSize(16.0f)
        viMobileNetwork?.setGravity(Gravity.CENTER_VERTICAL)
        viMobileNetwork?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.primary_text_color_in_settings_page))

        viMobileNetwork?.setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                containerFragment!!.setVisibility(View.VISIBLE)
                containerViews!!.setVisibility(View.GONE)
                // Follows the same show-host, hide-list pattern as the cache row, asking for the
                // mobile-network sub-page.
                delegate?.replaceFragment(R.id.container_cache_usage_fragment, SettingsSubpage.VIMOBILENETWORK)
            }

        })

        viaFiFiAndMobileNetworkLayout?.addView(viMobileNetwork)
    }

    /**
     * Builds the list top to bottom: the autoload section, keep-media, deletion note, cache row
     * and footer. The LinearLayout stacks children in the order they are added, so reordering
     * these calls reorders the screen.
     */
    private fun createContainerViews() {
        containerViews = LinearLayout(context)
        containerViews?.setOrientation(LinearLayout.VERTICAL)
        containerViews?.setLayoutParams(
                LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                )
        )
        createViaWiFiAndMobileNetworkLayout()
        createKeepMedia()
        val textDeleteFromStorage = TextView(context)
        textDeleteFromStorage.setLayoutParams(
                LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
                )
        )
        // In right-to-left layouts, the long trailing margin moves to the left edge. The top and
        // bottom values also differ between the two branches: in RTL the row-bottom value is on
        // top and the dialog-text value at the bottom.
        if (isRTL) textDeleteFromStorage.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin)
        ) else textDeleteFromStorage.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        textDeleteFromStorage.setBackgroundColor(
                ContextCompat.getColor(
                        MainApplication.getMainContext(), R.color.settings_page_bg_color
                )
        )
        textDeleteFromStorage.setText(resources.getString(R.string.data_delete_from_storage_info))
        textDeleteFromStorage.setTextSize(14.0f)
        containerViews?.addView(textDeleteFromStorage)

        // The cache row is added here, after the deletion note and before the footer note, which
        // is what places it between them.
        createCacheUsage()
        val text = TextView(context)
        text.setLayoutParams(
                LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
                )
        )
        if (isRTL) text.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin)
        ) else text.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        text.setBackgroundColor(
                ContextCompat.getColor(
                        MainApplication.getMainContext(), R.color.settings_page_bg_color
                )
        )
        text.setText(resources.getString(R.string.detailed_information_about_cache))
        text.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.additional_text_color_in_settings_page))
        containerViews?.addView(text)
        // The list is attached to this view only after all rows are in it.
        addView(containerViews)
    }

    /**
     * Adds the non-clickable autoload-media heading. Its id is the anchor the mobile-network row
     * is placed below.
     */
    private fun createViaWiFiAndMobileNetworkTitle() {
        val viaFiFiAndMobileNetworkTitle = TextView(context)
        viaFiFiAndMobileNetworkTitle.setId(R.id.via_wi_fi_and_mobile_network_title)
        viaFiFiAndMobileNetworkTitle.setLayoutParams(
                LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                )
        )
        viaFiFiAndMobileNetworkTitle.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.file_size_text_color))
        viaFiFiAndMobileNetworkTitle.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        )
        viaFiFiAndMobileNetworkTitle.setTextSize(16.0f)
        viaFiFiAndMobileNetworkTitle.setText(resources.getString(R.string.autoload_media))
        viaFiFiAndMobileNetworkLayout?.addView(viaFiFiAndMobileNetworkTitle)
    }

    /**
     * Creates the autoload section container and its id before any children, then fills it with
     * title, mobile-network and Wi-Fi rows, and appends it as the first entry of containerViews.
     */
    private fun createViaWiFiAndMobileNetworkLayout() {
        viaFiFiAndMobileNetworkLayout = RelativeLayout(context)
        viaFiFiAndMobileNetworkLayout?.setId(R.id.via_wi_fi_and_mobile_network)
        val calendarLayoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        viaFiFiAndMobileNetworkLayout?.setLayoutParams(calendarLayoutParams)

        // The order matters for readability of the BELOW chain: title, then mobile network below
        // the title, then Wi-Fi below mobile network.
        createViaWiFiAndMobileNetworkTitle()
        createViaMobileNetwork()
        createViaWiFi()

        containerViews?.addView(viaFiFiAndMobileNetworkLayout)
    }

    /**
     * The fragment host's id is the target every replaceFragment call passes. It starts visible
     * and sits above the list in drawing order.
     */
    private fun createContainerFragment() {
        containerFragment = RelativeLayout(context)
        containerFragment?.setLayoutParams(
                LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
                )
        )
        containerFragment?.setId(R.id.container_cache_usage_fragment)
        containerFragment?.visibility = View.VISIBLE
        addView(containerFragment)
    }

    private fun createViaWiFi() {
        viaWiFi = TextView(context)
        val viaWiFiParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        // Anchored under the mobile-network row, completing the vertical chain inside the autoload
        // section.
        viaWiFiParams.addRule(RelativeLayout.BELOW, R.id.via_mobile_network)
        viaWiFi?.setLayoutParams(viaWiFiParams)
        viaWiFi?.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        viaWiFi?.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.settings_page_bg_color))
        viaWiFi?.setText(resources.getString(R.string.via_wi_fi))
        viaWiFi?.setTextSize(16.0f)
        viaWiFi?.setGravity(Gravity.CENTER_VERTICAL)
        viaWiFi?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.primary_text_color_in_settings_page))

        viaWiFi?.setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                containerFragment!!.setVisibility(View.VISIBLE)
                containerViews!!.setVisibility(View.GONE)
                // Requests the Wi-Fi sub-page in the shared host, after swapping which of the two
                // containers is shown.
                delegate?.replaceFragment(R.id.container_cache_usage_fragment, SettingsSubpage.VIAWIFI)
            }
        })

        viaFiFiAndMobileNetworkLayout?.addView(viaWiFi)
    }

    /**
     * Identifies which sub-page the delegate should load into the fragment host. Each value is
     * passed by exactly one row's click listener.
     */
    enum class SettingsSubpage {
        CASHEUSAGE, VIAWIFI, VIMOBILENETWORK
    }


}
