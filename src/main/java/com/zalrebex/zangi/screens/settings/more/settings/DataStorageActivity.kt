/*
 * Shows the data-storage settings: the total cache size, the keep-media duration and subpages for
 * cache usage and auto-load per connection type. On create, conversation sizes are computed on a
 * background thread and then applied on the UI thread to the size label and to a
 * CacheUsageFragment, after which the cache-usage entry is enabled. The UI object calls back
 * through DataStorageDelegate to open subpages, which go into a container as back-stack entries.
 * Back and home pop them, restore the main views, recompute the total and reset the title. The
 * keep-media choice is stored in the profile service under LIVE_DURATION_SETTINGS.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import androidx.appcompat.app.AlertDialog
import android.content.ComponentCallbacks
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivityUi.DataStorageDelegate
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivityUi.SettingsSubpage
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.ZangiEngine
import kotlin.concurrent.thread

class DataStorageActivity : AppModeNotifierActivity(), DataStorageDelegate {

    /**
     * Created in onCreate, so any use before then finds null; most accesses force-unwrap it.
     */
    private var ui: DataStorageActivityUi? = null
    /**
     * A single instance is created in onCreate and reused each time the cache page opens, so its
     * class name can serve as a back-stack tag.
     */
    var cacheFragment: CacheUsageFragment? = null
    var autoLoadFragment: AutoLoadSettingsFragment? = null
    /**
     * Assigning a non-null list updates the size label (once ui exists) and the cache fragment;
     * assigning null only clears the field.
     */
    var caches: List<ConversationSize>? = null
        set(caches) {
            field = caches
            if (caches == null) return
            if (ui != null) {
                ui!!.cacheSize!!.text =
                    PhoneUtils.formatFileSizeLong(ConversationSize.getTotalSize(this.caches))
            }
            if (cacheFragment != null) {
                cacheFragment!!.setConversationSizes(caches)
            }
        }

    /**
     * Recomputes from a fresh ConversationSize.getList() on the calling thread rather than from
     * the stored caches list.
     */
    private fun setTotalCacheSize() {
        val size = ConversationSize.getTotalSize(ConversationSize.getList())
        val s = PhoneUtils.formatFileSizeLong(size)
        ui!!.cacheSize!!.text = s
    }


    /**
     * With a subpage on the back stack, one entry is popped and the main views are shown again in
     * place of the fragment container. Otherwise the activity's default back handling runs.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            ui!!.containerFragment!!.visibility = View.GONE
            ui!!.containerViews!!.visibility = View.VISIBLE
            setTotalCacheSize()
            setTitle(R.string.data_storage)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DataStorageActivityUi(this)
        setContentView(ui)
        ui?.delegate = this

        cacheFragment = CacheUsageFragment()

        // Cache sizes are computed off the UI thread
        thread {

            val list: List<ConversationSize> = ConversationSize.getList()
            val totalSize: Long = ConversationSize.getTotalSize(list)

            // Runs on the UI thread because the label, the progress view and the fragment are
            // views or view owners.
            runOnUiThread(Runnable {
                caches = list
                ui!!.cacheProgress!!.visibility = View.GONE
                ui!!.cacheSize!!.visibility = View.VISIBLE
                ui!!.cacheSize!!.text = PhoneUtils.formatFileSizeLong(totalSize)
                if (cacheFragment != null) {
                    cacheFragment!!.setConversationSizes(caches)
                }
                // Maps each jid to its conversation from the transport service; jids with no
                // conversation are left out of the map.
                val map = HashMap<String, Conversation>()
                for (size in list) {
                    val conversation: Conversation? =
                        ZangiEngine.getInstance().getTransportService()
                            .getConversationByName(size.jid)
                    if (conversation != null) map[size.getJid()] = conversation
                }
                cacheFragment!!.setConversations(map)
                // The cache-usage entry becomes clickable only after both sizes and conversations
                // have been handed to the fragment.
                ui?.cacheUsage?.isEnabled = true
            })
        }

        supportActionBar!!.setDisplayUseLogoEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun replaceFragment(i: Int, fragmentType: SettingsSubpage?) {
        val classSimpleName: String? = cacheFragment?.javaClass?.name
        val m1: FragmentManager = supportFragmentManager
        if (fragmentType == SettingsSubpage.CASHEUSAGE) {
            // Flag 0 pops the entries above the one tagged with this name and leaves it on top; on
            // a match it returns true and no new transaction is made.
            if (m1.popBackStackImmediate(classSimpleName, 0)) return
            if (cacheFragment != null) {
                replaceFragment(cacheFragment!!, classSimpleName!!, i, m1)
            }
        } else if (fragmentType == SettingsSubpage.VIAWIFI) {
            if (m1.popBackStackImmediate(classSimpleName, 1)) return
            autoLoadFragment = AutoLoadSettingsFragment()
            val simpleName: String = autoLoadFragment!!::class.java.name
            val args = Bundle()
            // connectionType is 1 for this Wi-Fi page; the mobile-network branch below passes 0.
            args.putInt("connectionType", 1)
            autoLoadFragment!!.arguments = args
            replaceFragment(autoLoadFragment!!, simpleName, i, m1)
        } else if (fragmentType == SettingsSubpage.VIMOBILENETWORK) {
            if (m1.popBackStackImmediate(classSimpleName, 1)) return
            autoLoadFragment = AutoLoadSettingsFragment()
            val args = Bundle()
            args.putInt("connectionType", 0)
            autoLoadFragment!!.arguments = args
            replaceFragment(autoLoadFragment!!, autoLoadFragment!!::class.java.name, i, m1)
        }
    }

    /**
     * Every subpage is added to the back stack, which is what lets back and home return to the
     * main views.
     */
    private fun replaceFragment(fragment: Fragment, tag: String, id: Int, fm: FragmentManager) {
        val transaction = fm.beginTransaction()
        transaction.replace(id, fragment)
        transaction.addToBackStack(tag)
        // Commits even after the state has been saved, so the transaction may be lost if the
        // activity is later restored.
        transaction.commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                // Takes the first fragment in the manager's list, not necessarily the topmost one.
                val currentFragment = supportFragmentManager.fragments[0]
                if (currentFragment != null && currentFragment is AutoLoadSettingsFragment) {
                    autoLoadFragment?.startRecordVideo()
                }
                supportFragmentManager.popBackStack()
                ui!!.containerFragment!!.visibility = View.GONE
                ui!!.containerViews!!.visibility = View.VISIBLE
                setTotalCacheSize()
                setTitle(R.string.data_storage)
            } else {
                super.onBackPressed()
            }
        }
        // Returns true for every item, so the activity consumes all menu selections.
        return true
    }

    override fun keepMediaDialog() {
        val builder = DialogUtils.createBuilder(this)
        builder.setTitle(resources.getString(R.string.keep_media))
        builder.setCancelable(true)
        val items = arrayOfNulls<CharSequence>(4)
        items[0] = resources.getString(R.string.three_days)
        items[1] = resources.getString(R.string.one_week)
        items[2] = resources.getString(R.string.one_month)
        items[3] = resources.getString(R.string.forever)
        // Stays 0 when the stored value matches none of the four; an unset setting reads as
        // FOREVER, which selects index 3.
        var selectedIndex: Int = 0
        val duration = ZangiEngine.getInstance().getProfileService().getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
        if (duration == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            selectedIndex = 0
        } else if (duration == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            selectedIndex = 1
        } else if (duration == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            selectedIndex = 2
        } else if (duration == LiveDuration.KeepMediaEnums.FOREVER.value) {
            selectedIndex = 3
        }
        // List positions 0 to 3 match the items array; each choice stores its duration, updates
        // the label, then closes the dialog.
        builder.setSingleChoiceItems(items, selectedIndex) { dialog, index ->
            when (index) {
                0 -> {
                    ZangiEngine.getInstance().getProfileService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.three_days)
                }
                1 -> {
                    ZangiEngine.getInstance().getProfileService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_WEEK.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.one_week)
                }
                2 -> {
                    ZangiEngine.getInstance().getProfileService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_MONTH.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.one_month)
                }
                3 -> {
                    ZangiEngine.getInstance().getProfileService().setLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.forever)
                }
            }
            dialog.dismiss()
        }
        val alert: AlertDialog = builder.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        val window: Window? = alert.window
        // Applied after show(), setting the width from DialogUtils.getDialogWidth() while the
        // height wraps the content.
        window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()
        // Reset on every resume, so the title is restored after returning from another screen.
        title = getString(R.string.data_storage)
    }

    /**
     * Callbacks passed here are registered through the default implementation.
     */
    override fun registerComponentCallbacks(callback: ComponentCallbacks?) {
        super.registerComponentCallbacks(callback)
    }
}
