/*
 * Compares two MediaTransferState values only by bytesTransferred, so a sort using it puts larger
 * transfers first.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.socios.components.MediaTransferState

// Orders items in descending order
internal object DateComparator : Comparator<MediaTransferState> {
    override fun compare(a: MediaTransferState, b: MediaTransferState): Int {
        // For example, a=500 and b=200 returns -1, which places a before b. Equal counts return 0.
        return if (b.bytesTransferred < a.bytesTransferred) {
            -1
        } else {
            if (b.bytesTransferred == a.bytesTransferred) 0 else 1
        }
    }
}
