/*
 * Immutable pair of Ints; without an equals override, comparison is by identity.
 */
package com.zalrebex.zangi.core.file

class IntPair(val first: Int, val second: Int) {

}
