/*
 * Builds the chat settings screen: it loads each stored chat flag into its switch, wires row taps
 * and switch listeners that write the flags back, and opens subscreens for chat background, media
 * auto-load and cache usage. The order inside onCreateView matters. Switches get their stored
 * values before the shared listener objects are attached, so loading writes nothing back. Storage
 * size is computed on a worker thread and then handed, on the UI thread, to the text view and to
 * the CacheUsageFragment created earlier in the same method. storageUsageView, conversationSizes
 * and dataStorageFragment carry state between onCreateView, openDataStorage, the Home handler and
 * setConversationSizes.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferencesHelper
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.utils.DialogUtils
import kotlin.concurrent.thread

class ChatSettingsFragment : BaseCallScreenFragment() {
    private var quickDialogSwitch: SwitchCompat? = null
    private var switchLeftRightSwitch: SwitchCompat? = null
    private var saveToGallerySwitch: SwitchCompat? = null
    private var chatSoundSwitch: SwitchCompat? = null
    private var gifAutoPlaySwitch: SwitchCompat? = null
    /**
     * Editor and prefs below are assigned only when AppConstants.syncEnabled is set;
     * applyGifAutoPlay dereferences the editor with !!, so it must only run in that case.
     */
    private var gifPrefsEditor: SharedPreferences.Editor? = null
    private var gifPrefs: SharedPreferences? = null
    private var keepMediaTextView: TextView? = null
    private var storageUsageTextView: TextView? = null
    /**
     * Created once per onCreateView and reused by every cache-usage tap, so its sizes and
     * conversations persist while the view lives.
     */
    private var storageUsageView: CacheUsageFragment? = null
    /**
     * Holds the most recent AutoLoadSettingsFragment; each Wi-Fi or mobile-network tap that opens
     * one replaces it.
     */
    private var dataStorageFragment: AutoLoadSettingsFragment? = null
    /**
     * Last list passed to setConversationSizes; null until the background load in onCreateView
     * finishes.
     */
    private var conversationSizes: List<ConversationSize>? = null

    companion object {
        private val TAG = ChatSettingsFragment::class.java.canonicalName
    }

    init {
        setPendingNumber(TAG)
        setCurrentScreen(ScreenId.MORE_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.chat_settings_fragment, container, false)

        val changeFontSize = view.findViewById<RelativeLayout>(R.id.change_font_size)!!
        changeFontSize.setOnClickListener { showFontScaleDialog() }

        val chatBackground = view.findViewById<View>(R.id.chat_background) as RelativeLayout
        val chatPersonal = view.findViewById<View>(R.id.chat_personal) as RelativeLayout
        val quickChatDialog = view.findViewById<View>(R.id.show_quick_chat_dialog) as RelativeLayout
        quickChatDialog.visibility = View.GONE

        val switchLeftRightLayout = view.findViewById<View>(R.id.switch_left_right) as RelativeLayout
        val autoSaveToGalleryLinearLayout = view.findViewById<View>(R.id.autosave_to_gallery_layout) as RelativeLayout
        val chatInAppSoundsLayout = view.findViewById<View>(R.id.chat_in_app_sounds_chat_settings) as RelativeLayout

        chatSoundSwitch = view.findViewById<View>(R.id.check_box_chat_in_app_sounds_chat_settings) as SwitchCompat
        quickDialogSwitch = view.findViewById<View>(R.id.check_box_quick_dialog) as SwitchCompat
        switchLeftRightSwitch = view.findViewById<View>(R.id.check_switch_left_right) as SwitchCompat
        saveToGallerySwitch = view.findViewById<View>(R.id.check_switch_save_to_gallery) as SwitchCompat

        chatBackground.setOnClickListener {
            // If requestPermission returns true, the background screen opens at once; otherwise it
            // opens from the callback, and only when every requested permission was granted.
            if (PermissionHelper.requestPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                        if (allGranted) {
                            openChatBackground()
                        }
                    }
                })) {
                openChatBackground()
            }
        }
        if (AppConstants.contactsVisible) {
            chatPersonal.visibility = View.VISIBLE
            chatPersonal.setOnClickListener {
                // With no profile the tap does nothing; with one, the chat starts and the host is
                // finished only when it is a BaseFragmentActivity.
                val contact = NotificationHelper.getInstance().zangiProfileService.myProfile
                if (contact != null) {
                    startChat(contact.key, false)
                    if (activity is BaseFragmentActivity) {
                        activity!!.finish()
                    }
                }
            }
        } else {
            chatPersonal.visibility = View.GONE
        }
        chatPersonal.visibility = View.GONE
        changeFontSize.visibility = View.GONE
        PreferencesHelper.getBoolean(AppConstants.quickChatEnableKey, false)

        // Auto-save defaults to on when nothing is stored yet.
        saveToGallerySwitch!!.isChecked = ZangiEngine.getInstance().profileService.getBoolean("AUSTOSAVE_SETTINGS", true)
        switchLeftRightSwitch!!.isChecked = LayoutDirectionManager.isSwitchToLeft()
        // The stored setting wins; the preference of the same name is only its default.
        quickDialogSwitch!!.isChecked = ZangiEngine.getInstance().transportService.getBooleanSetting(AppConstants.quickChatEnableKey, BaseCallScreenFragment.settings.getBoolean(AppConstants.quickChatEnableKey, false))
        // Same scheme as quick chat: the transport setting wins, and the preference of the same
        // key supplies the default.
        chatSoundSwitch!!.isChecked = ZangiEngine.getInstance().transportService.getBooleanSetting("com.zalrebex.sociosnetwork.CHAT_SOUND", BaseCallScreenFragment.settings.getBoolean("com.zalrebex.sociosnetwork.CHAT_SOUND", false))

        val gifSettings = view.findViewById<RelativeLayout>(R.id.gifs_autoPlay)!!
        gifAutoPlaySwitch = view.findViewById(R.id.check_box_for_gifs)
        // The GIF row is shown and wired only when sync is enabled; otherwise it stays hidden and
        // gifPrefsEditor stays null.
        if (AppConstants.syncEnabled) {
            gifSettings.visibility = View.VISIBLE
            gifPrefsEditor = activity!!.getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
            gifPrefs = activity!!.getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
            gifAutoPlaySwitch?.isChecked = gifPrefs!!.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
            // A tap on the switch itself has already toggled it, so isChecked holds the new value
            // to store.
            gifAutoPlaySwitch?.setOnClickListener {
                applyGifAutoPlay(gifAutoPlaySwitch!!.isChecked)
            }
        } else {
            gifSettings.visibility = View.GONE
        }

        // At tap time QuickChatListener is attached, so flipping isChecked here also saves the
        // flag through transportService, while this handler stores it through PreferencesHelper
        // and cancels the contact notification.
        quickChatDialog.setOnClickListener {
            if (quickDialogSwitch!!.isChecked) {
                quickDialogSwitch!!.isChecked = false
                PreferencesHelper.putString(AppConstants.quickChatEnableKey, false.toString())
                NotificationHelper.getInstance().cancelContactNotification()
            } else {
                quickDialogSwitch!!.isChecked = true
                PreferencesHelper.putString(AppConstants.quickChatEnableKey, true.toString())
                NotificationHelper.getInstance().cancelContactNotification()
            }
        }
        switchLeftRightLayout.setOnClickListener {
            if (switchLeftRightSwitch!!.isChecked) {
                switchLeftRightSwitch!!.isChecked = false
                LayoutDirectionManager.setSwitchToLeft(false)
            } else {
                switchLeftRightSwitch!!.isChecked = true
                LayoutDirectionManager.setSwitchToLeft(true)
            }
        }
        // Flipping isChecked fires AutoSaveSettingListener first, which writes the flag with its
        // extra true argument; the setBoolean call that follows writes the same value again
        // without it.
        autoSaveToGalleryLinearLayout.setOnClickListener {
            if (saveToGallerySwitch!!.isChecked) {
                saveToGallerySwitch!!.isChecked = false
                ZangiEngine.getInstance().profileService.setBoolean("AUSTOSAVE_SETTINGS", false)
            } else {
                saveToGallerySwitch!!.isChecked = true
                ZangiEngine.getInstance().profileService.setBoolean("AUSTOSAVE_SETTINGS", true)
            }
        }
        // Setting isChecked triggers ChatSoundListener, which writes the same key and string value
        // as the handler's putString.
        chatInAppSoundsLayout.setOnClickListener {
            if (chatSoundSwitch!!.isChecked) {
                chatSoundSwitch!!.isChecked = false
                PreferencesHelper.putString("com.zalrebex.sociosnetwork.CHAT_SOUND", false.toString())
            } else {
                chatSoundSwitch!!.isChecked = true
                PreferencesHelper.putString("com.zalrebex.sociosnetwork.CHAT_SOUND", true.toString())
            }
        }
        if (AppConstants.syncEnabled) {
            // Tapping the row inverts the current switch state, e.g. checked becomes false, and
            // stores it through applyGifAutoPlay.
            gifSettings.setOnClickListener {
                if (gifAutoPlaySwitch!!.isChecked) {
                    applyGifAutoPlay(false)
                } else {
                    applyGifAutoPlay(true)
                }
            }
        }
        // Attached only after the initial isChecked values are set, so restoring state on creation
        // does not trigger these writes.
        chatSoundSwitch!!.setOnCheckedChangeListener(ChatSoundListener)
        quickDialogSwitch!!.setOnCheckedChangeListener(QuickChatListener)
        switchLeftRightSwitch!!.setOnCheckedChangeListener(MediaAutoSaveListener)
        saveToGallerySwitch!!.setOnCheckedChangeListener(AutoSaveSettingListener)
        val viaCellular = view.findViewById<RelativeLayout>(R.id.via_cellular_id)!!
        viaCellular.setOnClickListener {
            openDataStorage(R.id.main_layout_general, DataStorageActivityUi.SettingsSubpage.VIMOBILENETWORK)
        }

        val viaWiFi = view.findViewById<RelativeLayout>(R.id.via_wifi_id)!!
        viaWiFi.setOnClickListener {
            openDataStorage(R.id.main_layout_general, DataStorageActivityUi.SettingsSubpage.VIAWIFI)
        }

        val storageUsage = view.findViewById<RelativeLayout>(R.id.storage_usage_id)!!
        val keepMedia = view.findViewById<RelativeLayout?>(R.id.keep_media_id)
        storageUsage.setOnClickListener {
            openDataStorage(R.id.main_layout_general, DataStorageActivityUi.SettingsSubpage.CASHEUSAGE)
        }
        keepMediaTextView = view.findViewById(R.id.keep_media_text_view_mode_id)
        keepMedia?.setOnClickListener {
            showKeepMediaDialog()
        }
        storageUsageTextView = view.findViewById(R.id.storage_usage_text_view_mode_id)

        // Missing value counts as FOREVER; a stored value matching none of the four constants
        // leaves the text view as the layout set it.
        val timeOut = ZangiEngine.getInstance().profileService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)

        if (timeOut == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            keepMediaTextView?.text = resources.getString(R.string.three_days)
        } else if (timeOut == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            keepMediaTextView?.text = resources.getString(R.string.one_week)
        } else if (timeOut == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            keepMediaTextView?.text = resources.getString(R.string.one_month)
        } else if (timeOut == LiveDuration.KeepMediaEnums.FOREVER.value) {
            keepMediaTextView?.text = resources.getString(R.string.forever)
        }

        storageUsageView = CacheUsageFragment()

        // Reading sizes runs off the main thread; results are applied through
        // activity?.runOnUiThread, so nothing is applied if the fragment has no activity by then.
        thread {
            val data = ConversationSize.getList()
            val totalSize = ConversationSize.getTotalSize(data)

            activity?.runOnUiThread {

                setConversationSizes(data)
                getStorageUsageTextView()?.text = PhoneUtils.formatFileSizeLong(totalSize)
                getStorageUsageView()?.setConversationSizes(conversationSizes)

                // Maps each jid to its conversation, skipping jids the transport service has no
                // conversation for; this lookup runs on the UI thread.
                val chats = HashMap<String, Conversation>()
                for (s in data) {
                    val chat = ZangiEngine.getInstance().transportService.getConversationByName(s.jid)
                    if (chat != null) {
                        chats[s.jid] = chat
                    }
                }

                // Relies on storageUsageView having been assigned before the thread started.
                getStorageUsageView()!!.setConversations(chats)
            }
        }
        return view
    }

    /**
     * Opens the background chooser as a separate activity with an empty string under
     * userIndividualBackgroundKey.
     */
    private fun openChatBackground() {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, "")
        startActivity(intent)
    }

    /**
     * Handles only Home: with entries on the back stack it pops one subscreen and refreshes the
     * storage total, since cache usage may have changed; with none it defers to the activity's
     * back handling. It returns true on every path, so every menu item counts as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragmentManager = activity?.supportFragmentManager
        if (fragmentManager != null && item.itemId == android.R.id.home) {
            if (fragmentManager.backStackEntryCount > 0) {
                // Checks the first fragment the manager lists, not necessarily the one being
                // popped; when it is an AutoLoadSettingsFragment, startRecordVideo is called on
                // the last one this screen opened.
                val fragmentInstance = fragmentManager.fragments[0]!!
                if (fragmentInstance is AutoLoadSettingsFragment) {
                    dataStorageFragment?.startRecordVideo()
                }
                fragmentManager.popBackStack()
                updateStorageUsageText()
            } else {
                activity?.onBackPressed()
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the total each time the screen returns, for example after the cache-usage
        // subscreen deleted media.
        updateStorageUsageText()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A null list is stored but leaves the text and the cache-usage fragment unchanged; a non-null
     * list updates both with its total.
     */
    fun setConversationSizes(conversationSizes: List<ConversationSize>?) {
        this.conversationSizes = conversationSizes
        if (conversationSizes == null) {
            return
        }
        storageUsageTextView?.text = PhoneUtils.formatFileSizeLong(ConversationSize.getTotalSize(conversationSizes))
        storageUsageView?.setConversationSizes(conversationSizes)
    }

    /**
     * Cache usage reuses storageUsageView and does nothing if it is null. For Wi-Fi and mobile
     * network the method first tries to pop back to the CacheUsageFragment entry; the flag 1 is
     * FragmentManager.POP_BACK_STACK_INCLUSIVE, so that entry goes too, and the method returns
     * without opening anything. Otherwise it creates a new AutoLoadSettingsFragment with
     * connectionType 1 for Wi-Fi or 0 for mobile network. fragmentManager!! throws if the fragment
     * is detached.
     */
    private fun openDataStorage(containerId: Int, page: DataStorageActivityUi.SettingsSubpage) {
        var tag = storageUsageView?.javaClass?.name
        val fragmentManager = activity?.supportFragmentManager
        if (page == DataStorageActivityUi.SettingsSubpage.CASHEUSAGE) {
            if (storageUsageView != null) {
                replaceFragment(storageUsageView!!, tag!!, containerId, fragmentManager!!)
            }
        } else if (page == DataStorageActivityUi.SettingsSubpage.VIAWIFI) {
            if (fragmentManager != null && fragmentManager.popBackStackImmediate(tag, 1)) {
                return
            }
            dataStorageFragment = AutoLoadSettingsFragment()
            tag = dataStorageFragment?.javaClass?.name
            val bundle = Bundle()
            bundle.putInt("connectionType", 1)
            dataStorageFragment?.arguments = bundle
            replaceFragment(dataStorageFragment!!, tag!!, containerId, fragmentManager!!)
        } else if (page == DataStorageActivityUi.SettingsSubpage.VIMOBILENETWORK) {
            if (fragmentManager != null && fragmentManager.popBackStackImmediate(tag, 1)) {
                return
            }
            dataStorageFragment = AutoLoadSettingsFragment()
            tag = dataStorageFragment?.javaClass?.name
            val bundle = Bundle()
            bundle.putInt("connectionType", 0)
            dataStorageFragment?.arguments = bundle
            replaceFragment(dataStorageFragment!!, tag!!, containerId, fragmentManager!!)
        }
    }

    /**
     * The transaction is added to the back stack under the fragment's class name, which the Home
     * handler pops and openDataStorage looks up; commit is asynchronous.
     */
    private fun replaceFragment(fragment: Fragment, tag: String, containerId: Int, fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(containerId, fragment)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    /**
     * Sets the switch and writes the preference with apply, which stores it asynchronously.
     */
    private fun applyGifAutoPlay(turnOn: Boolean) {
        gifAutoPlaySwitch!!.isChecked = turnOn
        gifPrefsEditor!!.putBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", turnOn)
        gifPrefsEditor!!.apply()
    }


    /**
     * Shows the four keep-media choices with the stored one preselected. Picking one stores its
     * duration, updates the row text and dismisses the dialog. Cancelling stores nothing.
     */
    private fun showKeepMediaDialog() {
        val builder = DialogUtils.createBuilder(context)
        builder.setTitle(resources.getString(R.string.keep_media))
        builder.setCancelable(true)

        val items = arrayOf<CharSequence>(resources.getString(R.string.three_days), resources.getString(R.string.one_week), resources.getString(R.string.one_month), resources.getString(R.string.forever))

        // Stays 0, which preselects three days, when the stored value matches none of the four
        // durations. Example: stored ONE_MONTH gives pos 2, and picking index 1 stores ONE_WEEK
        // and shows one_week.
        var pos = 0
        val timeOut = ZangiEngine.getInstance().profileService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        if (timeOut == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            pos = 0
        } else if (timeOut == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            pos = 1
        } else if (timeOut == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            pos = 2
        } else if (timeOut == LiveDuration.KeepMediaEnums.FOREVER.value) {
            pos = 3
        }

        builder.setSingleChoiceItems(items, pos) { d, n ->
            when (n) {
                0 -> {
                    ZangiEngine.getInstance().profileService.setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value)
                    getKeepMediaTextView()!!.text = resources.getString(R.string.three_days)
                }
                1 -> {
                    ZangiEngine.getInstance().profileService.setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_WEEK.value)
                    getKeepMediaTextView()!!.text = resources.getString(R.string.one_week)
                }
                2 -> {
                    ZangiEngine.getInstance().profileService.setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_MONTH.value)
                    getKeepMediaTextView()!!.text = resources.getString(R.string.one_month)
                }
                3 -> {
                    ZangiEngine.getInstance().profileService.setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
                    getKeepMediaTextView()!!.text = resources.getString(R.string.forever)
                }
            }
            d.dismiss()
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // The width is set after show() so that it applies to the created window.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT)
    }


    /**
     * Unlike onCreateView, this reloads the size list on the calling thread, here the UI thread.
     */
    private fun updateStorageUsageText() {
        storageUsageTextView?.text = PhoneUtils.formatFileSizeLong(ConversationSize.getTotalSize(ConversationSize.getList()))
    }

    /**
     * The accessors below read the current fields; the dialog and background-load callbacks use
     * them to reach the views at the time they run.
     */
    fun getKeepMediaTextView(): TextView? = keepMediaTextView

    fun getStorageUsageTextView(): TextView? = storageUsageTextView

    fun getStorageUsageView(): CacheUsageFragment? = storageUsageView

    fun getConversationSizes(): List<ConversationSize>? = conversationSizes
}
