/*
 * Moves a map marker from where it is now to a target position over two seconds, easing in and
 * out. A Runnable reposts itself on a Handler about every 16 ms. On each run it works out the
 * eased fraction of time elapsed and asks the given LatLngInterpolator for the marker's position
 * at that fraction.
 */
import android.os.Handler
import android.os.SystemClock
import android.view.animation.AccelerateDecelerateInterpolator

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.it.postman.util.LatLngInterpolator

object MarkerAnimation {
    fun animateMarkerToGB (marker: Marker, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        val startPosition = marker.position
        // Handler() binds to the calling thread's Looper, so every frame runs on that thread.
        val handler: Handler = Handler()
        val start: Long = SystemClock.uptimeMillis()
        val durationInMs = 2000f
        val interpolator = AccelerateDecelerateInterpolator()
        handler.post(object : Runnable {
            internal var elapsed: Long = 0
            internal var t: Float = 0.0f
            internal var v: Float = 0.0f
            override fun run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start
                // At 1000 ms elapsed, t is 0.5, which the ease curve also maps to 0.5; reposting
                // stops on the first frame where t reaches 1.
                t = (elapsed / durationInMs)
                v = interpolator.getInterpolation(t)
                marker.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)
                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16)
                }
            }
        })


    }
}
