/*
 * Receives notice when an invite request item is added, removed or changed. Implementers must
 * provide all three.
 */
package com.zalrebex.zangi.listener

import com.zalrebex.zangi.socios.components.InviteRequestItem

interface ComponentListener {
    fun onComponentAdded(component: InviteRequestItem)
    fun onComponentRemoved(component: InviteRequestItem)
    fun onComponentChanged(component: InviteRequestItem)
}
