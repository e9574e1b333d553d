/*
 * Runs a four-page introduction in a ViewPager, with a Lottie animation that follows the swipe,
 * previous and next buttons, and a page indicator. When next is pressed on the last page it tells
 * a RegisterScreenListener. onCreateView builds the UI, wires the adapter, the page listener and
 * the click listener, then swaps the pager's scroller. Scrolling drives updateProgress for the
 * animation, selecting a page drives updateButtons, and onClick moves the pager or ends the flow.
 * Each page is a child fragment from IntroPagerAdapter that inflates one of four layouts by its
 * index.
 */
package com.zalrebex.zangi.screens.register

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.Scroller
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.lerp
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ui.GettingStartedScreenUI
import com.zalrebex.zangi.utils.ui.GettingSartedSecondPageUi
import com.zalrebex.zangi.utils.ui.GettingStartedFirstPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedFourthPageUI
import com.zalrebex.zangi.utils.ui.GettingStartedThirdPageUI
import com.rd.PageIndicatorView

class GettingStartedFragment : BaseCallScreenFragment(), View.OnClickListener {
    private lateinit var lottieAnimationView: LottieAnimationView
    private lateinit var viewPager: ViewPager
    private lateinit var pageIndicator: PageIndicatorView
    private lateinit var previousButton: TextView
    private lateinit var pagerAdapter: IntroPagerAdapter
    private lateinit var nextButton: TextView
    private var listener: RegisterScreenListener? = null

    /**
     * Animation progress at each page boundary: updateProgress reads indexes position and position
     * + 1, so four pages need five entries, and the intro animation in onCreateView stops at the
     * first one, 0.2.
     */
    private val progressValues = floatArrayOf(0.2f, 0.4f, 0.6f, 0.8f, 1.0f)
    /**
     * Multiplier on every scroll duration in setupPagerScroller; at 1 a 600 ms page scroll stays
     * 600 ms, and at 2 it would take 1200 ms.
     */
    private val scrollFactor = 1

