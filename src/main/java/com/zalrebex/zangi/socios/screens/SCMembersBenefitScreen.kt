/*
 * Shows the member benefits step of the registration flow as a fixed list of benefit entries in a
 * vertical RecyclerView placed in the inherited inner view. The title and description texts are
 * replaced, the continue and skip buttons are hidden and the arrow is shown. The overridden frame
 * getters reposition the inherited views, and the content view follows scrollingDeltaY within a
 * clamped range. setMeasure and setFrames size and place the list from getRecyclerViewFrame, which
 * depends on where the content view currently sits.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.adapter2.MemberBenefitsAdapter
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.BenefitItem
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import java.util.Locale

class SCMembersBenefitScreen(context: Context) : SCBaseRegistrationView(context) {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: MemberBenefitsAdapter

    /**
     * Built once on first access, which happens in createRecyclerView. The first two entries set
     * no icon and carry only text.
     */
    private val list by lazy {
            arrayOf(
                    BenefitItem().apply {
                        text = context.getString(R.string.sc_as_an_exclusive_members_text)
                    },
                    BenefitItem().apply {
                        text = context.getString(R.string.sc_as_a_socio_you_text)
                    },
                    BenefitItem().apply {
                        icon = R.drawable.ic_sc_plane_1_big_gold
                        text = context.getString(R.string.sc_unique_experiences_text)
                    },
                    BenefitItem().apply {
                        icon = R.drawable.ic_sc_diamond_small_gold
                        text = context.getString(R.string.sc_exclusive_appare_text)
                    },
                    BenefitItem().apply {
                        icon = R.drawable.ic_sc_ic_credit_card_1_gold
                        text = context.getString(R.string.sc_member_only_text)
                    },
                    BenefitItem().apply {
                        icon = R.drawable.ic_sc_earth_1_big_gold
                        text = context.getString(R.string.sc_so_much_text)
                    }
            ).filterNotNull()
    }

    /**
     * Runs after the superclass constructor, so recyclerView and adapter exist only from this
     * point on.
     */
    init {
        createRecyclerView()
        arrowView.visibility = View.VISIBLE
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        adapter = MemberBenefitsAdapter(context, list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // The list is a child of innerView, so its frame from getRecyclerViewFrame is relative to
        // that view.
        innerView.addView(recyclerView)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = context.getString(R.string.sc_member_benefits_text)
    }


    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.visibility = View.GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = View.GONE
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text = context.getString(R.string.sc_coming_soon_text)
        titleDescriptionLabel.zFont = ZFont(R.font.sc_muli_extra_light_italic, titleDescriptionLabel.zFont.size)
    }

    override fun getContentViewFrame(animate: Boolean): Frame {
        return Frame().apply {
            size.height = frame.height
            size.width = frame.width
            // Taller screens get a larger resting offset: 300dp at a screenRealHeight of 540 or
            // more, otherwise 230dp.
            val maxY = if (screenRealHeight >= 540) {
                dpToPxFloat(300f)
            } else {
                dpToPxFloat(230f)
            }
            // Scrolled position, kept between minY and the default offset
            var y = maxY + scrollingDeltaY
            // With maxY at 300dp, a delta of -50dp gives 250dp, which is kept if minY is lower.
            // Any positive delta is capped at maxY, so the content never sits below its resting
            // offset.
            if (y <= minY) {
                y = minY
            } else if (y >= maxY) {
                y = maxY
            }
            origin.y = y
        }
    }

    override fun getTitleLabelFrame(): Frame {
        var frame = super.getTitleLabelFrame()
        // Locale equality compares country too, so this matches a bare English default but not one
        // with a country such as en_US.
        if (Locale.ENGLISH == Locale.getDefault()) {
            frame.origin.y -= dpToPx(22)
        }
        return frame
    }

    override fun getTitleDescriptionLabelFrame(): Frame {
        var frame = super.getTitleDescriptionLabelFrame()
        if (Locale.ENGLISH == Locale.getDefault()) {
            frame.origin.y -= dpToPx(9)
        }
        return frame
    }

    private fun getRecyclerViewFrame(): Frame {
        return Frame.BoundsFactory.create().apply {
            origin.x = dpToPxFloat(2f)
            origin.y = dpToPxFloat(40f)
            // Fills the space under the content view's top, less 94dp. For example, a view height
            // of 1800px with contentView.y at 900px and 94dp as 282px gives 618px.
            size.height = this@SCMembersBenefitScreen.height - contentView.y - dpToPx(94)
            // Keeps an equal 2dp inset on the left and the right.
            size.width = frame.width - (2 * origin.x)
        }
    }


    override fun setFrames(animate: Boolean) {
        super.setFrames(animate)
        val recyclerViewFrame = getRecyclerViewFrame()
        recyclerView.layout(recyclerViewFrame.left, recyclerViewFrame.top, recyclerViewFrame.right.toInt(), recyclerViewFrame.bottom.toInt())
    }

    override fun setMeasure() {
        super.setMeasure()
        // Computes the frame twice, once for each dimension.
        recyclerView.measure(getRecyclerViewFrame().width.toInt(), getRecyclerViewFrame().height.toInt())
    }
}
