/*
 * Lists three horizontal text alignments: center, left and right.
 */
package com.zalrebex.zangi.socios.components

enum class TextAlignment {
    center,
    left,
    right
}
