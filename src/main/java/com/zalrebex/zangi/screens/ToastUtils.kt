package com.zalrebex.zangi.screens

import android.content.Context

/** Shows a short toast of a string resource, replacing the one shown before. */
object ToastUtils {

    @JvmStatic
    fun showToast(context: Context?, resId: Int) = BaseCallScreenFragment.showCustomToastRes(context, resId)
}
