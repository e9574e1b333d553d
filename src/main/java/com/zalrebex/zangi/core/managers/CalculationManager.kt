/*
 * Copies a message's display flags, timestamp and status into the view state held by a
 * MessageCache entry. It mutates that entry in place and returns nothing.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.cache.MessageCache
import com.zalrebex.zangi.core.cache.MessageViewState
import com.zalrebex.zangi.core.model.sms.ZangiMessage

object CalculationManager {

    fun getCalculationObject(calculation: MessageCache, message: ZangiMessage) {
        val viewState = calculation.viewState
        viewState.isExpanded = message.isIncoming
        // setNoOp receives message.isEdited as it stands.
        viewState.setNoOp(message.isEdited)
        viewState.isHighlighted = message.isPersonal
        viewState.timestamp = message.time
        setMessageStatus(message, viewState)
    }

    fun setMessageStatus(message: ZangiMessage, statusObj: MessageViewState) {
        statusObj.status = message.status
    }
}
