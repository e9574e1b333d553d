/*
 * About section with a privacy flag, expertise text and a non-null company list.
 */
package com.zalrebex.zangi.core.model.http

class SCAboutObject {
    var isPrivate: Boolean = false
    var expertise: String? = ""
    var companies: ArrayList<String> = ArrayList()
}
