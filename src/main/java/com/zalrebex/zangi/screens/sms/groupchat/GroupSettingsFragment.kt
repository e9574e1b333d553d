/*
 * Shows group settings as a fragment that builds a vertical list in code and fills it from a
 * GroupSettingsViewModel. onCreateView creates the list and adds it to the toolbar fragment's main
 * view. onViewCreated then gets the view model, gives it the activity and context, and sets the
 * model's adapter on that list, so the list must already exist. The options menu adds next, edit
 * and leave entries under fixed ids, and onDestroy detaches the model again.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.SearchToolbarFragment
import java.lang.ref.WeakReference
import android.os.Bundle

class GroupSettingsFragment:SearchToolbarFragment(){
    lateinit var model:GroupSettingsViewModel
    lateinit var recyclerView:RecyclerView
    /**
     * Left and right margin of the list, converted once from 18 dp to pixels.
     */
    private val sideMargin = 18.dpToPx()
    /**
     * Menu entries set each time onCreateOptionsMenu runs and null before that.
     */
    private var nextItem: MenuItem?=null
    private var editItem:MenuItem?=null
    private var leaveItem:MenuItem?=null

    // Creates the settings list and adds it to the main view
    private fun getStatusBarHeight(){
        recyclerView=RecyclerView(context!!)
        val layoutManager=LinearLayoutManager(context)
        // The list is full width, its height follows its content, and it sits 80 dp below the top
        // of the main view with the side margin on both sides.
        val params=RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin=80.dpToPx()
        params.leftMargin=sideMargin
        params.rightMargin=sideMargin
        recyclerView.layoutParams=params
        recyclerView.layoutManager=layoutManager
        // With nested scrolling off, the list does not pass nested scroll events to a scrolling
        // parent.
        recyclerView.isNestedScrollingEnabled=false
        mainView.addView(recyclerView)
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first so that a repeated call does not add the entries twice.
        menu?.clear()
        // Next is in group 0, and edit and leave are in group 1, all with order 100; only next may
        // show in the action bar, and the other two stay in the overflow menu.
        nextItem = menu?.add(0, nextMenuId, 100, R.string.next_btn)
        editItem = menu?.add(1, editMenuId, 100, R.string.edit)
        leaveItem = menu?.add(1, leaveMenuId, 100, R.string.leave_group_text)
        nextItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        leaveItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        nextItem?.setIcon(R.drawable.ic_editor)
        editItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
        leaveItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSwipeEnabled(true)
        // Sets the GroupSetting theme on the host context, which affects views created from it
        // afterwards.
        context!!.setTheme(R.style.GroupSetting)
        // Must run here so recyclerView is initialised before onViewCreated assigns its adapter.
        getStatusBarHeight()
        startRecordVideo()
        setStatusBarMode(StatusBarMode.STATUS_BAR_BOTTOM)
        toolBar.title=context?.getString(R.string.group_settings_title)
        toolBar.setTitleTextAppearance(context,R.style.ToolbarTitleAppearanceGroupSettings)
        return mainView
    }


    override fun onDestroy() {
        super.onDestroy()
        // Undoes the attach made in onViewCreated.
        model.detachModel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model=ViewModelProviders.of(this).get(GroupSettingsViewModel::class.java)
        // A WeakReference is used so the view model does not keep the activity alive.
        model.activity = WeakReference(activity as AppCompatActivity)
        model.attach(context)
        recyclerView.adapter=model.adapter
    }

    /**
     * Ids of the menu entries added in onCreateOptionsMenu.
     */
    companion object{
        private val nextMenuId = 91
        private val editMenuId = 92
        private val leaveMenuId = 93
    }
}
