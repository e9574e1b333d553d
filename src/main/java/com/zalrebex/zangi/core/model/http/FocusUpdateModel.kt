/*
 * One contact's focus change: number, nickname, focus text, url and a time value.
 */
package com.zalrebex.zangi.core.model.http

class FocusUpdateModel {
    var number: String? = ""
    var nickname: String? = ""
    var focus: String? = ""
    var url: String? = ""
    var time: Long? = 0
}
