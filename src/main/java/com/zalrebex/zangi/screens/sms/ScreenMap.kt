package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import java.util.Locale

/**
 * Shows a location message's place. Stand-in for a map screen: no map SDK is on this build's
 * classpath, so it shows the coordinates it was opened with ("latitude" and "longitude" extras)
 * and a tap hands them to whatever maps app the device has (a geo: link).
 */
class ScreenMap : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras give 0, 0.
        val latitude = intent.getFloatExtra("latitude", 0f)
        val longitude = intent.getFloatExtra("longitude", 0f)
        title = getString(R.string.location_title)
        val coordinates = TextView(this)
        coordinates.id = R.id.location_image_view
        coordinates.gravity = Gravity.CENTER
        coordinates.textSize = 18f
        coordinates.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        // Locale.US keeps the decimal point a dot on every device, e.g. "1.500000, -2.250000".
        coordinates.text = String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
        coordinates.setOnClickListener {
            val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude"))
            // With no app for geo: links, startActivity would throw ActivityNotFoundException, so
            // the tap then does nothing.
            if (geo.resolveActivity(packageManager) != null) startActivity(geo)
        }
        val root = LinearLayout(this)
        root.gravity = Gravity.CENTER
        root.addView(coordinates)
        setContentView(root)
    }
}
