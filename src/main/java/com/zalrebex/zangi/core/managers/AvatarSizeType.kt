/*
 * Lists the three avatar size classes that AvatarManager maps to names, pixel sizes and letter
 * sizes.
 */
package com.zalrebex.zangi.core.managers

enum class AvatarSizeType {
    SMALL,
    MIDDLE,
    BIG
}
