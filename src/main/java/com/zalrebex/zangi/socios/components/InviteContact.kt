/*
 * Holds an invitee's name, avatar resource id and a count, none of which can change.
 */
package com.zalrebex.zangi.socios.components

class InviteContact(val name: String, val avatarResId: Int, val count: Int)
