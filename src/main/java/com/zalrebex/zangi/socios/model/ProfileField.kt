/*
 * Names seven profile fields as constants, starting with nickname and name.
 */
package com.zalrebex.zangi.socios.model

enum class ProfileField {
    NICKNAME,
    NAME,
    COUNTRY,
    EXPERTISE,
    COMPANIES,
    CONCIERGES,
    LANGAUGE
}
