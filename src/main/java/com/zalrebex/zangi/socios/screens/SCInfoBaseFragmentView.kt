/*
 * Builds a profile page with a blurred avatar header and, drawn above it, a content view that
 * holds a tab strip, a shadow divider and a ViewPager, plus four nested page views for actions, a
 * media grid, an information list and objectives. The flags isMyProfile and isPending decide which
 * avatar buttons show, whether the actions tab exists and how many pages the pager keeps
 * offscreen. getContentViewFrame sets the content view's top from the lowest visible avatar button
 * and the scroll delta, clamped to a range. It passes that top to every page through
 * contentViewMinY, whose setter calls requestLayout so each page measures its height again.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.isShow
import com.zalrebex.zangi.show
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccountClickListener
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.socios.components.ZBaseContentView
import com.zalrebex.zangi.socios.fragments.FragmentCallback
import com.zalrebex.zangi.socios.fragments.InfoScreenDelegate
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen
import com.zalrebex.zangi.socios.utils.BlurUtils
import com.zalrebex.zangi.utils.ItemSpacingDecoration
import com.zalrebex.zangi.utils.UIUtils
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.lang.ref.WeakReference

/**
 * There are three cases: another user's profile that is not pending, your own profile, and a
 * pending profile. When both isMyProfile and isPending are true, createAvatar takes the
 * own-profile branch, while the tab code treats either flag the same way.
 */
class SCInfoBaseFragmentView(context: Context, var isMyProfile: Boolean, var profile: Profile?, var isPending: Boolean = false) : SCAppBaseScreen(context) {
    /**
     * The screen width from settings is used as-is for the avatar frame, the tab strip and the
     * divider widths.
     */
    val dpWidth: Int = BaseCallScreenFragment.getSettings().screenWidth
    lateinit var scAvatarView: SCAvatarView
    lateinit var tabLayout: TabLayout

