/*
 * Kotlin-style ByteArray helpers; subdata copies from range.first inclusive to range.second
 * exclusive using Arrays.copyOfRange.
 */
package com.zalrebex.zangi.core.extensions

import com.zalrebex.zangi.core.file.IntPair
import java.util.Arrays

fun ByteArray.count(): Int{
    return size
}

fun ByteArray.getString(): String{
    return String(this)
}

fun ByteArray.subdata(range: IntPair): ByteArray{
    return Arrays.copyOfRange(this, range.first, range.second)
}
