/*
 * Contract for cells set up from a media transfer state and position.
 */
package com.zalrebex.zangi.socios.utils

import com.zalrebex.zangi.socios.components.MediaTransferState

interface ConfigurableCell {
    fun configureCell(value: MediaTransferState?, position: Int)
}
