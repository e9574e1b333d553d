/*
 * A dialog click listener that, on any click it receives, passes its message to the socket
 * service's retryMessage so that message's transfer is tried again.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.DialogInterface
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal class DownloadConfirmListener(private val message: ZangiMessage) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        NotificationHelper.getInstance().getSocketService().retryMessage(message)
    }
}
