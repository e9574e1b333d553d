/*
 * Lets the user pick a maximum auto-download size for one connection type and saves it when Back
 * is pressed. onCreate reads the "connectionType" argument and loads the stored limit from the
 * profile service, defaulting to 4. The view is built with that value and reports each new pick
 * through onFileSizeSelected. The Back key handler then writes the value under the matching key
 * before leaving. Only types 0 and 1 are read and written; any other value leaves maxDownloadSize
 * at 0 and nothing is saved.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.BaseCallScreenFragment

class AutoLoadSettingsFragment : BaseCallScreenFragment(), AutoLoadFragmentView.FileSizeListener {
    /**
     * Stays null when no arguments were passed; a bundle without the "connectionType" key yields 0
     * from getInt, which selects the cellular branch.
     */
    private var connectionType: Int? = null
    /**
     * Kept in memory while the user picks; it reaches the profile service only when
     * startRecordVideo runs on Back.
     */
    private var maxDownloadSize: Int = 0
    private lateinit var rootView: AutoLoadFragmentView

    override fun onCreate(savedInstanceState: Bundle?) {
        if (arguments != null) {
            connectionType = arguments?.getInt("connectionType")
        }
        // The limit is read here, before onCreateView, because the view takes it as its starting
        // selection.
        when (connectionType) {
            0 -> {
                maxDownloadSize = ZangiEngine.getInstance().profileService.getInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", 4)
            }
            1 -> {
                maxDownloadSize = ZangiEngine.getInstance().profileService.getInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", 4)
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = AutoLoadFragmentView(requireContext(), maxDownloadSize, this)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Focus in touch mode plus requestFocus let the root view receive key events, so the Back
        // handler below is reached.
        view.setFocusableInTouchMode(true)
        view.requestFocus()
        view.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Only the key-down event is handled; the matching key-up falls through to false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Saves the selection before leaving; the listener returns true, so Back is
                    // marked as consumed.
                    startRecordVideo()
                    val activity = activity
                    activity?.onBackPressed()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    // Stores the selected size limit for the current connection type.
    fun startRecordVideo() {
        when (connectionType) {
            0 -> {
                ZangiEngine.getInstance().profileService.putInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", maxDownloadSize, true)
            }
            1 ->
                ZangiEngine.getInstance().profileService.putInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", maxDownloadSize, true)
        }
    }

    /**
     * Called by the view on each pick; the value stays unsaved until Back.
     */
    override fun onFileSizeSelected(size: Int) {
        maxDownloadSize = size
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
