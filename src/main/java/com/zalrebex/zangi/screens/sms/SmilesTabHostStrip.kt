/*
 * Shows a horizontally scrolling strip of icon tabs for a ViewPager and draws a highlight behind
 * the tab of the current page. setViewPager must come first: it stores the pager, installs the
 * page listener and calls notifyDataSetChanged, which rebuilds the tabs from an adapter
 * implementing IconTabProvider. That listener writes lastTabHostPos, currentPositionOffset and
 * canDraw, and onDraw reads them to slide the highlight and auto-scroll. Sticker bucket icons come
 * through an ImageLoader that reads them from the stickers directory, shown in colour for
 * downloaded non-custom buckets and in grayscale otherwise.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.bottomPanel.StickerBucketHolder
import com.zalrebex.zangi.bottomPanel.StickerView
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.sms.h0.tabs.DefaultTabProvider
import com.zalrebex.zangi.screens.sms.h0.tabs.TabType
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.utils.AppUtils
import java.io.File

class SmilesTabHostStrip(context: Context, val stickerView: StickerView) : HorizontalScrollView(context) {

    private lateinit var tabsContainer: LinearLayout

    private var pager: ViewPager? = null

    /**
     * Number of adapter pages; the extra settings tabs are not counted.
     */
    private var tabCount: Int = 0

    /**
     * Fraction from 0 to 1 of the scroll from the current page toward the next, as reported by
     * onPageScrolled.
     */
    private var currentPositionOffset = 0f

    private val densityName: String

    private val pageListener = PageChangeListener()

    /**
     * Child index in tabsContainer of the highlighted tab, which is the pager position shifted by
     * deltaWhenStickerMarketEnabled.
     */
    private var lastTabHostPos: Int =  0
    /**
     * Holds the badge made by the most recent addIconTab call, so it is reassigned for each icon
     * tab built.
     */
    private var starIcon: ImageView? = null

    private val selectedBackground: Drawable?
    private var backgroundFram = Rect()
    private val padding = AppUtils.scaleDpToPx(4)
    /**
     * Set by each onPageScrolled and cleared after one auto-scroll, so onDraw scrolls at most once
     * per scroll event.
     */
    private var canDraw = true

    private var imageLoader: ImageLoader? = null


    init {
        this.densityName = ImageFileUtils.getDensityFolderSuffix(MainApplication.getMainContext())
        // Starts on the first adapter page's tab, which sits after the leading settings tab when
        // that tab is present.
        lastTabHostPos = deltaWhenStickerMarketEnabled
        selectedBackground = IconCache.selectedBackground
        setWillNotDraw(false)

        isFillViewport = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        fitsSystemWindows = true
        imageLoader = object : ImageLoader(context, true) {
            override fun processBitmap(data: Any): Bitmap? {
                val stickerPack = data as StickerBucket
                val id = stickerPack.id
                // Downloaded, non-custom buckets use the colour icon under "/other/"; the default
                // request code uses a bundled drawable instead.
                return if (!stickerPack.isCustom && stickerPack.isDownloaded) {
                    if (id == AppConstants.DEFAULT_REQUEST_CODE) {
                        BitmapFactory.decodeResource(context.resources, R.drawable.def_sticker_indikator_image)
                    } else {
                        BitmapFactory.decodeFile(File(StoragePaths.getStickersDir() + id + densityName + "/other/icon.png").absolutePath)
                    }
                } else {
                    val imageIcon = File(StoragePaths.getStickersDir() + id + densityName + "/icon.png")
                    // A missing root icon triggers a download request, and the file is checked
                    // again afterwards; if it is still absent, null is returned.
                    if (!imageIcon.exists()) {
                        Engine.getInstance().storageService.downloadSticker(id.toString() + densityName, "icon.png", "")
                    }
                    if (imageIcon.exists()) {
                        val bitmap = BitmapFactory.decodeFile(imageIcon.absolutePath)
                        return ImageFileUtils.toGrayscale(bitmap)
                    }

                    null
                }
            }
        }

        tabsContainer = LinearLayout(context)
        tabsContainer.orientation = LinearLayout.HORIZONTAL
        tabsContainer.layoutParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
        addView(tabsContainer)
    }

    interface IconTabProvider {
        fun getTab(position: Int): DefaultTabProvider

        fun canSelectTab(position: Int): Boolean
    }


    /**
     * Builds one tab cell: a 44x40 dp RelativeLayout holding a 32 dp icon and a hidden badge
     * anchored to the icon's bottom-left corner.
     */
    private fun addIconTab(position: Int, defaultTabProvider: DefaultTabProvider) {
        val relativeLayout = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(
            AppUtils.scaleDpToPx(44),
            AppUtils.scaleDpToPx(40)
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        relativeLayout.layoutParams = layoutParams

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        val tab = AppCompatImageView(context)
        tab.isFocusable = true
        // A fixed id lets the badge's ALIGN_* rules reference the icon; each cell is its own
        // RelativeLayout, so the same id in every cell resolves inside that cell.
        tab.id = R.id.image_view_emoji_item
        tab.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val layoutParams1 = RelativeLayout.LayoutParams(
            32.dpToPx(),
            32.dpToPx()
        )
        layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tab.layoutParams = layoutParams1
        tab.setPadding(padding, padding, padding, padding)
        tab.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {

                // The adapter can veto a tab through canSelectTab; otherwise the tap switches the
                // pager page, which then moves the highlight through onPageScrolled.
                if (pager!!.adapter is IconTabProvider) {
                    val iconTabProvider = pager!!.adapter as IconTabProvider?
                    if (!iconTabProvider!!.canSelectTab(position)) {
                        return
                    }
                }
                pager?.currentItem = position
            }
        })


        relativeLayout.addView(tab)

        val downloadImage = ImageView(context)
        starIcon = downloadImage
        starIcon!!.setImageResource(R.drawable.sticker_downloaded_selection)
        starIcon!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
        starIcon!!.tag = position
        starIcon!!.visibility = View.GONE

        val downloadImageLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        downloadImageLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, tab.id)
        downloadImageLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, tab.id)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            downloadImageLayoutParams.addRule(RelativeLayout.ALIGN_START, tab.id)
        }

        downloadImage.layoutParams = downloadImageLayoutParams
        downloadImage.setPadding(
            4.dpToPx(),
            0,
            0,
            4.dpToPx()
        )

        relativeLayout.addView(downloadImage)
        tabsContainer.addView(relativeLayout)

        // Only the initial selected state is set here; later page changes move the drawn highlight
        // and do not update isSelected.
        tab.isSelected = position == lastTabHostPos
        val stickerPack = defaultTabProvider
        setTabDrawable(stickerPack, tab, position)
    }

    /**
     * Builds an action tab that opens a screen through stickerView with its own position instead
     * of switching pages.
     */
    private fun addSettingsTab(position: Int, resId: Int) {
        val relativeLayout = RelativeLayout(context)
        val layoutParams = RelativeLayout.LayoutParams(
            AppUtils.scaleDpToPx(44),
            AppUtils.scaleDpToPx(40)
        )
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        relativeLayout.layoutParams = layoutParams

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        val tab = AppCompatImageView(context)
        tab.isFocusable = true
        tab.setImageDrawable(ContextCompat.getDrawable(MainApplication.getMainContext(), resId))
        tab.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val layoutParams1 = RelativeLayout.LayoutParams(
            32.dpToPx(),
            32.dpToPx()
        )
        layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tab.setPadding(padding, padding, padding, padding)
        tab.layoutParams = layoutParams1
        tab.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                stickerView.openActivitis(position)
            }
        })

        relativeLayout.addView(tab)

        tabsContainer.addView(relativeLayout)

        tab.isSelected = position == lastTabHostPos
    }


    /**
     * Picks the icon by tab type; only BUCKET tabs load asynchronously and touch the badge, and
     * the other types use bundled drawables.
     */
    private fun setTabDrawable(defaultTabProvider: DefaultTabProvider, tab: AppCompatImageView, position: Int) {
        when (defaultTabProvider.getTab()) {
            TabType.BUCKET -> {
                val bucket = defaultTabProvider.getStickerPack()
                imageLoader?.loadImage(bucket, tab, R.drawable.white_radius_corner_background)
                // For a downloaded bucket the null holder makes setStarIconVisibility do nothing,
                // so the badge keeps its initial GONE state.
                if (bucket.isDownloaded) {
                    setStarIconVisibility(View.GONE, null, position)
                } else {
                    setStarIconVisibility(View.VISIBLE, StickerBucketHolder(bucket, false), position)
                }
            }
            TabType.RECENT -> {
                tab.setImageDrawable(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_stickerpanel_recent))
            }
            TabType.EMOJI -> {
                tab.setImageDrawable(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_stickerpanel_emoji))
            }
            TabType.MARKET -> {
                tab.setImageDrawable(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_stickerpanel_add))
            }
            TabType.SETTINGS -> {
                tab.setImageDrawable(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_stickerpanel_settings))
            }
            else -> {
            }
        }
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {

        /**
         * position is the page at the left edge of the scroll, so lastTabHostPos points at its
         * tab. With a leading tab, page 2 maps to child 3.
         */
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            lastTabHostPos = position + deltaWhenStickerMarketEnabled
            currentPositionOffset = positionOffset
            canDraw = true
            invalidate()
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageSelected(position: Int) {
            // Any page selection expands the sticker panel.
            stickerView.setExpanded()

        }
    }

    /**
     * Only the first tabCount children get the weighted 44x40 dp LinearLayout params; children at
     * index tabCount and above keep the params set when they were built.
     */
    private fun updateTabStyles() {

        for (i in 0 until tabCount) {

            val v = tabsContainer.getChildAt(i)

            if (v != null) {
                val params = LinearLayout.LayoutParams(
                    44.dpToPx(),
                    40.dpToPx(),
                    1.0f
                )
                v.layoutParams = params
            }
        }
    }

    /**
     * Child order is: optional leading add tab, one icon tab per adapter page, then the trailing
     * settings tab. With the flag on and 5 pages that gives 7 children.
     */
    fun notifyDataSetChanged() {
        tabsContainer.removeAllViews()
        // Requires setViewPager to have run first; a null pager or adapter throws here.
        tabCount = pager!!.adapter!!.count
        if (AppConstants.readReceiptsEnabled) {
            addSettingsTab(0, R.drawable.ic_stickerpanel_add)
        }
        for (i in 0 until tabCount) {
            if (pager!!.adapter is IconTabProvider) {
                addIconTab(i, (pager!!.adapter as IconTabProvider).getTab(i))
            }
        }

        if (pager!!.adapter is IconTabProvider) {
            // The trailing tab gets tabCount as its position, which is the value openActivitis
            // receives.
            addSettingsTab(tabCount, R.drawable.ic_stickerpanel_settings)
        }

        updateTabStyles()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isInEditMode || tabCount == 0) {
            return
        }

        // A missing child gives 0 for both edges, which places the highlight at the left edge.
        val tabHostStart = tabsContainer.getChildAt(lastTabHostPos)
        var selectedTabLeft = tabHostStart?.left?.toFloat() ?: 0f
        var selectedTabRight = tabHostStart?.right?.toFloat() ?: 0f

        if (currentPositionOffset > 0f && lastTabHostPos < tabCount - 1) {
            val nextTabHostStart = tabsContainer.getChildAt(lastTabHostPos + 1)
            val nextTabHostLeft = nextTabHostStart?.left?.toFloat() ?: 0f
            val nextTabHostRight = nextTabHostStart?.right?.toFloat() ?: 0f
            // Linear interpolation between the current and next tab. With a left edge of 100, a
            // next left edge of 144 and an offset of 0.25: 0.25*144 + 0.75*100 = 111.
            selectedTabLeft = currentPositionOffset * nextTabHostLeft + (1f - currentPositionOffset) * selectedTabLeft
            selectedTabRight = currentPositionOffset * nextTabHostRight + (1f - currentPositionOffset) * selectedTabRight

        }

        val center = ((selectedTabLeft.toInt() + selectedTabRight.toInt()) / 2)
        // The highlight is a 32x32 dp box centred horizontally on the interpolated tab and pinned
        // to the top.
        backgroundFram.set(center - 16.dpToPx(), 0, center + 16.dpToPx(), 32.dpToPx())

        // Scrolls only when the centre lies past the middle of the view, and then centres it: with
        // a width of 400 and a centre of 300, the strip scrolls to x = 100. A centre left of the
        // middle never scrolls back.
        if (canDraw && width - center < width / 2) {
            this.scrollTo(center - width + width / 2, bottom)
            canDraw = false
        }

        selectedBackground?.bounds = backgroundFram
        selectedBackground?.draw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Measure the tabs without a width limit
        tabsContainer.measure(1, heightMeasureSpec)
    }

    fun setStarIconVisibility(visibility: Int, holder: StickerBucketHolder?, position: Int) {

        // Acts only for a non-null bucket that is not downloaded. A null holder or a downloaded
        // bucket leaves the badge unchanged.
        if (holder?.bucket != null) {
            if (!holder.bucket!!.isDownloaded) {
                starIcon?.visibility = visibility
            }
        }

    }

    fun setViewPager(pager: ViewPager) {

        // The pager is stored before the adapter check, so it stays set even when the check
        // throws.
        this.pager = pager
        if (pager.adapter == null) {
            throw IllegalStateException("ViewPager does not have adapter instance.")
        }

        // setOnPageChangeListener replaces any single listener previously set this way on the
        // pager.
        pager.setOnPageChangeListener(pageListener)
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Evaluated once, when the class is first loaded, so changing the flag later does not
         * change the offset used by existing or new strips.
         */
        var deltaWhenStickerMarketEnabled = if (AppConstants.readReceiptsEnabled) 1 else 0
            private set
        private var unRemovableItemCount = 1
    }
}
