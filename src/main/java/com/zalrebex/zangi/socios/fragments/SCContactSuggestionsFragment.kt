/*
 * Lets the user toggle two home-page suggestion settings and sends them to the Socios service.
 * Both flags are loaded from the profile service when the fragment is constructed, with a default
 * of 1. Each toggle from the adapter arrives through onSettingChanged. That method updates one
 * flag by row, saves both flags and calls requestSetupHomePage with both. The request's callback
 * shows a progress dialog in getResult and dismisses it in handleResult.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.components.ContactSuggestion
import com.zalrebex.zangi.socios.screens.SCContactSuggestionsScreen
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.lang.ref.WeakReference

public class SCContactSuggestionsFragment : SCBaseFragment(), ContactSuggestionsDelegate {

    private var screen: SCContactSuggestionsScreen? = null
    /**
     * Both flags hold 1 for on and 0 for off, matching the selected state of their suggestion row.
     */
    private var newMember: Int = 0
    private var basedOnPreference: Int = 0

    companion object {
        var TAG: String = "SCContactSuggestionsFragment"
            private set
    }

    init {
        basedOnPreference = NotificationHelper.getInstance().getProfileService().getInt("SC_SETUP_HOME_PAGE_BASED_ON_PREFERENCE", 1)
        newMember = NotificationHelper.getInstance().getProfileService().getInt("SC_SETUP_HOME_PAGE_NEW_MEMBER", 1)
        activity?.window?.setSoftInputMode(16)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (screen == null) {
            super.onCreateView(inflater, container, savedInstanceState)

            screen = SCContactSuggestionsScreen(if (context == null) MainApplication.getMainContext() else context!!)
            val height = BaseCallScreenFragment.getConfigurationService().getNavigationBarHeight()
            val width = BaseCallScreenFragment.getConfigurationService().getScreenWidth()
            screen!!.frame = Frame(0f, 0f, width, height)
            val view = getMainView()
            view.addView(screen)
        }
        // Reassigned outside the null guard, so the adapter's weak delegate is set on every
        // onCreateView, even when the screen is reused.
        screen!!.adapter.fragmentReference = WeakReference<ContactSuggestionsDelegate>(this)
        setHomeAsUp(true)
        startRecordVideo()
        return getMainView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == android.R.id.home) {
            activity?.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Row 0 maps to newMember and row 1 to basedOnPreference. For example, row 0 with selected
     * false sets newMember to 0 and leaves basedOnPreference alone. Any other row changes neither
     * flag, yet both are still saved and sent.
     */
    override fun onSettingChanged(contactSuggestion: ContactSuggestion, row: Int) {
        when (row) {
            0 -> newMember = if (contactSuggestion.selected) 1 else 0
            1 -> basedOnPreference = if (contactSuggestion.selected) 1 else 0
        }
        NotificationHelper.getInstance().getProfileService().setInt("SC_SETUP_HOME_PAGE_NEW_MEMBER", newMember, true)
        NotificationHelper.getInstance().getProfileService().setInt("SC_SETUP_HOME_PAGE_BASED_ON_PREFERENCE", basedOnPreference, true)
        requestSetupHomePage(newMember, basedOnPreference)
    }

    /**
     * type1 carries the new-member flag and type2 the based-on-preference flag, in the order
     * onSettingChanged passes them.
     */
    fun requestSetupHomePage(type1: Int, type2: Int) {
        BaseCallScreenFragment.getSociosService().requestSCSetupHomePage(type1, type2, object : ResultCallback {
            override fun getResult(): Any? {
                var progressText: String
                // Reading resources throws IllegalStateException when the fragment is not
                // attached. In that case, or when the string is missing, the dialog text falls
                // back to empty.
                try {
                    progressText = resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error("TAG", e.message)
                    progressText = ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error("TAG", e.message)
                    progressText = ""
                }

                // No dialog is shown when there is no activity or it is finishing.
                if (activity == null || activity!!.isFinishing) {
                    return null
                }
                ProgressDialogHelper.showProgress(activity!!, "", progressText, true)

                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                // Dismissed before the result is inspected, so the dialog closes on every outcome.
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null) {
                    if (!result.isOk()) {
                        result.getMessage()
                    }
                } else {
                    // A null result is treated as a failure to reach the server and shows the
                    // not-connected alert.
                    showAlertDialog(R.string.not_connected_server_error)
                }

                return null
            }
        })
    }
}
