package com.zalrebex.zangi.socios.components

/**
 * Kinds of text input; constant names are lowercase, so code matching on names must keep this
 * casing.
 */
enum class InputKind {
    normal,
    phone,
    email,
    password
}
