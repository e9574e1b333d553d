/*
 * Shows the web top-up page in a WebView placed inside a pull-to-refresh layout. onViewCreated
 * styles the refresh spinner and the toolbar title, makes a pull reload the page and configures
 * the WebView. It then loads the top-up URL with the credentials header. The WebView client turns
 * the spinner on when each page starts and off when it finishes, and sends "status=0" URLs back to
 * the top-up page.
 */
package com.zalrebex.zangi

import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Bitmap

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

class PayPalWebViewFragment : Fragment() {
    // Basic-style "user:password" credentials, Base64-encoded, sent with every top-up page load
    private val additionalHttpHeaders: Map<String, String> by lazy {
        // Both values are read with a null default. If either one is null or empty, the map still
        // holds the "credentials" key with an empty value.
        val username = ZangiEngine.getInstance().profileService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        val password = ZangiEngine.getInstance().profileService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)

        var auth = ""
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            auth = username + ":" + password
            // NO_WRAP keeps the encoded value on one line, so no newline lands inside the header.
            // For example, "a:b" encodes to "YTpi".
            auth = Base64.encodeToString(auth.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        }

        // Being lazy, the map is built on the first load and reused for the later redirect loads
        // in this fragment instance.
        mapOf("credentials" to auth)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pay_pal_web_view_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Styling runs only while the fragment is attached to a context.
        context?.let {
            (requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.let {
                it.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.app_main_color));
            })
            (activity?.findViewById<Toolbar>(R.id.toolbar)).let {
                it?.title = context?.getString(R.string.learn_how)
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.let {
            it.setOnRefreshListener(object: OnRefreshListener {
                override fun onRefresh() {
                    // Reloading starts the page again, so onPageStarted turns the spinner back on.
                    requireView().findViewById<WebView>(ViewIds.payPalWebView)?.reload()
                }
            })
        }


        // apply returns the WebView, so the first load happens only after the client is installed
        // and can see that page's start and finish.
        requireView().findViewById<WebView>(ViewIds.payPalWebView)?.apply {
            settings.javaScriptEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // Uses the fragment's nullable view, so a callback after the view is destroyed
                    // does nothing instead of throwing.
                    this@PayPalWebViewFragment.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.let {
                        it.isRefreshing = false
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // A "status=0" URL sends the user back to the top-up page
                    if (url != null && url.contains("status=0")) {
                        // The redirect reuses the same headers, and super is skipped for the
                        // "status=0" URL.
                        requireView().findViewById<WebView>(ViewIds.payPalWebView)?.loadUrl(ZangiWrapper.getUrlByType(ApiMethod.WEB_TOPUP.ordinal), additionalHttpHeaders)
                    } else {
                        super.onPageStarted(view, url, favicon)
                    }

                    // The spinner is switched on for every start, the redirected one included.
                    this@PayPalWebViewFragment.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.let {
                        it.isRefreshing = true
                    }
                }
            }
        }?.loadUrl(ZangiWrapper.getUrlByType(ApiMethod.WEB_TOPUP.ordinal), additionalHttpHeaders)
    }

    /**
     * Only calls super; there are no listeners or WebView to release here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
