/*
 * Signaling payload carrying a mutable list of SignalingUserInfo entries that starts out empty.
 */
package com.zalrebex.zangi.core.Signaling

import java.util.ArrayList

private const val TAG = "SignalingUserActivityList"

class SignalingUserActivityList : SignalingBase() {
    var statusList = ArrayList<SignalingUserInfo>()
}
