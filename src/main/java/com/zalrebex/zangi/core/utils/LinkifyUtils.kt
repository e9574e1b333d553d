package com.zalrebex.zangi.core.utils

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify

/** The web links in a message's text, found the way the chat bubbles underline them. */
object LinkifyUtils {

    /** The URL spans of text's web links, in text order; null for no text or no link. */
    @JvmStatic
    fun getUrlSpans(text: String?): Array<URLSpan>? {
        if (text.isNullOrEmpty()) return null
        val spannable = SpannableString(text)
        if (!Linkify.addLinks(spannable, Linkify.WEB_URLS)) return null
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        spans.sortBy { spannable.getSpanStart(it) }
        return spans
    }
}
