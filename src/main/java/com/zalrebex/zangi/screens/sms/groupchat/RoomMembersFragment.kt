/*
 * Shows room members under a searchable toolbar. onCreateView builds the RoomMembersView and the
 * toolbar. onViewCreated then obtains the RoomMembersModel and hands it the activity, the fragment
 * as listener, the context and that view, so the view must exist before the model is wired. Search
 * text goes to the model as a filter, and the model is unregistered when the view is destroyed.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.screens.SearchToolbarFragment
import java.lang.ref.WeakReference

class RoomMembersFragment : SearchToolbarFragment(), RoomMembersContract {
    private lateinit var view: RoomMembersView
    private lateinit var model: RoomMembersModel

    override fun onSearchTextChanged(text: String) {
        model.filterMembers(text)
    }

    /**
     * The enable signal only controls whether the search field is visible.
     */
    override fun setInteractionEnabled(enabled: Boolean) {
        setSearchVisibility(enabled)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any existing items before the base class adds its own.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSearchEnabled(true)
        setSwipeEnabled(true)
        // The theme is set before the view is constructed, so the view is built under it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        view = RoomMembersView(context!!)
        mainView.addView(view)
        startRecordVideo()
        setStatusBarMode(SearchToolbarFragment.StatusBarMode.STATUS_BAR_BOTTOM)
        val toolbar = toolBar
        toolbar.setTitle(context?.getString(R.string.room_members_title))
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)
        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        model.unregister()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this).get(RoomMembersModel::class.java)
        // Weak references keep the model from holding the activity and view alive.
        model.setActivity(WeakReference(activity as AppCompatActivity))
        model.setListener(this)
        model.attach(context)
        model.setView(WeakReference(this.view))
    }
}