    /**
     * Swaps ViewPager's private mScroller, by reflection, for a Scroller that reuses its static
     * interpolator and scales durations by scrollFactor. If either field is missing or can't be
     * accessed, the pager keeps its own scroller. It reads viewPager, so it must run after that
     * field is set.
     */
    private fun setupPagerScroller() {
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller").apply {
                isAccessible = true
            }
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator").apply {
                isAccessible = true
            }
            val scroller = object : Scroller(
                context,
                interpolatorField.get(null) as Interpolator
            ) {
                override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
                    super.startScroll(startX, startY, dx, dy, duration * scrollFactor)
                }
            }
            scrollerField.set(viewPager, scroller)
        } catch (e: NoSuchFieldException) {
            // keep the default scroller
        } catch (e: IllegalAccessException) {
            // keep the default scroller
        }
    }

    /**
     * Resets both buttons on each call, hides previous on page 0, and on the last page turns next
     * into a bold start label with no icon. Other pages get the next arrow and empty text. It runs
     * only from onPageSelected, so before the first swipe the buttons look as the UI built them.
     */
    private fun updateButtons(position: Int) {
        previousButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
        nextButton.text = ""
        previousButton.text = ""
        if (position == 0) {
            previousButton.visibility = View.INVISIBLE
        }
        if (position == pagerAdapter.count - 1) {
            nextButton.ellipsize = TextUtils.TruncateAt.END
            nextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            nextButton.text = getString(R.string.getting_starting_start_btn)
            nextButton.gravity = Gravity.CENTER_VERTICAL
            nextButton.setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            nextButton.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.next,
                0
            )
            nextButton.text = ""
        }
    }


    companion object GettingStartedCompanion {

    }

    /**
     * Next on the last page calls gettingStartedEnded, which does nothing while no listener is
     * set; on other pages it moves one page on. Previous moves back unless already on page 0.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.next_button_id -> {
                if (viewPager.currentItem == pagerAdapter.count - 1) {
                    listener?.gettingStartedEnded()
                } else if (viewPager.currentItem < pagerAdapter.count) {
                    viewPager.currentItem += 1
                }
            }
            R.id.preview_button_id -> {
                if (viewPager.currentItem > 0) {
                    viewPager.currentItem -= 1
                }
            }
        }
    }


    /**
     * One intro page; it picks its layout from the page index 0 to 3.
     */
    class GettingStartedPageFragment : Fragment() {
        companion object PageFragmentCompanion {
            fun create(pageNumber: Int): GettingStartedPageFragment {
                val fragment =
                    GettingStartedPageFragment()
                fragment.setPageType(pageNumber)
                return fragment
            }
        }

        /**
         * Set through create and kept in the arguments, which a page recreated by the system gets
         * back.
         */
        private var pageType: Int = 0
        private lateinit var learnMoreButton: TextView

        /**
         * The index also goes into the arguments, so a page the system recreates without create
         * gets it back in onCreateView.
         */
        private fun setPageType(pageType: Int) {
            this.pageType = pageType
            arguments = Bundle().apply { putInt("pageType", pageType) }
        }


        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // With no arguments the index falls back to 0, the first page.
            pageType = arguments?.getInt("pageType") ?: 0
            val rootView: View = when (pageType) {
                0 -> {
                    GettingStartedFirstPageUI(context ?: MainApplication.getMainContext())
                }
                1 -> {
                    GettingSartedSecondPageUi(context ?: MainApplication.getMainContext())
                }
                2 -> {
                    GettingStartedThirdPageUI(context ?: MainApplication.getMainContext())
                }
                3 -> {
                    GettingStartedFourthPageUI(context ?: MainApplication.getMainContext())
                }
                else -> {
                    // Any index outside 0 to 3 ends here with an exception.
                    throw NullPointerException()
                }
            }
            // Every page layout must contain learn_more_button, or this fails; the button is
            // hidden on all pages.
            learnMoreButton = rootView.findViewById<TextView>(R.id.learn_more_button)!!
            learnMoreButton.visibility = View.GONE
            return rootView
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

    }

    /**
     * Creates a new page fragment for each position. Its count of 4 must match pageIndicator.count
     * and be one less than the size of progressValues.
     */
    inner class IntroPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return GettingStartedPageFragment.create(position)
        }

        override fun getCount(): Int {
            return 4
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        super.onCreateView(inflater, container, savedInstanceState)
        val ui = GettingStartedScreenUI(
            context!!,
            isTabletLayout(context!!)
        )
        lottieAnimationView = ui.animationView!!
        lottieAnimationView.setAnimation("new_getting_started.json")
        // Plays the animation from 0 to 0.2 over 1000 ms, which is where updateProgress puts page
        // 0.
        val animator = ValueAnimator.ofFloat(0f, 0.2f).setDuration(1000)
        animator.addUpdateListener { lottieAnimationView.progress = it.animatedValue as Float }
        animator.start()
        val manager = childFragmentManager
        pagerAdapter = IntroPagerAdapter(manager)
        viewPager = ui.viewPager!!
        viewPager.adapter = pagerAdapter
        // A limit of 4 keeps all pages alive while the user swipes.
        viewPager.setOffscreenPageLimit(4)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                updateProgress(position, positionOffset)
            }

            override fun onPageSelected(
                position: Int
            ) {
                updateButtons(position)
            }
        })
        pageIndicator = ui.pageIndicator!!
        pageIndicator.count = 4
        pageIndicator.setSelection(0)
        pageIndicator.setViewPager(viewPager)
        previousButton = ui.previewBtn!!
        nextButton = ui.nextBtn!!
        previousButton.setOnClickListener(this)
        nextButton.setOnClickListener(this)


        // Runs after viewPager is assigned, which setupPagerScroller needs.
        setupPagerScroller()
        return ui
    }

    /**
     * A null listener is allowed; finishing the intro then has no effect.
     */
    fun setListener(listener: RegisterScreenListener?) {
        this.listener = listener
    }

    /**
     * Passes the boundary values around the current page and the swipe offset to lerp; at position
     * 1 with offset 0.5 it passes 0.4, 0.6 and 0.5.
     */
    private fun updateProgress(position: Int, positionOffset: Float) {
        lottieAnimationView.progress =
            lerp(progressValues[position], progressValues[position + 1], positionOffset)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
