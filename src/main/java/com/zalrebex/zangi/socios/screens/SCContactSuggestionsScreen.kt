/*
 * Lets the user turn two home-page suggestion options on or off in a RecyclerView list. Both flags
 * are read from profileService under two keys, with 1 as the fallback argument. Each becomes a
 * ContactSuggestion row that is selected when its value is 1, and the adapter gets that list. All
 * header views except the title are hidden, and arrowView is shown.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter2.ContactSuggestionsAdapter
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.ContactSuggestion
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCContactSuggestionsScreen(context: Context) : SCBaseRegistrationView(context) {
    var basedOnPreference: Int =
        ZangiEngine.getInstance().profileService.getInt("SC_SETUP_HOME_PAGE_BASED_ON_PREFERENCE", 1)
    var newMembers: Int =
        ZangiEngine.getInstance().profileService.getInt("SC_SETUP_HOME_PAGE_NEW_MEMBER", 1)
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ContactSuggestionsAdapter
    /**
     * Declared after newMembers and basedOnPreference because property initializers run in
     * declaration order and these rows read both values.
     */
    private var list = listOfNotNull(
        ContactSuggestion().apply {
            selected = newMembers == 1
            label = context.getString(R.string.sc_display_new_members_text)
            enabled = true
        },
        ContactSuggestion().apply {
            selected = basedOnPreference == 1
            label = context.getString(R.string.sc_display_members_based_on_preferences_text)
            enabled = true
        }
    )


    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = context.getString(R.string.sc_contact_uggestions_text)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.visibility = GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = GONE
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.visibility = GONE
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        adapter = ContactSuggestionsAdapter(context, list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        innerView.addView(recyclerView)
    }

    private fun getRecyclerViewFrame(): Frame {
        val frame = Frame.BoundsFactory.create()
        frame.origin.x = 36F.dpToPxFloat()
        frame.origin.y = 46F.dpToPxFloat()
        frame.size.width = this.frame.width - 2 * frame.origin.x
        // Fills the view below contentView minus 145dp. For example, a height of 2000, a
        // contentView y of 100 and 145dp = 290 px at density 2 give 1610 px.
        frame.size.height = height - contentView.y - dpToPx(145)
        return frame
    }

    override fun setFrames(showKeepView: Boolean) {
        super.setFrames(showKeepView)
        val recyclerViewFrame = getRecyclerViewFrame()
        // Right and bottom use the Int accessors because View.layout takes whole pixels.
        recyclerView.layout(recyclerViewFrame.left, recyclerViewFrame.top, recyclerViewFrame.rightInt, recyclerViewFrame.bottomInt)
    }

    override fun setMeasure() {
        super.setMeasure()
        // Each call builds a new frame, and both sizes are truncated to Int.
        recyclerView.measure(getRecyclerViewFrame().width.toInt(), getRecyclerViewFrame().height.toInt())
    }

    init {
        arrowView.visibility = VISIBLE
        createRecyclerView()
    }
}
