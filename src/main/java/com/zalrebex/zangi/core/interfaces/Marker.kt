/*
 * Declares no members; implementing it only adds this type to a class.
 */
package com.zalrebex.zangi.core.interfaces

interface Marker {
}
