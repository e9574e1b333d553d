/*
 * Keeps a label in step with a LiveData string: each non-empty value is shown as it is, and a null
 * or empty value falls back to the call_out string resource.
 */
package com.zalrebex.zangi.screens.callout

import android.app.Activity
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.zalrebex.sociosnetwork.R

internal class CallOutTextObserver(private val view: TextView, private val activity: Activity) : Observer<String> {
    override fun onChanged(t: String?) {
        if (!TextUtils.isEmpty(t)) {
            view.text = t
        } else {
            view.text = (activity as AppCompatActivity).resources.getString(R.string.call_out)
        }
    }
}
