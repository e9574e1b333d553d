/*
 * Handler bound to the given looper; a null looper throws at construction.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Handler
import android.os.Looper

class LooperHandler(looper: Looper?) : Handler(looper!!)
