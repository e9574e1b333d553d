/*
 * Builds a sticker panel: a ViewPager of tabs from StickerPagerAdapter under a tab strip, which
 * sits in a collapsing app bar on Lollipop and later, or in a plain FrameLayout before it.
 * loadAsync fills the tabs on a background executor. It checks the files of each shown, downloaded
 * pack, asks the sticker service for missing ones, and publishes the ready packs to replace every
 * tab after the fixed first one. Three broadcast receivers on ChatScreenManager's held activity
 * rerun that load when downloads finish. They are registered at construction or attach and
 * unregistered on detach. A load run with the network check may offer a retry dialog for one pack,
 * which is wired to LaterClickListener and RetryClickListener.
 */
package com.zalrebex.zangi.bottomPanel

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.emojies.LayoutParamsHelper
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.sms.SmilesTabHostStrip
import com.zalrebex.zangi.screens.sms.h0.api.TabProvider
import com.zalrebex.zangi.screens.sms.h0.tabs.DefaultTabProvider
import com.zalrebex.zangi.screens.sms.h0.tabs.TabType
import com.zalrebex.zangi.screens.stikers.StickersTabActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.utils.DialogUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * Must be constructed while ChatScreenManager.activityRef holds a live activity, since
 * initReceivers throws otherwise.
 */
