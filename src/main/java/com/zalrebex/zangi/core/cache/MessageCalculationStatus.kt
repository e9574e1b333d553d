package com.zalrebex.zangi.core.cache

import android.graphics.Typeface

/**
 * Text measures shared by the chat bubbles when their sizes are calculated: the size (in dp) and
 * typeface of a message's date line.
 */
object MessageCalculationStatus {
    /**
     * These are shared mutable values, so a change affects every later bubble measurement.
     */
    var textSize: Int = 11
    var typeface: Typeface = Typeface.DEFAULT
}
