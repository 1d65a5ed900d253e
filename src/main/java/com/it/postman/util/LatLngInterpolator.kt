package com.it.postman.util

import com.google.android.gms.maps.model.LatLng

/** Moves linearly from one position to another: fraction 0 gives a, 1 gives b. */
class LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
        // No wrap at ±180° longitude: a path across it goes the long way round.
        val lat = (b.latitude - a.latitude) * fraction + a.latitude
        val lng = (b.longitude - a.longitude) * fraction + a.longitude
        return LatLng(lat, lng)
    }
}