    lateinit var viewPager: ViewPager
    var avatarInitialLoader: ContactAvatarLoader
    var actionsScreen: SCActionsScreen
    var profileScreen: SCProfileScreen
    var infoScreen: SCInfoScreen
    var goalScreen: SCIGoalScreen
    /**
     * Order matters here. The avatar is added before the content view is brought to front, and the
     * tab layout must exist before createViewPager wraps it in a page-change listener, because
     * reading lateinit tabLayout earlier would throw.
     */
    init {
        avatarInitialLoader = ContactAvatarLoader(MainApplication.getContext(), R.drawable.ic_default_contact_avatar)
        createAvatar()
        // bringToFront moves the content view to the end of this parent's children, so it is drawn
        // over the avatar header that was just added.
        contentView.bringToFront()
        arrowView.visibility = View.VISIBLE
        createTabLayout()
        // The divider is added after the tab strip, so it is drawn above it inside the content
        // view.
        createDivider()
        createViewPager()
        // The pages are built after the pager. actionsScreen keeps a reference to the content
        // view.
        actionsScreen = SCActionsScreen(context, contentView)
        profileScreen = SCProfileScreen(context, isMyProfile)
        infoScreen = SCInfoScreen(context)
        goalScreen = SCIGoalScreen(context, isMyProfile)
        tabLayoutAndViewPagerConfig()
    }
    /**
     * Chooses which avatar buttons to show for the current case, decodes the avatar file when
     * there is one, and sets a blurred copy of it as the header background, using the image cache
     * when possible.
     */
    private fun createAvatar() {
        // This is true only for another user's non-pending profile. In that case subtract, message
        // and read-more are visible and the invite button is set up with true.
        val showStates: Boolean = !isMyProfile && !isPending
        SCAvatarView.avatarSize = dpToPxFloat(70f)
        scAvatarView = SCAvatarView(context)
        if (showStates) {
            scAvatarView.subtractButton.visibility = View.VISIBLE
            scAvatarView.messageButton.visibility = View.VISIBLE
            scAvatarView.readMoreButton.visibility = View.VISIBLE
            val text = context?.resources?.getString(R.string.invite) ?: ""
            scAvatarView.setupInviteButton(text, true)
        } else if(isMyProfile) {
           scAvatarView.onlineStatusView.show()
            // Your own name opens your account, where it is edited.
            scAvatarView.profileNameLabel.setOnClickListener(ScreenMyAccountClickListener)
            scAvatarView.subtractButton.visibility = View.GONE
            scAvatarView.messageButton.visibility = View.GONE
            scAvatarView.readMoreButton.visibility = View.VISIBLE
            val text = context?.resources?.getString(R.string.invite) ?: ""
            scAvatarView.setupInviteButton(text, true)
        } else if(isPending) {
            scAvatarView.subtractButton.visibility = View.GONE
            scAvatarView.messageButton.visibility = View.GONE
            scAvatarView.readMoreButton.visibility = View.GONE
            val text = context?.resources?.getString(R.string.invite) ?: ""
            scAvatarView.setupInviteButton(text, false)
        }
        // The lookup key is the identity display name on your own profile, otherwise the profile
        // key, which is null when profile is null.
        val email = if (isMyProfile) PhoneUtils.getIdentityDisplayName("") else profile?.key
        var bitmap: Bitmap? = null
        val u = profile?.img
        val path = NotificationHelper.getInstance().locationService.getValue(email)
        if (u?.isNotEmpty() == true || File(path).exists()) {
            // When setFlag returns true the file at path is decoded. Otherwise, for state 1 or 5,
            // saveProfile is called with "avatar" and bitmap stays null, so no blurred background
            // is made on this pass unless the cache already has one.
            val large = ZangiEngine.getInstance().locationService.setFlag(email, true)
            if (large) {
                val opts = BitmapFactory.Options()
                opts.inTargetDensity = 160
                opts.outHeight = 85.dpToPx()
                opts.outWidth = 85.dpToPx()
                bitmap = BitmapFactory.decodeFile(path, opts)
            } else if(profile?.state == 1){
                ZangiEngine.getInstance().locationService.saveProfile(profile, email, "avatar")
            }else if(profile?.state == 5){
                ZangiEngine.getInstance().locationService.saveProfile(profile, email, "avatar")
            }
        }
        // A null or empty description or display name becomes "" before it reaches configureSetup.
        val profileDescription = if (TextUtils.isEmpty(profile?.description)) "" else profile?.description ?: ""
        val profileDisplayName = if (TextUtils.isEmpty(profile?.displayName)) "" else profile?.displayName ?: ""
        val profileEmail = email ?: ""
        scAvatarView.configureSetup(profileEmail, profileDisplayName, profileDescription)
        BaseCallScreenFragment.getSettings().navigationBarHeight
        // The avatar view spans the full screen width and is 500dp tall. The content view later
        // covers its lower part.
        scAvatarView.frame = Frame(0f, 0f, dpWidth.toFloat(), dpToPxFloat(500f))
        // These settings are applied just before the blur call below, so it runs at half scale
        // with radius 15.
        BlurUtils.setBitmapScale(0.5f)
        BlurUtils.setBlurRadius(15f)
        // The blurred bitmap is cached under "blure" plus the image id, or plus the avatar key
        // when the profile has no img.
        val blurKey = "blure" + (if (profile?.img.isNullOrEmpty()) email else profile?.img)
        // For example, img "abc" gives the key "blureabc", and no img with key "k" gives "blurek".
        // When both are null, Kotlin string concatenation gives "blurenull".
        val cache = ImageLoader.getCache().getBitmapFromCache(blurKey)
        if (cache == null) {
            // On a cache miss, only a bitmap decoded above is processed. If bitmap is null,
            // nothing is cached and no background is set, so a later instance tries again.
            var res = bitmap

            if (res != null) {
                // From API 17 on, the bitmap is blurred. Below that, resizeBitmap is called with
                // 15, and res, as decoded, is what gets cached and shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    res = BlurUtils.blur(MainApplication.getContext(), res)
                } else {
                    ZangiEngine.getInstance().socketService.resizeBitmap(res, 15)
                }
                // Caching the result lets later screens with the same key skip decoding and
                // blurring.
                ImageLoader.getCache().addBitmapToCache(blurKey, res)
                scAvatarView.background = BitmapDrawable(MainApplication.getContext().resources, res)
            }
        } else {
            scAvatarView.background = BitmapDrawable(MainApplication.getContext().resources, cache)
        }
        addView(scAvatarView)
    }

    /**
     * Draws a 2dp shadow line in the content view. Its top margin is 35dp + 56dp = 91dp, the
     * bottom edge of the tab strip, which starts at 35dp and is 56dp tall.
     */
    private fun createDivider() {
        val divider = View(context).apply {
            layoutParams = LayoutParams(dpWidth, 2.dpToPx()).apply {
                val tabHeight = 35.dpToPx() + 56.dpToPx()
                topMargin = tabHeight
            }
            setBackgroundResource(R.drawable.toolbarshadow)
        }
        contentView.addView(divider)
    }

    /**
     * Adds one tab per page, each with its own custom layout and with the page class's TAG as its
     * tag. The actions tab is added only for another user's non-pending profile.
     */
    private fun createTabLayout() {
        tabLayout = TabLayout(ContextThemeWrapper(context, R.style.CustomTabLayout)).apply {
            layoutParams = LayoutParams(dpWidth, 56.dpToPx()).apply {
                topMargin = 35.dpToPx()
            }
            setSelectedTabIndicatorColor(ContextCompat.getColor(this@SCInfoBaseFragmentView.context, R.color.sc_brown_color))
        }
        // correct shifts the insert positions. With correct = 0 the order is actions 0, media 1,
        // information 2, objectives 3. With correct = 1 it is media 0, information 1, objectives
        // 2.
        val correct = if (isMyProfile || isPending) 1 else 0
        if (!isMyProfile && !isPending) {
            tabLayout.newTab().apply {
                setCustomView(R.layout.sc_profile_action_tab)
                text = "actions"
                tag = SCActionsScreen.TAG
                tabLayout.addTab(this, 0)
            }
        }
        tabLayout.newTab().apply {
            setCustomView(R.layout.sc_profile_media_tab)
            text = "media"
            tag = SCProfileScreen.TAG
            tabLayout.addTab(this, 1 - correct)
        }
        tabLayout.newTab().apply {
            setCustomView(R.layout.sc_profile_information_tab)
            text = "information"
            tag = SCInfoScreen.TAG
            tabLayout.addTab(this, 2 - correct)
        }
        tabLayout.newTab().apply {
            setCustomView(R.layout.sc_profile_objectives_tab)
            text = "objectives"
            tag = SCIGoalScreen.TAG
            tabLayout.addTab(this, 3 - correct)
        }
        // Selecting a tab moves the pager to the same position. The pager's
        // TabLayoutOnPageChangeListener updates the tab on swipes, so the two stay in step both
        // ways.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewPager.currentItem = tab!!.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        contentView.addView(tabLayout)
    }

    private fun createViewPager() {
        viewPager = ViewPager(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.sc_light_bg_color))
        }
        // This listener reads tabLayout, which is why createTabLayout has to run first.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        // The offscreen limit matches the tab count: 4 when the actions tab exists, 3 otherwise.
        viewPager.setOffscreenPageLimit(if (!isMyProfile && !isPending) 4 else 3)
        contentView.addView(viewPager)
    }

    /**
     * Width and height come from this view's frame. The top comes from the first visible button in
     * the order invite, message, read-more, plus 20dp, moved by scrollingDeltaY and clamped
     * between minY and that bottom.
     */
    override fun getContentViewFrame(updateLayout: Boolean): Frame {
        return Frame().apply {
            getSize().setWidth(frame.width);
            getSize().setHeight(frame.height);
            getOrigin().x = dpToPxFloat(0f)
            // Bottom of the lowest visible avatar button; the content view may not go below it
            val bottomY = when {
                !scAvatarView.inviteButton.isHidden() -> scAvatarView.inviteButton.frame.bottom + 20.dpToPx()
                !scAvatarView.messageButton.isHidden() -> scAvatarView.messageButton.frame.bottom + 20.dpToPx()
                else -> scAvatarView.readMoreButton.frame.bottom + 20.dpToPx()
            }
            // For example, with bottomY 400 and minY 100: a delta of -150 gives 250, a delta of
            // -400 is clamped to 100, and a delta of +50 is clamped to 400. If minY is larger than
            // bottomY, the first check wins and y is minY.
            var y = bottomY + scrollingDeltaY
            if (y <= minY) {
                y = minY
            } else if (y >= bottomY) {
                y = bottomY
            }
            getOrigin().y = y
            // The same top goes to all four pages. Each setter calls requestLayout, so their
            // onMeasure height sums use the new value.
            infoScreen.contentViewMinY = y
            profileScreen.contentViewMinY = y
            goalScreen.contentViewMinY = y
            actionsScreen.contentViewMinY = y
            // The pager's height is the frame height minus toolBarHeight, navigationBarHeight and
            // 7dp. Its top margin is the action bar height plus 37dp.
            if (updateLayout) {
                val params = LayoutParams(getSize().getWidth().toInt(), getSize().getHeight().toInt() - toolBarHeight - navigationBarHeight - 7.dpToPx())
                val actionBar = UIUtils.getActionBarHeight(context) + 37.dpToPx()
                params.topMargin = actionBar
                viewPager.layoutParams = params
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes this view from every NotificationCenter observer list once it leaves the window.
        NotificationCenter.removeObserverFromAll(this)
    }

    override fun setFrames(updateLayout: Boolean) {
        super.setFrames(updateLayout)
        // This runs after super.setFrames, so getContentViewFrame reads this view's frame as the
        // superclass left it.
        contentView.frame = getContentViewFrame(updateLayout)
    }

    /**
     * The media page shows a 4-column grid, a centered text for no media and a 50dp progress bar.
     * All are sized in onMeasure from the height left below contentViewMinY.
     */
    class SCProfileScreen(context: Context, var isMyProfile: Boolean) : FrameLayout(context) {
        var contentViewMinY: Float =  0f
            set(value) {
                field = value
                requestLayout()
            }
        lateinit var recyclerView: RecyclerView
        lateinit var progressBar: ProgressBar
        lateinit var emptyMediaText: TextView
        val toolBarHeight: Int
        val navigationBarHeight: Int

        init {
            toolBarHeight = UIUtils.getActionBarHeight(context);
            navigationBarHeight = UIUtils.getNavigationBarHeight(context);
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            createRecyclerView()
            createEmptyMediaText()
            createProgressBar()
        }
        private fun createEmptyMediaText() {
            emptyMediaText = TextView(context).apply {
                // The text size is 16 times the stored font scale, which defaults to 1 when unset.
                // For example, a scale of 1.25 gives 20, in sp, the default unit of
                // TextView.textSize.
                val pre = NotificationHelper.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)
                textSize = 16 * pre
                typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
                gravity = Gravity.CENTER
                if (isMyProfile) {
                    text = context?.resources?.getString(R.string.no_media_my_profile)
                } else {
                    text = context?.resources?.getString(R.string.no_media)
                }
                visibility = View.GONE
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 210.dpToPx())
            }
            addView(emptyMediaText)
        }
        private fun createProgressBar() {
            progressBar = ProgressBar(context).apply {
                visibility = View.GONE
                layoutParams = LayoutParams(50.dpToPx(), 50.dpToPx())
            }
            addView(progressBar)
        }
        /**
         * The grid has 4 columns and 16dp top padding. With clipToPadding off, items scroll
         * through that padding. Layout direction is forced to LTR on API 17+, so cell order does
         * not flip in right-to-left locales.
         */
        private fun createRecyclerView() {
            recyclerView = RecyclerView(context).apply {
                setHasFixedSize(true)
                setClipToPadding(false)
                setPadding(0, 16.dpToPx(), 0, 0)
            }
            val layoutManager = GridLayoutManager(context, 4);
            val itemDecoration = ItemSpacingDecoration()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                recyclerView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecoration);
            addView(recyclerView)
        }

        /**
         * For example, with spec size 2000, contentViewMinY 600, toolBarHeight 150,
         * navigationBarHeight 100 and a navigation bar present (7dp = 20, so myStoustBarRes =
         * 130), the height is 2000 − 600 − 150 + 100 − 130 = 1220.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val myStoustBarRes = if (UIUtils.hasNavigationBar()) toolBarHeight - 7.dpToPx() else 0
            // The subtraction is done on the size taken from the MeasureSpec, and the result is
            // kept from going below zero.
            val height = (View.MeasureSpec.getSize(heightMeasureSpec) - contentViewMinY.toInt() - toolBarHeight + navigationBarHeight - myStoustBarRes).coerceAtLeast(0)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)
            layoutParams.leftMargin = 16.dpToPx()
            layoutParams.rightMargin = 16.dpToPx()
            recyclerView.layoutParams = layoutParams
            // The grid and the empty text share one params object, so both get the same height and
            // 16dp side margins.
            emptyMediaText.layoutParams = layoutParams
            val params = LayoutParams(50.dpToPx(), 50.dpToPx())
            // This centers the 50dp bar. For example, with width 1080 and 50dp = 150, startX is
            // (1080 − 150) / 2 = 465.
            val startX = (width - 50.dpToPx()) / 2
            val startY = (height - 50.dpToPx()) / 2
            params.leftMargin = startX
            params.topMargin = startY
            params.rightMargin = startX + 50.dpToPx()
            params.bottomMargin = startY + 50.dpToPx()
            progressBar.layoutParams = params
        }

        companion object {
            /**
             * Used as the media tab's tag in createTabLayout.
             */
            var TAG = "SCProfileScreen"
        }
    }
    /**
     * The information page holds one vertical list that fills the height below contentViewMinY. It
     * starts 8dp below its parent's top.
     */
    class SCInfoScreen(context: Context) : FrameLayout(context) {
        var contentViewMinY: Float =  0f
            set(value) {
                field = value
                requestLayout()
            }
        var actionBarHeight: Int = 0
        val toolBarHeight: Int
        val navigationBarHeight: Int

        lateinit var infoScreenRecycler : RecyclerView

        /**
         * Held weakly, so this view does not keep the delegate alive.
         */
        var delegate: WeakReference<InfoScreenDelegate>? = null

        init {
            actionBarHeight = UIUtils.getStatusBarHeight(context);
            toolBarHeight = UIUtils.getActionBarHeight(context);
            navigationBarHeight = UIUtils.getNavigationBarHeight(context);
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                topMargin = 8.dpToPx()
            }
            createRecyclerView()
        }
        private fun createRecyclerView() {
            infoScreenRecycler = RecyclerView(context).apply {
                setHasFixedSize(true)
            }
            val linearLayoutManager = LinearLayoutManager(context)
            infoScreenRecycler.setLayoutManager(linearLayoutManager)
            addView(infoScreenRecycler)
        }

        /**
         * Gives the list's current size, offset 16dp down. Before the first layout its width and
         * height are 0.
         */
        private fun getRecyclerViewRect(): Rect {
            return Rect().apply {
                left = 0
                top = 16.dpToPx()
                right = infoScreenRecycler.getWidth()
                bottom = top + infoScreenRecycler.getHeight()
            }
        }
        /**
         * Returns the size part of the spec, whatever its mode.
         */
        private fun resolveDefaultSize(spec: Int): Int {
            val specSize = View.MeasureSpec.getSize(spec)
            var result: Int = specSize
            when (View.MeasureSpec.getMode(spec)) {
            }
            return result
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val width = resolveDefaultSize(widthMeasureSpec);
            val height = resolveDefaultSize(heightMeasureSpec);
            val myStoustBarRes = if (UIUtils.hasNavigationBar()) toolBarHeight - 7.dpToPx() else 0
            val height2 = View.MeasureSpec.getSize(heightMeasureSpec - contentViewMinY.toInt() - toolBarHeight + navigationBarHeight - myStoustBarRes)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, height2)
            infoScreenRecycler.layoutParams = params
        }

        companion object {
            var TAG = "SCInfoScreen"
        }
    }
   /**
    * The objectives page lays out an SCObjectivesUi across its full area and, when shown, a 60dp
    * empty-state text centered over it. It sets its own measured size instead of calling
    * super.onMeasure.
    */
   class SCIGoalScreen(context: Context, var isMyProfile: Boolean) : FrameLayout(context) {
       var delegate: WeakReference<FragmentCallback>? = null
       internal lateinit var rootView: SCObjectivesUi
       var contentViewMinY: Float =  0f
           set(value) {
               field = value
               requestLayout()
           }
        var actionBarHeight: Int
        lateinit var emptyObjectText: TextView
        val dpWidth = BaseCallScreenFragment.getSettings().screenWidth.toFloat()
        val dpHeight = BaseCallScreenFragment.getSettings().navigationBarHeight.toFloat()
        val toolBarHeight: Int
        val navigationBarHeight: Int
      init {
          toolBarHeight = UIUtils.getActionBarHeight(context);
          navigationBarHeight = UIUtils.getNavigationBarHeight(context);
          actionBarHeight = UIUtils.getStatusBarHeight(context);
          // The starting params are the screen width wide and half of the settings'
          // navigationBarHeight tall, with an 8dp top margin.
          layoutParams = LayoutParams(dpWidth.toInt(), (dpHeight / 2).toInt()).apply {
              topMargin = 8.dpToPx()
          }
          createRecyclerView()
          createEmptyObjectText()
      }
        private fun createEmptyObjectText() {
            emptyObjectText = TextView(context).apply {
                val pre = NotificationHelper.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)
                textSize = 16 * pre
                typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
                gravity = Gravity.CENTER
                if (isMyProfile) {
                    text = context?.resources?.getString(R.string.sc_objects_not_data)
                } else {
                    text = context?.resources?.getString(R.string.no_objects)
                }
            }
            addView(emptyObjectText)
        }
        private fun createRecyclerView() {
            // Built with the application context rather than this view's context.
            rootView = SCObjectivesUi(MainApplication.getContext()).apply {
                visibility = View.VISIBLE
            }
            addView(rootView)
        }

       /**
        * For example, with a height of 900 and 60dp = 180, the text spans from 360 to 540. It is
        * brought to front so it draws over rootView, which always fills the whole view.
        */
       override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
           val height = bottom - top
           val width = right - left
           val textTop = (height - 60.dpToPx()) / 2
           if(emptyObjectText.isShow()) {
               emptyObjectText.layout(0, textTop, width, textTop + 60.dpToPx())
               emptyObjectText.bringToFront()
           }
           rootView.layout(0, 0, width, height)
       }

       /**
        * rootView gets the exact screen width. The empty text gets the exact spec width and 60dp.
        * setMeasuredDimension meets the measure contract without super.onMeasure.
        */
       override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
           val width = View.MeasureSpec.getSize(widthMeasureSpec)
           val myStoustBarRes = if (UIUtils.hasNavigationBar()) toolBarHeight - 7.dpToPx() else 0
           val height2 = View.MeasureSpec.getSize(heightMeasureSpec - contentViewMinY.toInt() - toolBarHeight + navigationBarHeight - myStoustBarRes)
           rootView.measure(View.MeasureSpec.makeMeasureSpec(dpWidth.toInt(), View.MeasureSpec.EXACTLY), height2)
           emptyObjectText.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60.dpToPx(), View.MeasureSpec.EXACTLY))
            setMeasuredDimension(dpWidth.toInt(), height2)
        }

        companion object {
            var TAG = "SCIGoalScreen"
        }
    }

    /**
     * The actions page holds a list and a centered 50dp progress bar that starts hidden. It also
     * keeps the content view passed in by the outer screen.
     */
    class SCActionsScreen(context: Context, val contentView: ZBaseContentView) : FrameLayout(context) {
        var contentViewMinY: Float =  0f
            set(value) {
                field = value
                requestLayout()
            }
        lateinit var actionsRecyclerView : RecyclerView
        lateinit var progressBar: ProgressBar
        val toolBarHeight: Int
        val navigationBarHeight: Int
        var statsBarHeight: Int
        val dpHeight = BaseCallScreenFragment.getSettings().navigationBarHeight.toFloat()

        init {
            toolBarHeight = UIUtils.getActionBarHeight(context);
            navigationBarHeight = UIUtils.getNavigationBarHeight(context);
            statsBarHeight = UIUtils.getStatusBarHeight(context);
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                topMargin = 8.dpToPx()
            }
            createRecyclerView()
            createProgressBar()
        }
        private fun createProgressBar() {
            progressBar = ProgressBar(context).apply {
                visibility = View.GONE
            }
            addView(progressBar)
        }
        private fun createRecyclerView() {
            actionsRecyclerView = RecyclerView(context)
            addView(actionsRecyclerView)
        }
        /**
         * The list gets height2 with 16dp side margins. For example, with width 1080 and 50dp =
         * 150, the bar's leftMargin is 540 − 75 = 465.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val myStoustBarRes = if (UIUtils.hasNavigationBar()) toolBarHeight - 7.dpToPx() else 0
            val height2 = View.MeasureSpec.getSize(heightMeasureSpec - contentViewMinY.toInt() - toolBarHeight + navigationBarHeight - myStoustBarRes)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, height2)
            params.leftMargin = 16.dpToPx()
            params.rightMargin = 16.dpToPx()
            actionsRecyclerView.layoutParams = params
            val params2 = LayoutParams(50.dpToPx(), 50.dpToPx())
            val startY = height2 / 2
            params2.topMargin = (startY - 50.dpToPx() / 2)
            params2.bottomMargin = (startY - 50.dpToPx() / 2 + 50.dpToPx())
            val startX = width / 2
            params2.leftMargin = (startX - 50.dpToPx() / 2)
            params2.rightMargin = (startX - 50.dpToPx() / 2 + 50.dpToPx())
            progressBar.layoutParams = params2
        }
        companion object {
            /**
             * Used as the actions tab's tag, the tab that only another user's non-pending profile
             * gets.
             */
            var TAG = "SCActionsScreen"
        }
    }
    private fun hidePaddingOfTabItem(tab_item: ViewGroup) {
    }
    private fun tabLayoutAndViewPagerConfig() {
    }

    fun changeTabsStyle(isDark: Boolean) {
    }
}
