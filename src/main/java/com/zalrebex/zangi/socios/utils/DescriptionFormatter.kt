/*
 * Turns plain text into a SpannableString whose web addresses become clickable, blue spans.
 * findUrls finds each address with a regex, and applyClickSpan puts a span on the text's first
 * occurrence of it. A click first checks the engine's network service and then goes through
 * launchUrl. The context from the latest linkifyText call is kept in a shared field, and launchUrl
 * uses it to start the viewer activity.
 */
package com.zalrebex.zangi.socios.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.SwitchableLinkMovementMethod
import java.util.regex.Pattern

object DescriptionFormatter {
    /**
     * Overwritten on every linkifyText call, so clicks on spans built earlier open links through
     * the most recently supplied context.
     */
    lateinit var context: Context

    /**
     * Installs a link movement method that starts disabled and returns the linkified copy of the
     * view's text; it does not put that copy back into the view.
     */
    fun linkifyView(view: TextView?, context: Context): SpannableString {
        val movementMethod = SwitchableLinkMovementMethod()
        movementMethod.setEnabled(false)
        view?.movementMethod = movementMethod
        return linkifyText(view?.text.toString(), context)
    }

    fun linkifyText(text: String, context: Context): SpannableString {
        this.context = context
        val spannableString = SpannableString(text)
        val urls = findUrls(text)
        if (urls.isEmpty()) {
            return spannableString
        }
        for (url in urls) {
            applyClickSpan(spannableString, text, url ?: "", object : ClickableSpan() {
                override fun onClick(widget: View) {
                    url?.let {
                        // When the network service is not active the link is not opened and a
                        // not-connected toast is shown instead.
                        if (Engine.getInstance().networkService.isActive) {
                            launchUrl(url)
                        } else {
                            BaseCallScreenFragment.showCustomToastRes(context, R.string.not_connected)
                        }
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(context, R.color.holo_blue)
                }
            })
        }
        return spannableString
    }

    private fun applyClickSpan(spannableString: SpannableString, text: String, urlStr: String, span: ClickableSpan) {
        try {
            // indexOf finds the first occurrence, so an address that appears twice gets a span
            // only on its first copy; an index of -1 makes setSpan throw, which is logged and
            // skipped.
            spannableString.setSpan(span, text.indexOf(urlStr), text.indexOf(urlStr) + urlStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: Exception) {
            Logger.info("ZSpannableString", " $e")
        }

    }

    private fun findUrls(text: String): List<String?> {
        val urlStrings = ArrayList<String?>()
        // The match can include one non-word character before the URL. The substring starts at
        // the URL itself, so that character is left out.
        val pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*\$~@!:/{};']*)",
                Pattern.MULTILINE or Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            val matchStart = matcher.start(1)
            val matchEnd = matcher.end(0)
            val url = text.substring(matchStart, matchEnd)
            urlStrings.add(url.trim())
        }
        return urlStrings
    }

    private fun launchUrl(url: String) {
        val finalUrl: String = if (!url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
        // Needed because the stored context need not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Logger.info("ZSpannableString", " $e")
        }

    }
}
