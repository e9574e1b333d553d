package com.zalrebex.zangi.items

/** One text size offered in the font scale dialog: its factor and whether it is the current one. */
class ScaleSelection(val scale: Float, var isSelected: Boolean)
