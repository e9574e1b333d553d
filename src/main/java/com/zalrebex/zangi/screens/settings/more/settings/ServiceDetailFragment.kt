/*
 * Shows a service's description and lets the user leave the service after confirming. onCreateView
 * reads a SettingItem from the host activity's intent extras under "SERVICES_OBJECT", showing its
 * value as the description and its summary as the action-bar title. Leaving runs in order: a
 * confirmation dialog, a network check, the registrationService.liveService request, and, on a
 * successful reply with no message, a dialog whose OK presses Back. The item's key and summary
 * serve as id and name throughout.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.DialogUtils

class ServiceDetailFragment : BaseCallScreenFragment() {
    private var serviceItemView: ServiceItemView? = null
    private var serviceObject: SettingItem? = null
    /**
     * Falls back to the application context when the fragment has none; both dialog helpers return
     * early if it is null.
     */
    private var mContext: Context? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContext = this.context ?: MainApplication.getMainContext()
        serviceItemView = ServiceItemView(mContext!!)
        setHasOptionsMenu(true)
        val serviceDetailDesc: TextView? = serviceItemView?.serviceDesctiption
        val leaveServiceBtn: TextView? = serviceItemView?.leaveService
        if (activity != null) {
            val extras = activity?.intent?.extras
            if (extras != null) {
                // The extra under this key must be a SettingItem; its value and summary feed the
                // description text and the action-bar title.
                serviceObject = extras.getSerializable("SERVICES_OBJECT") as SettingItem
                if (serviceObject != null) {
                    serviceDetailDesc?.text = serviceObject?.value
                    val activity = activity as AppCompatActivity
                    val actionBar: ActionBar? = activity.supportActionBar
                    actionBar?.title = serviceObject?.summary
                }
            }
        }
        // The button does nothing unless the item has both a key and a summary.
        leaveServiceBtn?.setOnClickListener(View.OnClickListener {
            val id = serviceObject?.key
            val name = serviceObject?.summary
            if (id == null || name == null) {
                return@OnClickListener
            }
            showLeaveDialog(id, name)
        })
        return serviceItemView
    }

    private fun showLeaveDialog(id: String, name: String) {
        val ctx = mContext ?: return
        val context = this.context
        // Confirm continues to checkServiceLive with the same id and name; Cancel only dismisses.
        // The name is formatted into the description text.
        DialogUtils.showTextTwoButtonDialog(context, R.string.leave_service_dialog_tiltle, String.format(ctx.getString(R.string.leave_service_dialog_desc), name), R.string.confirm, R.string.cancel, DialogInterface.OnClickListener { dialog, which -> checkServiceLive(id, name) }, ServiceDetailFragment.DismissDialogListener, false)
    }

    private fun checkServiceLive(id: String, name: String) {
        // Holds true when the network is active; when it is false, a not-connected toast is shown
        // and no request is sent.
        val isInternetNotActiveMsg = Engine.getInstance().networkService.isActive
        if (!isInternetNotActiveMsg) {
            showCustomToastRes(context, R.string.not_connected)
            return
        }
        Engine.getInstance().registrationService.liveService(id, name, object : ResultCallback {
            override fun getResult(): Any? {
                return null
            }

            // Outcomes: a failed reply or a null body gives the not-connected toast. An ok reply
            // whose message is one of the three codes gives the same toast; any other message does
            // nothing. An ok reply with no message opens the disconnect dialog. Example: isOk
            // true, body present, message "UNKNOWN" leads to the toast.
            override fun handleResult(result: ServiceResult<*>?): Any? {
                val serviceResult = result as ServiceResult<Any>
                if (serviceResult.isOk && serviceResult.body != null) {
                    if (serviceResult.message != null) {
                        when (serviceResult.message) {
                            "BILLING_ERROR", "UNKNOWN", "USER_NOT_JOINED" -> showCustomToastRes(mContext, R.string.not_connected)
                        }
                    } else {
                        showDisconnectDialog(name)
                    }
                } else {
                    showCustomToastRes(context, R.string.not_connected)
                }
                return null
            }
        })
    }

    private fun showDisconnectDialog(name: String) {
        val context = mContext ?: return
        // The service name is inserted into the localized description.
        val processSubtitle = String.format(context.getString(R.string.diconnect_service_dialog_descc), name)
        // Passes 0 as the title; the OK handler presses Back to close this screen.
        DialogUtils.showPositiveTextDialog(context, 0, processSubtitle, R.string.ok, DialogInterface.OnClickListener { p0, p1 ->
            this@ServiceDetailFragment.activity!!.onBackPressed()
        }, false)
    }

    /**
     * A single shared listener that only dismisses; it holds no state.
     */
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
