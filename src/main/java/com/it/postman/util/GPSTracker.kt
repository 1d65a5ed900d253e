/*
 * canGetLocation must run before the getters: it clears the stored location, tries GPS and then
 * the network provider, and the getters read whatever it found.
 */
package com.it.postman.util

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.it.postman.R

/** The device's last known position from Android's LocationManager (GPS, else network). */
class GPSTracker(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var location: Location? = null

    @SuppressLint("MissingPermission")
    fun canGetLocation(): Boolean {
        location = null
        // A disabled provider is skipped, and the network provider is asked only when GPS gave no
        // location.
        for (provider in arrayOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (location == null && locationManager.isProviderEnabled(provider))
                    location = locationManager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        return location != null
    }

    /**
     * Without a location both getters return 0.0, which is also a valid coordinate, so check
     * canGetLocation's result first.
     */
    fun getLatitude(): Double = location?.latitude ?: 0.0

    fun getLongitude(): Double = location?.longitude ?: 0.0

    /** Offers to open the location settings when no position can be had. */
    fun showSettingsAlert() {
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen open even when context is not an
        // activity.
        AlertDialog.Builder(context)
                .setTitle(R.string.gps_settings_title)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.settings) { _, _ ->
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .show()
    }
}
