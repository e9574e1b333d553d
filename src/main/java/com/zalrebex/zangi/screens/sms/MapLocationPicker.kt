package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatScreenManager
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Picks a place to send as a location message in the open chat. Stand-in for a map picker: no map
 * SDK is on this build's classpath, so it offers the device's last known position as latitude and
 * longitude fields the user can change, and Send posts them as "lat*lng", the form location
 * messages carry in msgInfo.
 */
class MapLocationPicker : AppModeNotifierActivity() {

    private lateinit var latitudeInput: EditText
    private lateinit var longitudeInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The weak reference does not keep a finished picker alive.
        ChatScreenManager.mapLocationPicker = WeakReference(this)
        title = getString(R.string.location_title)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        latitudeInput = createCoordinateInput()
        longitudeInput = createCoordinateInput()
        root.addView(latitudeInput)
        root.addView(longitudeInput)
        val send = Button(this)
        send.setText(R.string.send)
        send.setOnClickListener { sendLocation() }
        root.addView(send)
        setContentView(root)

        val location = lastKnownLocation()
        if (location != null) {
            latitudeInput.setText(String.format(Locale.US, "%.6f", location.latitude))
            longitudeInput.setText(String.format(Locale.US, "%.6f", location.longitude))
        }
    }

    override fun onDestroy() {
        // Clear the shared reference only if it still points at this instance, so a newer picker
        // that registered itself is left in place.
        if (ChatScreenManager.mapLocationPicker?.get() === this) {
            ChatScreenManager.mapLocationPicker = null
        }
        super.onDestroy()
    }

    private fun createCoordinateInput(): EditText {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        return input
    }

    /** The newest fix any provider holds; null without the location permission or any fix. */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        var best: Location? = null
        for (provider in manager.getProviders(true)) {
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            } ?: continue
            // Keep the fix with the latest timestamp across providers, not the first one found.
            if (best == null || location.time > best.time) {
                best = location
            }
        }
        return best
    }

    /**
     * Coordinates outside -90..90 / -180..180, or not numbers, are not sent. The message goes to
     * the open conversation as a reply to the pending reply message, if any.
     */
    private fun sendLocation() {
        val latitude = latitudeInput.text.toString().trim().toDoubleOrNull()
        val longitude = longitudeInput.text.toString().trim().toDoubleOrNull()
        if (latitude == null || latitude < -90 || latitude > 90) {
            latitudeInput.error = getString(R.string.location_title)
            return
        }
        if (longitude == null || longitude < -180 || longitude > 180) {
            longitudeInput.error = getString(R.string.location_title)
            return
        }
        val conversation = ChatScreenManager.currentConversation
        // Double.toString is used here, so 52.520000 is sent as "52.52*13.405".
        val msgInfo = latitude.toString() + "*" + longitude.toString()
        Engine.getInstance().messagingService.createMessage(msgInfo, conversation?.isGroup == true, "", ChatScreenManager.currentMessage)
            ?.let { ChatScreenManager.conversationScreenRef?.get()?.addMessage(it, true) }
        // Clear the pending reply so the next message is not sent as a reply too.
        ChatScreenManager.currentMessage = null
        setResult(Activity.RESULT_OK)
        finish()
    }
}
