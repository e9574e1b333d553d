/*
 * Callback that RequestTimeoutManager uses to report each expired Timestamped request.
 */
package com.zalrebex.zangi.core.utils

interface OnFinishListener {
    fun onFinish(obj: Timestamped)
}
