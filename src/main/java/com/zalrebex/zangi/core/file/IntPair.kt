package com.zalrebex.zangi.core.file

/**
 * Constructor order is second then first, so positional calls pass second first.
 */
class IntPair(val second: Int, val first: Int) {

}
