/*
 * Offers the contact-invite step of registration and fetches the link that the invite screen
 * needs. As delegate of FindContactScreenView it receives onFindContacts and onNoThanks.
 * onFindContacts runs the deep-link request on a worker thread, posts the result back through a
 * Handler made in onCreateView, caches it in searchQuery and sends LoginActivity to the invite
 * screen. onCreateView must run before any delegate callback, because rootView and handler are
 * lateinit and are set there.
 */
package com.zalrebex.zangi.screens.register

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.screens.BaseCallScreenFragment

class FindContactFragment : BaseCallScreenFragment(), FindContactScreenView.Delegate {
    private var presenter: RegisterScreenListener? = null
    private lateinit var rootView: FindContactScreenView
    /**
     * Created in onCreateView on the main thread, so posted results update the views on that
     * thread.
     */
    private lateinit var handler: Handler
    /**
     * Caches the deep-link body; once it is non-empty, later taps skip the request.
     */
    private var searchQuery: String? = null

    private fun enableButtons(enable: Boolean) {
        rootView.enableButtons(enable)
    }

    private fun showProgress(show: Boolean) {
        if (show) {
            rootView.progressLayout.visibility = View.VISIBLE
        } else {
            rootView.progressLayout.visibility = View.GONE
        }
    }

    /**
     * Returns whatever setPresenter stored, or null before that.
     */
    fun startRecordVideo(): RegisterScreenListener? {
        return presenter
    }

    override fun onFindContacts() {
        // A null or empty cache triggers a request; otherwise the cached link is used directly.
        if (searchQuery == null || searchQuery!!.isEmpty()) {
            showProgress(true)
            enableButtons(false)
            // The request runs off the main thread, with progress shown and buttons disabled until
            // its result is posted back.
            Thread({
                val serviceResult = HttpRequestService.getInstance().getDeepLink(false)

                handler.post({
                    showProgress(false)
                    enableButtons(true)
                    // A missing response, null body or empty body counts as failure: a toast is
                    // shown and the cache stays empty, so the next tap retries.
                    if (serviceResult != null && serviceResult.body != null && !serviceResult.body.isEmpty()) {
                        searchQuery = serviceResult.body
                        if (activity != null) {
                            val activity = activity
                            // The activity is checked again because it may have closed while the
                            // request ran.
                            if (activity == null || activity.isFinishing) {
                                return@post
                            }
                            (activity as LoginActivity).goToInviteContactsScreen(serviceResult.body)
                        }
                    } else {
                        showToastResAlt(R.string.not_connected_server_error)
                    }
                })
            }).start()
        } else {
            if (activity != null) {
                val activity = activity
                if (activity == null || activity.isFinishing) {
                    return
                }
                (activity as LoginActivity).goToInviteContactsScreen(searchQuery!!)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        handler = Handler()
        rootView = if (context != null) FindContactScreenView(context!!, this) else FindContactScreenView(MainApplication.getMainContext(), this)
        val activity = activity as AppCompatActivity
        activity?.setSupportActionBar(rootView.toolBar)
        activity?.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity?.supportActionBar?.setHomeAsUpIndicator(androidx.core.content.ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back_blue))
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow acts as the back button.
        return if (item != null && item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onNoThanks() {
        // Declining asks the presenter to close the login activity with a result.
        presenter?.showScreen(LoginActivity.LoginScreenType.FINISH_ACTIVITY_WITH_RESULT)
    }

    fun setPresenter(presenter: RegisterScreenListener) {
        this.presenter = presenter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
