package com.zalrebex.zangi.screens.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatScreenManager
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Picks the location to send into the open chat. Stand-in for a map screen: no map SDK is on this
 * build's classpath, so it offers the device's last known position, and Send hands it to
 * [ChatScreenManager.sendLocation].
 */
class MapLocationPicker : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ChatScreenManager.mapLocationPicker = WeakReference(this)
        title = getString(R.string.location_title)
        val location = lastKnownLocation()
        val coordinates = TextView(this)
        coordinates.gravity = Gravity.CENTER
        coordinates.textSize = 18f
        coordinates.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        coordinates.text = if (location == null) getString(R.string.no_results)
            else String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude)
        val send = Button(this)
        send.setText(R.string.send)
        send.isEnabled = location != null
        send.setOnClickListener {
            location?.let { ChatScreenManager.sendLocation(it.latitude, it.longitude) }
            finish()
        }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.addView(coordinates)
        root.addView(send)
        setContentView(root)
    }

    /** The newest fix any provider has, or null without the location permission. */
    private fun lastKnownLocation(): Location? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    override fun onDestroy() {
        if (ChatScreenManager.mapLocationPicker?.get() === this) {
            ChatScreenManager.mapLocationPicker = null
        }
        super.onDestroy()
    }
}
