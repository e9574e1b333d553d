/*
 * Shows the user's joined services in a list and lets them join a new one from a token.
 * onCreateView first draws the list cached as JSON under the profile key "SERVISES_OBJECT".
 * onStart then asks the registration service for the live list, which replaces both the cache and
 * the adapter. When the host activity's intent carries an "id" extra, onViewCreated looks that
 * token up, asks for confirmation using the returned label, and on confirm joins by serviceId,
 * after which the list is fetched again. Every network call is skipped with a not-connected toast
 * when the network service is inactive.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SimpleTextView
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

/**
 * Acts as the adapter's ServiceSelectionListener, so row taps come back into onServiceSelected.
 */
class JoinedServicesFragment : BaseCallScreenFragment(), ServiceSelectionListener {
    private lateinit var serviceView: ServiceFragmentView
    private lateinit var recyclerView: RecyclerView
    private var adapter: ServicesAdapter? = null
    private lateinit var notJoinedText: TextView
    private lateinit var joinedDesc: SimpleTextView
    /**
     * Raw server rows from the last fetch; each map is read for the keys serviceId, description,
     * label and nickname.
     */
    var services: ArrayList<LinkedTreeMap<String, String>>? = null
    /**
     * Created empty in onCreateView and then reused: each successful fetch clears and refills this
     * same list, which is both cached as JSON and handed to a new adapter.
     */
    var serviceItems: ArrayList<SettingItem>? = null
    private lateinit var progressBar: ProgressBar
    /**
     * Checked when the home button is pressed; if set, it is cleared and the list is fetched
     * again.
     */
    private var reloadPending = false
    /**
     * Context for dialogs and toasts, set in onCreateView; it falls back to the application
     * context when the fragment has none.
     */
    var mContext: Context? = null

    /**
     * Switches from the empty or loading state to the list and builds a fresh adapter for the
     * given items, wiring row taps back to this fragment.
     */
    private fun showServices(respItems: ArrayList<SettingItem>?) {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        joinedDesc.visibility = View.VISIBLE
        notJoinedText.visibility = View.GONE
        progressBar.visibility = View.GONE
        adapter = ServicesAdapter(respItems)
        adapter?.listener = this
        recyclerView.adapter = adapter
    }

    /**
     * Looks up which service a join token refers to. A success with a body leads to the
     * confirmation dialog. Error outcomes show the join-error dialog only for the three listed
     * messages, or on failure with no message at all; any other message shows nothing.
     */
    private fun loadServiceByToken(token: String) {
        val zangiEngine = Engine.getInstance()
        if (zangiEngine.networkService.isActive) {
            Engine.getInstance().registrationService.requestGetServicesByToken(
                token,
                object : ResultCallback {
                    override fun getResult(): Any? {
                        return null
                    }

                    override fun handleResult(serviceResult: ServiceResult<*>): Any? {
                        if (serviceResult.isOk) {
                            // A success without a body carries its outcome only in the message.
                            if (serviceResult.body == null) {
                                when (serviceResult.message) {
                                    "CUSTOMER_NOT_FOUND",
                                    "VALIDATION_ERROR",
                                    "UNKNOWN" -> {
                                        DialogUtils.showMessageResDialog(
                                            mContext,
                                            R.string.join_error_dialog_title,
                                            R.string.join_error_dialog_desc,
                                            true,
                                        )
                                    }
                                }
                            } else if (serviceResult.body != null) {
                                // The body is read as a map; serviceId is what gets joined later
                                // and label fills the confirmation text.
                                val response = serviceResult.body as Map<*, *>
                                val serviceId: String? = response["serviceId"] as String?
                                val label: String? = response["label"] as String?
                                showConfirmDialog(serviceId, label)
                            }
                        } else {
                            if (serviceResult.message != null) {
                                when (serviceResult.message) {
                                    "CUSTOMER_NOT_FOUND",
                                    "VALIDATION_ERROR",
                                    "UNKNOWN",
                                    -> {
                                        DialogUtils.showMessageResDialog(
                                            mContext,
                                            R.string.join_error_dialog_title,
                                            R.string.join_error_dialog_desc,
                                            true,
                                        )
                                    }
                                }
                            } else {
                                DialogUtils.showMessageResDialog(
                                    mContext,
                                    R.string.join_error_dialog_title,
                                    R.string.join_error_dialog_desc,
                                    true,
                                )
                            }
                        }
                        return null
                    }
                },
            )
        } else {
            showCustomToastRes(mContext, R.string.not_connected)
        }
    }

