/*
 * Immutable row data whose fields match the parameters of
 * ScSettingsRecyclerViewItem.configureItem.
 */
package com.zalrebex.zangi.socios.screens

import com.zalrebex.zangi.socios.model.SociosMenuItem

class SettingsItemModel(val text: String, val textDesc: String, val iconRes: Int, val visibility: Int, val tag: SociosMenuItem)
