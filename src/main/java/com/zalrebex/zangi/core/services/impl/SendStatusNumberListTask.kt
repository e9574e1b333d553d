package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * The ref must hold a String when run; otherwise the cast throws.
 */
internal class SendStatusNumberListTask(private val ref: Ref.ObjectRef<*>) : Function0<Unit> {

    override fun invoke() = runSendStatusNumberList()

    fun runSendStatusNumberList() {
        ZangiWrapper.sendStatusNumberList(ref.element as String)
    }
}