    /**
     * Joins the service with the given id. A success with a body requests the joined list again so
     * the new service appears. Known failure messages map to either the unable-to-connect dialog
     * or the already-joined dialog.
     */
    private fun joinServiceById(id: String) {
        val zangiEngine = Engine.getInstance()
        if (zangiEngine.networkService.isActive) {
            Engine.getInstance().registrationService.joinService(
                id,
                object : ResultCallback {
                    override fun getResult(): Any? {
                        return null
                    }

                    override fun handleResult(serviceResult: ServiceResult<*>): Any? {
                        if (serviceResult.isOk) {
                            if (serviceResult.body == null) {
                                // Messages not listed here leave the user without any dialog.
                                when (serviceResult.message) {
                                    "BILLING_ERROR",
                                    "UNKNOWN",
                                    "INVITATION_NOT_EXIST",
                                    -> {
                                        DialogUtils.showMessageResDialog(
                                            mContext,
                                            R.string.unable_connect_service_dialog_title,
                                            R.string.unable_connect_service_dialog_desc,
                                            true,
                                        )
                                    }
                                    "ALREADY_JOINED" -> {
                                        DialogUtils.showMessageResDialog(
                                            mContext,
                                            R.string.already_connect_dialog_title,
                                            R.string.already_connect_dialog_desc,
                                            true,
                                        )
                                    }
                                }
                            } else if (serviceResult.body != null) {
                                // notifyDataSetChanged acts on the adapter that exists now; the
                                // refetch replaces it with a new adapter through showServices once
                                // its response lists services.
                                fetchJoinedServices()
                                adapter?.notifyDataSetChanged()
                            } else {
                                DialogUtils.showMessageResDialog(
                                    context,
                                    R.string.unable_connect_service_dialog_title,
                                    R.string.unable_connect_service_dialog_desc,
                                    true,
                                )
                            }
                        } else {
                            DialogUtils.showMessageResDialog(
                                context,
                                R.string.unable_connect_service_dialog_title,
                                R.string.unable_connect_service_dialog_desc,
                                true,
                            )
                        }
                        return null
                    }
                },
            )
        } else {
            showCustomToastRes(mContext, R.string.not_connected)
        }
    }

    /**
     * Requests the user's joined services and keeps the JSON cache in step with the answer. An
     * empty list clears the cache and shows the empty state; a non-empty list becomes
     * SettingItems, which are cached and shown. For example, two maps give two items whose key,
     * value, summary and subtitle come from serviceId, description, label and nickname.
     */
    private fun fetchJoinedServices() {
        if (Engine.getInstance().networkService.isActive) {
            progressBar.visibility = View.VISIBLE
            Engine.getInstance().registrationService.requestGetJoinedServiceList(
                object : ResultCallback {
                    override fun handleResult(serviceResult: ServiceResult<*>): Any? {
                        if (serviceResult.isOk) {
                            // A null body under USER_SERVICES or SERVICES_NOT_EXIST leaves
                            // services null, so neither branch below runs and the screen keeps
                            // what it already shows.
                            if (serviceResult.body != null || serviceResult.message == "USER_SERVICES" || serviceResult.message == "SERVICES_NOT_EXIST") {
                                services = serviceResult.body as ArrayList<LinkedTreeMap<String, String>>?
                                if (services != null && services!!.isEmpty()) {
                                    Gson().toJson(serviceItems)
                                    Engine.getInstance().profileService.putString("SERVISES_OBJECT", null, true)
                                    showEmptyState()
                                    return null
                                }
                                // serviceItems is null only before onCreateView has run, and then
                                // the response is dropped.
                                if (services != null && serviceItems != null) {
                                    serviceItems?.clear()
                                    for (i in services!!.indices) {
                                        val item = SettingItem()
                                        item.key = services!![i]["serviceId"]
                                        item.value = services!![i]["description"]
                                        item.summary = services!![i]["label"]
                                        item.subtitle = services!![i]["nickname"]
                                        serviceItems!!.add(item)
                                    }
                                    // This JSON is what onCreateView parses with
                                    // ServiceListTypeToken the next time the view is created.
                                    val resp = Gson().toJson(serviceItems)
                                    Engine.getInstance().profileService.putString("SERVISES_OBJECT", resp, true)
                                    showServices(serviceItems)
                                }
                            } else if (serviceResult.body == null || serviceResult.message == "UNKNOWN") {
                                showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
                            }
                        } else {
                            showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
                        }
                        return null
                    }

                    // Hides the spinner that was made visible when the request started.
                    override fun getResult(): Any? {
                        progressBar.visibility = View.GONE
                        return null
                    }
                },
            )
        } else {
            showCustomToastRes(MainApplication.getMainContext(), R.string.not_connected)
        }
    }

