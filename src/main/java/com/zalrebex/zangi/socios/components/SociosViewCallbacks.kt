/*
 * Callbacks that a view host implements to receive title and loading changes, loaded groups, a
 * chosen group, share requests, contact invites and refresh requests. The interface has no default
 * bodies, so an implementer must handle all seven.
 */
package com.zalrebex.zangi.socios.components

interface SociosViewCallbacks {
    fun onTitleChanged(title: String)
    fun onLoadingChanged(loading: Boolean)

    fun onGroupsLoaded(groups: ArrayList<SociosGroupItem>)

    fun onGroupSelected(groups: ArrayList<SociosGroupItem>, group: SociosGroupItem)

    fun onShareRequested(title: String?, text: String?, url: String?, useNativeShare: Boolean)

    fun onContactInvited(contact: InviteContact, count: Int?)

    fun onRefresh()
}
