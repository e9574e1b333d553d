/*
 * Callback through which an ImageTextView reports a tap together with its attach type.
 */
package com.zalrebex.zangi.screens

interface ImageTextViewListener {
    fun onImageTextViewTap(attachType: ImageTextView.AttachType)
}
