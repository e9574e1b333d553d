/*
 * A TextView shows the call text and switches to a waiting-for-network string when the connection
 * drops. connectionStatusChanged either defers that switch by 5000 ms, then checks the engine's
 * presence service again, or hands off to connectionStatusChangedWOWaiting, which switches at
 * once. isNetwork and isNetworkProcessing hold this state, and the callText setter follows it.
 */
package com.zalrebex.zangi.screens.phone

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine

class CallTimer(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
	private var isNetwork = true;
	/**
	 * While a delayed check is pending, new text is still shown; the waiting string appears only
	 * once the loss is confirmed.
	 */
	var callText: CharSequence = ""
		set(value) {
			field = value;
			if (!isNetwork && !isNetworkProcessing) {
				setText(context.getString(R.string.waiting_network));
			} else {
				setText(field);
			}
		}
	private var isNetworkProcessing = false

	fun connectionStatusChanged(isConnected: Boolean, withDelay: Boolean) {
		if (withDelay) {
			if (isConnected) {
				if (!isNetwork) {
					isNetwork = true;
					setText(callText);
				}
			} else {
				if (isNetwork) {
					isNetwork = false;
					isNetworkProcessing = true
					// Show the waiting text only if the connection is still lost after the delay
					postDelayed({
						val engine = ZangiEngine.getInstance();
						if (engine.presenceService.isConnected) {
							isNetwork = true;
							setText(callText);
						} else {
							// A reconnect during the delay has already restored the call text, so
							// nothing is changed.
							if (!isNetwork) {
								isNetworkProcessing = false
								setText(context.getString(R.string.waiting_network));
							}
						}
					}, 5000);
				}
			}
		} else {
			connectionStatusChangedWOWaiting(isConnected)
		}
	}

	fun connectionStatusChangedWOWaiting(isConnected: Boolean) {
		if (isConnected) {
			if (!isNetwork) {
				isNetwork = true;
				setText(callText);
			}
		} else {
			if (isNetwork) {
				isNetwork = false;
				// A pending delayed check is cleared, so callText updates keep showing the waiting
				// string.
				isNetworkProcessing = false
				setText(context.getString(R.string.waiting_network));
			}
		}
	}
}
