package com.zalrebex.zangi.core.model.sms.links.enums

/**
 * Whether a link's preview has been fetched; index is stored in table_links_uri_status.
 */
enum class MessageLinkStatus(val index: Int) {
    /**
     * The stored value is index, not ordinal; keep the numbers fixed when adding entries.
     */
    NEED_TO_GET_INFO(0),
    WEB_INFO_IS_READY(1)
}
