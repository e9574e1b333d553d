/*
 * Bundles search input: a key, a profile bean, a general filter number and three Boolean sort
 * flags. All of them start null.
 */
package com.zalrebex.zangi.core.model.http

class ScProfileSearchObject {
    var dateSortFilterAsc: Boolean? = null
    var generalFilter: Int? = null
    var intrestSortFilterAsc: Boolean? = null
    var locationSortFilterAsc: Boolean? = null
    var profileBean: ProfileBean? = null
    var searchKey: String? = null
}