    private fun showEmptyState() {
        notJoinedText.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.GONE
        joinedDesc.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Builds the view and shows the cached data at once, before onStart's network fetch can
     * answer.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        mContext = context ?: MainApplication.getMainContext()
        // The child views are asserted non-null here, and the other methods then use them without
        // checks.
        serviceView = ServiceFragmentView(mContext!!)
        setHasOptionsMenu(true)

        notJoinedText = serviceView.notJoinedService!!
        recyclerView = serviceView.joinedServiceRecyclerView!!
        joinedDesc = serviceView.joinedDesc!!
        progressBar = serviceView.progressBar!!
        serviceItems = ArrayList()

        val saveJsonJoinedService = Engine.getInstance().profileService.getString(
            "SERVISES_OBJECT",
            null,
        )

        val typeReqlist = ServiceListTypeToken().type
        // A missing cache string makes Gson return null, which selects the empty state just as an
        // empty list does.
        val respItems = Gson().fromJson<ArrayList<SettingItem>>(saveJsonJoinedService, typeReqlist)
        if (respItems == null || respItems.size == 0) {
            showEmptyState()
        } else {
            showServices(respItems)
        }

        return serviceView
    }

    /**
     * Returns true for every item, so any menu selection is reported as handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == android.R.id.home) {
            if (reloadPending) {
                reloadPending = false
                fetchJoinedServices()
            }
        }
        return true
    }

    /**
     * Runs after onCreateView, so serviceItems and the views already exist when the fetch answers;
     * each start requests the list again and replaces the cached rows.
     */
    override fun onStart() {
        fetchJoinedServices()
        super.onStart()
    }

    /**
     * The join token comes from the host activity's intent extra "id", not from fragment
     * arguments; an absent or empty value skips the lookup.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            val arguments = activity!!.intent.extras
            if (arguments != null) {
                val token = arguments.getString("id")
                if (!TextUtils.isEmpty(token)) {
                    loadServiceByToken(token!!)
                }
            }
        }
    }

    /**
     * Passes the tapped row as a Serializable under SERVICES_OBJECT to the detail screen.
     */
    private fun openServiceDetail(item: SettingItem) {
        val bundle = Bundle()
        bundle.putSerializable("SERVICES_OBJECT", item)
        navigationManager.openScreen(ServiceDetailFragment::class.java, bundle)
    }

    /**
     * Asks the user to confirm joining the service named by label; only the confirm button leads
     * to joinServiceById, and only when serviceId is non-empty.
     */
    private fun showConfirmDialog(serviceId: String?, label: String?) {
        // This returns early when mContext is null or the activity is gone or finishing;
        // otherwise execution goes on to the line below.
        if (mContext == null || activity == null || activity!!.isFinishing) {
            return
        }
        // The label replaces the format placeholder in connect_service_dialog_desc; a null label
        // is formatted as the text "null".
        val dialogMessage = String.format(mContext!!.getString(R.string.connect_service_dialog_desc), label)
        DialogUtils.showTextTwoButtonDialog(
            mContext,
            R.string.connect_service_dialog_title,
            dialogMessage,
            R.string.confirm,
            R.string.cancel,
            DialogInterface.OnClickListener { dialog, id ->
                if (!TextUtils.isEmpty(serviceId)) {
                    joinServiceById(serviceId!!)
                }
            },
            DismissClickListener,
            false,
        )
    }

    /**
     * Receives row selections through the listener assigned in showServices and opens the detail
     * screen for that row.
     */
    override fun onServiceSelected(item: SettingItem) {
        item?.let {
            openServiceDetail(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
