/*
 * Four modes a screen can take: sort, profile, objectives, another type.
 */
package com.zalrebex.zangi.socios.screens

enum class ScreenMode {
      SORT, PROFILE, OBJECTIVES, ANOTHER_TYPE
}