class StickerView(context: Context, private var thisHeight: Int) : CoordinatorLayout(context) {
    /**
     * Map from pager position to bucket, filled by the pager listener's onBucketSelected and
     * created lazily on the first selection.
     */
    private var bucketSeenMap: HashMap<Int, StickerBucketHolder>? = null
    var delegate: Delegate? = null
    private var viewPager: ViewPager? = null
    var viewPagerAdapter: StickerPagerAdapter? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var appBar: AppBarLayout? = null
    private var frameLayout: FrameLayout? = null
    /**
     * Suffix appended to a bucket id to form its folder name, e.g. bucket 12 resolves to
     * stickersDir + "12" + suffix + "/icon.png".
     */
    private val densityName: String = ImageFileUtils.getDensityFolderSuffix(MainApplication.getMainContext())
    /**
     * Only the latest loadAsync task is kept here; starting a new load cancels the previous one
     * first.
     */
    private var asyncTask: AsyncTask<*, *, *>? = null
    private var smilesTabHostAdapter: SmilesTabHostStrip? = null
    /**
     * Written on the background thread by a load with pack true and no network check, then read in
     * onPostExecute on the main thread, which reconfigures the two bucket pages and clears it;
     * while true, the retry alert is not shown.
     */
    private var updateView: Boolean = false
    private var updateTabHostReceiver: BroadcastReceiver? = null
    private var featuredBucketDownloadReceiver: BroadcastReceiver? = null
    private var stickerDownloadReceiver: BroadcastReceiver? = null
    /**
     * Prevents registering the three receivers twice; set by initReceivers or onAttachedToWindow
     * and cleared on detach.
     */
    private var receiversRegistered: Boolean = false
    /**
     * True from API 21 up; selects the AppBarLayout layout over the FrameLayout one.
     */
    private var widthScrollingToolbar: Boolean = false
    /**
     * Set when openActivitis starts the list activity, so the next finished load does not move the
     * pager; every onPostExecute resets it.
     */
    private var settingsItemSelected: Boolean = false
    // Fades the tab strip out while the app bar collapses
    private val appBarOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, i ->
        val percentage = appBarLayout.y / (appBar?.totalScrollRange ?: 0)
        // As the bar collapses its y moves from 0 toward minus the scroll range, so percentage
        // lies in -1..0 and alpha = 1 + 3 × percentage; with a range of 120 and y of -20 alpha is
        // 0.5, reaching 0 a third of the way through the collapse.
        collapsingToolbarLayout?.alpha = 1 - percentage * -3f
    }

    /**
     * cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask does not call
     * onPostExecute, so a stale load cannot finish its work on the view.
     */
    private fun cancelTask() {
        val asyncTask = asyncTask
        if (asyncTask != null) {
            if (!asyncTask.isCancelled) {
                asyncTask.cancel(false)
            }
        }
    }

    init {
        // The flag must be set before createView, which reads it; receivers are set up last, after
        // the views they update exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            widthScrollingToolbar = true
        }
        createView()
        initReceivers()
    }

    /**
     * Requires createViewPager to have run first, because the tab strip is bound to viewPager with
     * a non-null assertion.
     */
    private fun createCollapsingView() {
        if (widthScrollingToolbar) {
            val context = context
            appBar = AppBarLayout(context)
            appBar?.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
            appBar?.setFitsSystemWindows(true)
            appBar?.setTargetElevation(0f)
            appBar?.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.drawable.appbar_always_elevated)
            appBar?.addOnOffsetChangedListener(appBarOffsetChangedListener)
            // The bar is a direct CoordinatorLayout child so the pager's ScrollingViewBehavior can
            // lay out beneath it and react to its collapse.
            addView(appBar, LayoutParamsHelper.createLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        } else {
            val context = context
            frameLayout = FrameLayout(context)
            frameLayout?.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white))
            frameLayout?.setFitsSystemWindows(true)
            addView(frameLayout, LayoutParamsHelper.createLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        }
        // Only AppBarLayout.LayoutParams carry scroll flags, so the collapsing layout scrolls away
        // with the pager just in the Lollipop branch; in the FrameLayout branch it stays fixed.
        if (widthScrollingToolbar) {
            val marginLayoutParams = AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val context = context
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            marginLayoutParams.scrollFlags = 17

            collapsingToolbarLayout?.layoutParams = marginLayoutParams
            appBar?.addView(collapsingToolbarLayout)
        } else {
            val marginLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val context = context
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            collapsingToolbarLayout?.layoutParams = marginLayoutParams
            frameLayout?.addView(collapsingToolbarLayout)
        }

        smilesTabHostAdapter = SmilesTabHostStrip(context, this)
        smilesTabHostAdapter?.setViewPager(viewPager!!)
        collapsingToolbarLayout?.addView(smilesTabHostAdapter)
    }

    private fun createView() {
        createViewPager()
        createCollapsingView()
    }

    private fun createViewPager() {
        viewPager = ViewPager(context!!)
        val marginLayoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior places the pager below the app bar and passes its nested scrolls
        // on, which is what collapses the bar.
        marginLayoutParams.behavior = AppBarLayout.ScrollingViewBehavior()
        viewPager?.layoutParams = marginLayoutParams
        viewPager?.id = R.id.view_pager_emoji
        addView(viewPager)
        viewPagerAdapter = StickerPagerAdapter(context)
        // Keeps one page on each side of the current one alive.
        viewPager?.offscreenPageLimit = 1
        viewPager?.setAdapter(viewPagerAdapter)
        viewPagerAdapter?.listener = object : StickerPagerAdapter.BottomPanelListener {
            override fun onBucketSelected(i: Int, stickerBucket: StickerBucket) {
                // Each selection overwrites the entry for that position with a holder flagged
                // true.
                if (bucketSeenMap == null) {
                    bucketSeenMap = HashMap()
                }
                bucketSeenMap!![i] = StickerBucketHolder(stickerBucket, true)
            }

            override fun onStickerClick(name: String) {
                this@StickerView.delegate?.onStickerClick(name)
            }

            // height − bottom is nonzero only when the bar is partly or fully scrolled away; e.g.
            // height 40 and bottom 10 gives 30, so the bar is re-expanded with animation.
            override fun onScrollLimitReached() {
                if ((appBar?.height ?: 0) - (appBar?.bottom ?: 0) != 0) {
                    appBar?.setExpanded(true, true)
                }

            }

            override fun checkBottomTabScroll(dy: Float) {
                delegate?.checkBottomTabScroll(dy)
            }

            // Falls back to 0 when no delegate is attached.
            override val bottomPadding: Int
                get() = delegate?.getBottomPadding() ?: 0
        }
        // When Constants.callbackEnabled is true the RECENT tab goes in first; it is the one entry
        // removeAllBuckets keeps.
        if (Constants.callbackEnabled) {
            this.addItem(DefaultTabProvider(TabType.RECENT))
        }
    }

    private fun initReceivers() {
        updateTabHostReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only broadcasts carrying this extra as true trigger a reload, passing
                // Constants.readReceiptsEnabled as pack so the bucket pages get reconfigured
                // afterwards.
                val update = intent.getBooleanExtra(Constants.updateViewAfterDownloadAction, false)
                if (update) {
                    loadAsync(false, Constants.readReceiptsEnabled)
                }
            }
        }

        featuredBucketDownloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Reloads on every featured-bucket completion broadcast without reading the
                // intent.
                loadAsync(false, false)
            }
        }
        // These registrations are skipped when no activity is held.
        if (ChatScreenManager.activityRef != null) {
            val activity = ChatScreenManager.activityRef!!.get()
            activity?.registerReceiver(featuredBucketDownloadReceiver, IntentFilter(Constants.stickerFeaturedBucketCompleteAction))
        }

        if (ChatScreenManager.activityRef != null) {
            val activity = ChatScreenManager.activityRef!!.get()
            activity?.registerReceiver(updateTabHostReceiver, IntentFilter(Constants.stickerBucketIsReadyAction))
        }
        stickerDownloadReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                // Reloads only when the boolean extra is true; a missing extra reads as false.
                val s = intent.getBooleanExtra("download_complite", false)
                if (s) {
                    loadAsync(false, false)
                }

            }
        }

        // Unlike the two registrations above, this one throws NullPointerException when no
        // activity is held, so the view cannot be constructed without one.
        val activity: Activity? = if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get()
        if (activity == null) {
            throw NullPointerException()
        }
        activity.registerReceiver(stickerDownloadReceiver, IntentFilter(Constants.stickerDownloadBroadcastAction))
        // Marks all three as registered so onAttachedToWindow does not register them a second
        // time.
        receiversRegistered = true
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadAsync(checkNetwork: Boolean, pack: Boolean) {
        cancelTask()
        asyncTask = object : AsyncTask<Void, Any, StickerBucket>() {

            override fun onPostExecute(stickerBucket: StickerBucket?) {
                super.onPostExecute(stickerBucket)
                // A returned bucket is offered for download again, then flagged so its retry alert
                // counts as shown.
                if (stickerBucket != null) {
                    if (!updateView) {
                        showRetryDownloadBucketAlert(R.string.retry_download_text, stickerBucket)
                        stickerBucket.setRetryAlertShown(true)
                    }
                }

                // The page jump is skipped while the view is hidden or right after openActivitis
                // opened the list activity.
                if (!settingsItemSelected && visibility == View.VISIBLE) {
                    viewPager?.setCurrentItem(if (pack) deltaWhenStickerMarketEnabled else 0)
                }

                // With delta 1, the views tagged "BUCKET1" and "BUCKET2" get packs 0 and 1 from
                // the pack list, which is fetched again here on the main thread.
                if (pack && updateView) {
                    val serviceManager = BaseScreen.getStickerService()
                    val packList = serviceManager.stickerPacks
                    val vf = viewPager!!.findViewWithTag<View>("BUCKET" + deltaWhenStickerMarketEnabled)
                    if (vf != null && vf is StickerViewPagerItem) {
                        vf.configureItem(packList[0])
                    }
                    val vs = viewPager!!.findViewWithTag<View>("BUCKET" + (deltaWhenStickerMarketEnabled + 1))
                    if (vs != null && vs is StickerViewPagerItem) {
                        vs.configureItem(packList[1])
                    }
                    this@StickerView.updateView = false
                }
                settingsItemSelected = false
            }

            override fun onProgressUpdate(vararg params: Any?) {
                super.onProgressUpdate(*params)
                // Dropped when the chat activity is gone; otherwise every removable tab is
                // replaced by the list just built.
                val activity = ChatScreenManager.activityRef?.get()
                if (activity == null) return
                removeAllBuckets()
                // params[0] carries the tab list and params[1] the flag passed to publishProgress.
                if (params[0] != null) {
                    addItems(params[0] as List<TabProvider>, params[1] as Boolean)
                    smilesTabHostAdapter?.notifyDataSetChanged()
                    viewPagerAdapter?.notifyDataSetChanged()
                }
            }

            override fun doInBackground(vararg params: Void?): StickerBucket? {
                // Reset before each build; only the branch below without the network check sets it
                // again.
                updateView = false
                val su = BaseScreen.getStickerService()
                val packList = su.stickerPacks
                Logger.debug("jdoe", "           " + packList.size)
                val buckets = ArrayList<Any>()
                var needToBeShown = false
                // Only packs both shown and downloaded become tabs; needToBeShown is true only for
                // packs that went through the file checks and is reset after each pack.
                for (b in packList) {
                    if (b.isShow && b.isDownloaded) {
                        val buckedId = b.id
                        var ready = false
                        // Non-custom default packs need no file check; every other pack is ready
                        // only if its icon.png decodes.
                        if (!b.isCustom && b.isDefault) {
                            ready = true
                        } else {
                            // A missing or undecodable icon, a missing file at the service's
                            // pack-name path, or a missing preview each trigger a download from
                            // the id + densityName folder; e.g. pack 12 requests "icon.png" from
                            // "12" + densityName.
                            val f = File(StoragePaths.stickersDir + buckedId + densityName + "/icon.png")
                            val fStart = File(BaseScreen.getStickerService().getPackName("" + buckedId))
                            val fpreview = File(StoragePaths.stickersDir + buckedId + densityName + "/preview.jpg")
                            if (f.exists()) {
                                val bm: Bitmap?
                                bm = BitmapFactory.decodeFile(f.absolutePath)
                                if (bm != null) {
                                    ready = true
                                } else {
                                    BaseScreen.getStickerService().downloadSticker("" + buckedId + densityName, "icon.png", "")
                                }
                            } else {
                                BaseScreen.getStickerService().downloadSticker("" + buckedId + densityName, "icon.png", "")
                            }
                            if (!fStart.exists()) {
                                BaseScreen.getStickerService().downloadSticker("" + buckedId + densityName, "avatar.png", "")
                            }
                            if (!fpreview.exists()) {
                                BaseScreen.getStickerService().downloadSticker("" + buckedId + densityName, "preview.jpg", "")
                            }
                            needToBeShown = true
                        }

                        // The icon is decoded again for every ready pack; a pack other than
                        // DEFAULT_PACK_ID whose icon fails to decode is disabled in the service
                        // instead of shown.
                        if (ready) {
                            val bitmap = BitmapFactory.decodeFile(StoragePaths.stickersDir + b.id + densityName + "/icon.png")
                            if (b.id != Constants.DEFAULT_PACK_ID && bitmap == null) {
                                BaseScreen.getStickerService().setStickerPackEnabled(b.id, false)
                            } else {
                                buckets.add(DefaultTabProvider(TabType.BUCKET, b, needToBeShown))
                            }

                            // The bitmap only tests that the icon decodes, so it is recycled at
                            // once.
                            bitmap?.recycle()
                        }
                    }
                    needToBeShown = false
                }
                // Tabs are published before the network check, so the UI updates even when this
                // method then returns a bucket.
                publishProgress(buckets, false)

                // Returns the first pack that is neither default nor custom, only while the
                // network is active, there are no recent stickers, BUCKET_REDOWNLOAD_SHOWN reads
                // false and no video call screen is visible; LaterClickListener writes that key.
                if (checkNetwork && Constants.readReceiptsEnabled) {
                    val n = Engine.getInstance().networkService
                    if (n.isActive) {
                        for (b in packList) {
                            if (!b.isDefault && !b.isCustom && BaseScreen.getStickerService().recentStickers.size == 0 && !BaseScreen.getSettings().getBoolean(Constants.BUCKET_REDOWNLOAD_SHOWN, BaseScreen.getSettings().getBoolean(Constants.BUCKET_REDOWNLOAD_SHOWN, false)) && !VideoCallScreen.isVideoScreenVisible) {
                                return b
                            }
                        }
                    }
                } else {
                    // This else pairs with the outer if, so a network check made while offline
                    // leaves updateView false.
                    if (pack) updateView = true
                }

                return null
            }
        }.executeOnExecutor(MainApplication.getBackgroundExecutor())
    }

    /**
     * The intent and the launch both use the held activity; launching throws NullPointerException
     * when it is gone.
     */
    private fun openStickersTabActivity() {
        val intent = Intent(if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get(), StickersTabActivity::class.java)
        val activity: Activity? = if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get()
        if (activity == null) {
            throw NullPointerException()
        }

        activity.startActivity(intent)

    }

    /**
     * The cast selects the TabProvider overload; without it the call would resolve back to this
     * method.
     */
    fun addItem(_item: Any) {
        this.addItem(_item as TabProvider)
    }

    /**
     * An empty list leaves the adapter untouched.
     */
    fun addItems(_items: List<TabProvider>, defaultTab: Boolean) {
        if (_items.isEmpty()) return
        viewPagerAdapter?.addItems(_items)
    }


    /**
     * Re-registers receivers removed by an earlier detach, then loads with checkNetwork =
     * Constants.readReceiptsEnabled and pack false, the only call here that can produce a retry
     * alert.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!receiversRegistered) {
            val activity: FragmentActivity? = ChatScreenManager.activityRef?.get()
            if (activity != null) {
                activity.registerReceiver(featuredBucketDownloadReceiver, IntentFilter(Constants.stickerFeaturedBucketCompleteAction))
                activity.registerReceiver(updateTabHostReceiver, IntentFilter(Constants.stickerBucketIsReadyAction))
                activity.registerReceiver(stickerDownloadReceiver, IntentFilter(Constants.stickerDownloadBroadcastAction))
                receiversRegistered = true
            }
        }
        this.loadAsync(Constants.readReceiptsEnabled, false)
        // Each new recent sticker reloads the RECENT adapter's items from the service and redraws
        // it; the observer is removed on detach.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.ADD_NEW_RECENT_STICKER, { args ->
            val recent = viewPagerAdapter?.stickerAdapter
            if (recent != null) {
                recent.setRecentItems(BaseScreen.getStickerService().recentStickersItems)
            }
            val recentSticker = viewPagerAdapter?.stickerAdapter
            recentSticker?.notifyDataSetChanged()
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.cancelTask()
        NotificationCenter.removeObserverFromAll(this)
        // The flag is read and then cleared first, so unregistering runs at most once per
        // registration; if the activity is gone the calls are skipped but the receivers still
        // count as unregistered.
        val registered = receiversRegistered
        receiversRegistered = false
        if (registered && updateTabHostReceiver != null) {
            val activity: FragmentActivity? = if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get()
            activity?.unregisterReceiver(updateTabHostReceiver)
        }
        if (registered && featuredBucketDownloadReceiver != null) {
            val activity: FragmentActivity? = if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get()
            activity?.unregisterReceiver(featuredBucketDownloadReceiver)
        }
        if (registered && stickerDownloadReceiver != null) {
            val activity: FragmentActivity? = if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get()
            activity?.unregisterReceiver(stickerDownloadReceiver)
        }
    }

    /**
     * A nonzero argument opens DragNDropListActivity; zero opens StickersTabActivity only while
     * online, after PermissionHelper.checkPermission with 1007.
     */
    fun openActivitis(activity: Int) {
        if (activity != 0) {
            settingsItemSelected = true
            val intent = Intent(if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get(), DragNDropListActivity::class.java)
            val activityEmoji: Activity? = if (ChatScreenManager.activityRef == null) null else ChatScreenManager.activityRef!!.get()
            if (activityEmoji == null) {
                throw NullPointerException()
            }
            activityEmoji.startActivity(intent)
        } else {
            val n = Engine.getInstance().networkService
            if (n.isActive) {
                val showPermission = PermissionHelper.checkPermission(ChatScreenManager.activityRef?.get(), 1007, true, object : PermissionHelper.PermissionCallback {

                    override fun onResult(grantedList: ArrayList<Pair<String, Boolean>>, result: Boolean) {
                        if (result) {
                            openStickersTabActivity()
                        }
                    }
                })
                // A true return opens the activity at once; the callback also opens it when its
                // result is true.
                if (showPermission) {
                    this.openStickersTabActivity()
                }
            } else {
                BaseScreen.showCustomToastRes(context, R.string.not_connected)
            }
        }
    }

    /**
     * Keeps the first unRemovableItemCount items (the RECENT tab when it was added) and drops
     * every bucket tab; the list handed on is a subList view of the adapter's items.
     */
    fun removeAllBuckets() {
        if (viewPagerAdapter != null) {
            val items = viewPagerAdapter?.items
            if (viewPagerAdapter != null) viewPagerAdapter?.setItems(items!!.subList(0, unRemovableItemCount))
        }
    }

    /**
     * Removes a child view of the pager, not an entry in the adapter's items.
     */
    fun removeItem(i: Int) {
        viewPager?.removeViewAt(i)
    }

    interface Delegate {
        fun checkBottomTabScroll(dy: Float)
        fun getBottomPadding(): Int
        fun onStickerClick(name: String)
    }

    /**
     * Uses the same partial-collapse test as onScrollLimitReached and re-expands the bar with
     * animation.
     */
    internal fun setExpanded() {
        if ((appBar?.height ?: 0) - (appBar?.bottom ?: 0) != 0) {
            appBar?.setExpanded(true, true)
        }
    }

    /**
     * Returns silently when no activity is held; the dialog is not cancelable, so it closes only
     * through Later, which writes BUCKET_REDOWNLOAD_SHOWN, or Retry, which downloads the bucket's
     * zip.
     */
    fun showRetryDownloadBucketAlert(message: Int, bucket: StickerBucket) {
        if (ChatScreenManager.activityRef == null || ChatScreenManager.activityRef?.get() == null) return
        val activity: FragmentActivity? = ChatScreenManager.activityRef?.get()
        if (activity != null) {
            val builder: AlertDialog.Builder = DialogUtils.createBuilder(activity)
            builder.setTitle(R.string.titel_zangi)
            builder.setMessage(message)
            builder.setCancelable(false)
            builder.setPositiveButton(activity.getString(R.string.later_txt).toUpperCase(), LaterClickListener)
            builder.setNegativeButton(activity.getString(R.string.retry_btn).toUpperCase(), RetryClickListener(bucket, activity))
            val dialog = builder.create()
            dialog.show()
            // The width from DialogUtils.getDialogWidth() and a wrap-content height are applied to
            // the window after show().
            val currentWindow: Window = dialog.window!!
            currentWindow.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            DialogUtils.styleDialog(dialog)
        }
    }

    /**
     * Casts to TabProvider? so a null argument returns early in the typed overload; any other type
     * throws ClassCastException.
     */
    fun updateItem(`_oldItem_` : Any) {
        updateItem(_oldItem_ as TabProvider?)
    }

    fun addItem(_item: TabProvider) {
        viewPagerAdapter?.addItem(_item)
    }

    /**
     * Finds the first BUCKET tab with the same pack id and swaps it for an EMOJI tab; other tab
     * types never match. E.g. items [RECENT, BUCKET 5, BUCKET 7] with old BUCKET 7 give result 2.
     */
    fun updateItem(_oldItem: TabProvider?) {
        if (_oldItem == null){
            return
        }
        val set = viewPagerAdapter?.items
        var result = -1
        // Throws NullPointerException if the adapter is not set.
        val size = set!!.size
        loop@ for (i in 0 until size) {
            val item: TabProvider = set[i]
            if (item.tab == _oldItem.tab) {
                when (item.tab) {
                    TabType.BUCKET -> {
                        if ((item as DefaultTabProvider).stickerPack.id == (_oldItem as DefaultTabProvider).stickerPack.id) {
                            result = i
                            break@loop
                        }
                    }
                    else -> {}
                }
            }
        }
        if (result != -1) {
            val item = viewPagerAdapter?.items
            if (item != null) {
                item.set(result, DefaultTabProvider(TabType.EMOJI))
            }
            viewPagerAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Pager index used when pack is true and in the "BUCKET" view tags: 1 when
         * Constants.readReceiptsEnabled is true, else 0.
         */
        var deltaWhenStickerMarketEnabled = if (Constants.readReceiptsEnabled) 1 else 0
            private set
        /**
         * Number of leading tabs that removeAllBuckets keeps.
         */
        private var unRemovableItemCount = 1
    }
}
