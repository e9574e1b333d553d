/*
 * Runs a four-page introduction screen: a ViewPager shows one PageFragment per page while a Lottie
 * animation is scrubbed in step with the swipe, and Previous, Next and close controls move through
 * the pages or leave the screen. onCreate wires everything in order: it builds the layout, plays
 * the animation's opening segment, attaches the adapter, page-change listener, indicator and click
 * listeners, and last swaps in a scaled scroller by reflection on the ViewPager it has just set
 * up. Each PageFragment reads its index from its arguments, and its learn-more button opens a
 * feature page in a browser.
 */
package com.zalrebex.zangi

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.ImageView
import android.widget.Scroller
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.zangi.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedFourthPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedThirdPageUI
import com.zalrebex.zangi.utils.ui.WhyZangiFragmentActivityUI
import com.rd.PageIndicatorView

class WhyZangiFragmentActivity : AppModeNotifierActivity(), View.OnClickListener {
    /**
     * Multiplies every page-change scroll duration in setViewPagerScroller; at 1 the ViewPager
     * keeps its own durations.
     */
    private val ANIMATION_SPEED_FACTOR = 1

    /**
     * Lottie progress keyframes: page i spans ANIMATION_TIMES[i] to ANIMATION_TIMES[i + 1], so
     * five entries cover four pages and index + 1 stays in bounds for positions 0 to 3.
     */
    private val ANIMATION_TIMES = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1f)

    // Moves the Lottie animation between the keyframes of the current and next page.
    private fun setAnimationProgress(
        index: Int,
        pageNormalizedIndex: Float
    ) {
        val start = ANIMATION_TIMES[index]
        val end = ANIMATION_TIMES[index + 1]
        // For example, halfway from page 1 to page 2 gives index 1 and 0.5, so lerp(0.4, 0.6, 0.5)
        // sets progress 0.5.
        val animationProgress = lerp(start, end, pageNormalizedIndex)
        mLottieAnimationView.setProgress(animationProgress)
    }

    // Replaces the ViewPager's private scroller so the page change duration can be scaled.
    private fun setViewPagerScroller() {
        // Reads ViewPager's private mScroller and static sInterpolator fields by name. If either
        // field is missing, the exception is swallowed and the pager keeps its stock scroller.
        // Only these two exception types are caught.
        try {
            val scroller = ViewPager::class.java.getDeclaredField("mScroller")
            scroller.isAccessible = true

            val interpolator = ViewPager::class.java.getDeclaredField("sInterpolator")
            interpolator.isAccessible = true

            val scrollerDurationFactor = ANIMATION_SPEED_FACTOR
            val customScroller =
                object : Scroller(this@WhyZangiFragmentActivity, interpolator[null] as Interpolator) {
                    override fun startScroll(
                        startX: Int,
                        startY: Int,
                        dx: Int,
                        dy: Int,
                        duration: Int
                    ) {
                        // With a factor of 1 the duration passes through unchanged, and a factor
                        // of 2 would double every page scroll.
                        super.startScroll(
                            startX, startY,
                            dx, dy,
                            duration * scrollerDurationFactor
                        )
                    }
                }
            // Writes into the mViewPager instance, so this must run after mViewPager has been
            // assigned.
            scroller[mViewPager] = customScroller
        } catch (noSuchFieldException: NoSuchFieldException) {
        } catch (illegalAccessException: IllegalAccessException) {
        }
    }

    private fun updateButtonState(position: Int) {
        // Both buttons are hidden first so each position shows only its own set: 0 shows Next, 1
        // and 2 show both, 3 shows Previous, and any other position shows neither.
        mPreviousButton.visibility = View.GONE
        mNextButton.visibility = View.GONE
        when (position) {
            0 -> mNextButton.visibility = View.VISIBLE
            1, 2 -> {
                mNextButton.visibility = View.VISIBLE
                mPreviousButton.visibility = View.VISIBLE
            }
            3 -> mPreviousButton.visibility = View.VISIBLE
        }
    }

    fun isTablet(context: Context?): Boolean {
        // Treats a device as a tablet when its screen layout size bucket is large or xlarge; a
        // null context throws at the !! here.
        val xlarge =
            context!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE
        val large =
            context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK ==
                    Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    companion object {
        /**
         * Used as the adapter count, the offscreen page limit and the indicator count, so all
         * three stay equal.
         */
        private const val PAGE_COUNT = 4
    }

    private lateinit var mViewPager: ViewPager

    private lateinit var mPagerAdapter: PagerAdapter
    private lateinit var mLottieAnimationView: LottieAnimationView
    private lateinit var mPagerIndicator: PageIndicatorView
    private lateinit var mCloseButton: ImageView
    private lateinit var mPreviousButton: TextView
    private lateinit var mNextButton: TextView

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> {
                finish()
            }
            R.id.next_button_id -> {
                val currentItemDemapped = mViewPager.currentItem
                // Moves forward one page while the current index is below the adapter count.
                if (currentItemDemapped < mPagerAdapter.count) {
                    mViewPager.currentItem = mViewPager.currentItem + 1
                }
            }
            R.id.preview_button_id -> {
                // Steps back only from index 1 or above, so page 0 stays put.
                if (mViewPager.currentItem > 0) {
                    mViewPager.currentItem = mViewPager.currentItem - 1
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isTablet = isTablet(this)
        val whyZangiFragmentActivityUI = WhyZangiFragmentActivityUI(this, isTablet)
        setContentView(whyZangiFragmentActivityUI)

        mLottieAnimationView = whyZangiFragmentActivityUI.animationView!!
        // Lottie loads this animation by name from the app's assets.
        mLottieAnimationView.setAnimation("new_getting_started.json")

        // Plays progress 0 to 0.2 over one second, ending at ANIMATION_TIMES[0], where page 0 sits
        // before any swipe.
        val animator = ValueAnimator.ofFloat(0f, 0.2f).setDuration(1000)
        animator.addUpdateListener { animation ->
            mLottieAnimationView.progress = animation.animatedValue as Float
        }
        animator.start()

        val fragmentManager = supportFragmentManager
        mPagerAdapter = PagerAdapter(fragmentManager)
        mViewPager = whyZangiFragmentActivityUI.viewPager!!
        mViewPager.adapter = mPagerAdapter
        // A limit of PAGE_COUNT keeps every page's fragment and view alive instead of rebuilding
        // them while swiping.
        mViewPager.offscreenPageLimit = PAGE_COUNT

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // position is the leftmost visible page and positionOffset runs from 0 to 1 toward
                // the next page, matching what setAnimationProgress expects.
                setAnimationProgress(position, positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // This is the only caller of updateButtonState, so the buttons change only when a
                // page becomes selected.
                updateButtonState(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        mPagerIndicator = whyZangiFragmentActivityUI.pageIndicator!!
        // The count and the first selection are set before setViewPager ties the indicator to the
        // pager.
        mPagerIndicator.count = PAGE_COUNT
        mPagerIndicator.selection = 0
        mPagerIndicator.setViewPager(mViewPager)

        mCloseButton = whyZangiFragmentActivityUI.closeImageView!!
        mPreviousButton = whyZangiFragmentActivityUI.previewBtn!!
        mNextButton = whyZangiFragmentActivityUI.nextBtn!!

        mCloseButton.setOnClickListener(this)
        mPreviousButton.setOnClickListener(this)
        mNextButton.setOnClickListener(this)

        // Called last because setViewPagerScroller writes into mViewPager, which is assigned by
        // this point.
        setViewPagerScroller()
    }

    /**
     * Serves PageFragment instances by position, for a fixed total of PAGE_COUNT pages.
     */
    inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls this only when it has no saved fragment for the position.
            return PageFragment.create(position)
        }

        override fun getCount(): Int {
            return WhyZangiFragmentActivity.PAGE_COUNT
        }
    }

    class PageFragment : Fragment() {
        /**
         * Taken from the context in onCreateView and read by the learn-more click handler to check
         * that some activity can open the link.
         */
        private var mPackageManager: PackageManager? = null

        private var viewCache: HashMap<Int, View?>? = null
        /**
         * pageIndex is set only through create and kept in the arguments, which a fragment the
         * system recreates gets back.
         */
        private var pageIndex: Int = 0

        private lateinit var learnMoreButton: TextView
        /**
         * Stores the index in the field and as the "pageIndex" argument, replacing any arguments
         * already set; onCreateView reads it back from the arguments.
         */
        private fun setPageIndex(position: Int) {
            pageIndex = position
            arguments = Bundle().apply { putInt("pageIndex", position) }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            mPackageManager = context?.packageManager
            // A missing arguments bundle or key yields 0, so such a fragment shows the first page.
            pageIndex = arguments?.getInt("pageIndex") ?: 0
            var view : View
            // Each branch builds its page UI and looks up that page's learn-more button; the !!
            // fails if a page layout has no learn_more_button.
            when (pageIndex) {
                0 -> {
                    view = GettingStartedFirstPageUI(context!!)
                    learnMoreButton = view.findViewById(R.id.learn_more_button)!!
                }
                1 -> {
                    view = GettingSartedSecondPageUi(context!!)
                    learnMoreButton = view.findViewById(R.id.learn_more_button)!!
                }
                2 -> {
                    view = GettingStartedThirdPageUI(context!!)
                    learnMoreButton = view.findViewById(R.id.learn_more_button)!!
                }
                3 -> {
                    view = GettingStartedFourthPageUI(context!!)
                    learnMoreButton = view.findViewById(R.id.learn_more_button)!!
                }
                else -> {
                    // An index outside 0 to 3 has no page, so view creation fails here.
                    throw NullPointerException()
                }
            }

            learnMoreButton.setOnClickListener {
                // Each page links to its own feature path appended to the application_link string;
                // for example, page 2 opens application_link +
                // "/features/free-voice-and-video-chat".
                val uri: Uri? = when (pageIndex) {
                    0 -> Uri.parse(getString(R.string.application_link) + "/features/security")
                    1 -> Uri.parse(getString(R.string.application_link) + "/features/bandwidth-usage")
                    2 -> Uri.parse(getString(R.string.application_link) + "/features/free-voice-and-video-chat")
                    3 -> Uri.parse(getString(R.string.application_link) + "/features/messaging")
                    else -> null
                }
                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                val list = mPackageManager?.queryIntentActivities(browserIntent, 0)
                // Starts the activity only when at least one activity resolves the intent, so a
                // device with no handler ignores the tap instead of throwing
                // ActivityNotFoundException.
                if (list != null && list.size > 0) {
                    startActivity(browserIntent)
                }
            }
            return view
        }

        fun clearViewCache() {
            if (viewCache != null) {
                viewCache!!.clear()
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Empties viewCache each time the view is torn down; a null cache is left as it is.
            clearViewCache()
        }

        companion object {
            /**
             * This is the only path that sets a page index; a PageFragment built with the plain
             * constructor has no arguments and shows page 0.
             */
            fun create(pageNumber: Int): PageFragment {
                val fragment = PageFragment()
                fragment.setPageIndex(pageNumber)
                return fragment
            }
        }
    }
}
