package com.zalrebex.zangi.addcontact

import android.view.View

/**
 * Row events of the add-contact number and e-mail lists: a tap on a row's label or delete button,
 * and a request to open the keypad on a row's field.
 */
interface ContactItemListener {
    /**
     * The view is the tapped child, so one handler serves both label taps and delete taps.
     */
    fun onClick(Index: Int, view: View)
    fun openKeyPad(view: View)
}
