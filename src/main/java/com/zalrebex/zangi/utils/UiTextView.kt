/*
 * Extends TextView with the three standard View constructors. The companion loads the
 * NeoTechProRegular.ttf asset into a typeface once, when the class is first initialized, using the
 * application's main context, so that context must be available by then.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.zangi.MainApplication

class UiTextView : TextView {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private fun setFont(context: Context?): Typeface {
        return Typeface.createFromAsset(context?.assets, "NeoTechProRegular.ttf")
    }

    companion object {
        private var typeFace = Typeface.createFromAsset(MainApplication.getMainContext().assets, "NeoTechProRegular.ttf")
    }
}
