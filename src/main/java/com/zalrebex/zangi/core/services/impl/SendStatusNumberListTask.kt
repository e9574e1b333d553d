package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * Sends the given number list for status updates when run.
 */
internal class SendStatusNumberListTask(private val list: String) : Function0<Unit> {

    override fun invoke() = runSendStatusNumberList()

    fun runSendStatusNumberList() {
        ZangiWrapper.sendStatusNumberList(list)
    }
}
