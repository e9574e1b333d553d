/*
 * Two states, suspended and resumed; value is only a constructor parameter, not a readable
 * property.
 */
package com.zalrebex.zangi.core.utils

enum class ResumeState(value: Int) {
    suspended(0), resumed(1)
}
