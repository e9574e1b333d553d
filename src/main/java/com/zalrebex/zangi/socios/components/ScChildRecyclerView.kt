package com.zalrebex.zangi.socios.components

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal member list nested in the home list (ScParentRecyclerView leaves sideways drags to
 * it).
 */
class ScChildRecyclerView(context: Context) : RecyclerView(context)
