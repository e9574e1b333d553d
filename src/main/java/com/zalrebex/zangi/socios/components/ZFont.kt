/*
 * Pairs a font resource id with a changeable float size.
 */
package com.zalrebex.zangi.socios.components

class ZFont(var fontId: Int, var size: Float)
