package com.zalrebex.zangi.core.services.impl

/** Log tag of the chat data service. */
internal object ServiceTags {
    /**
     * The simple class name is read at call time, so the tag follows the class if it is renamed.
     */
    fun tag(): String = ChatDataServiceImpl::class.java.simpleName
}
