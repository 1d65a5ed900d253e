/*
 * Fetches the device's last known location through the fused location provider and sends the
 * coordinates to the server when the session holds a user token; with an empty token it calls
 * stopUpdateLocationService instead. Callers invoke enqueueWork, which stores the Context and
 * calls onHandleWork directly on the calling thread, so the context field must be set before any
 * location method runs. onHandleWork starts getLastLocation, which checks permissions and
 * registers success and failure listeners. The fix arrives later in the success listener, which
 * copies it into the latitude and longitude fields and then sends it.
 */
package com.it.postman.UpdateLocation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.JobIntentService

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.it.postman.tasks.UpdateLatLongOnServer
import com.it.postman.util.AppSession
import com.it.postman.util.GPSTracker
import com.it.postman.util.Utilities

class MyJobIntentService: JobIntentService() {

    private val SERVICE_JOB_ID = 777
    private var TAG = "MyJobIntentService"

    /**
     * Set only by enqueueWork. Every location call below reads it with a null check that throws,
     * so reaching those methods first ends in a NullPointerException.
     */
    private var context : Context? = null

    private var gps: GPSTracker? = null

    // location
    private var latitude  = 0.0
    /**
     * Hold the most recent fix. They stay 0.0 until the success listener copies a non-null
     * location in.
     */
    private var longitude  = 0.0

    override fun onHandleWork(intent: Intent) {

        Log.i(TAG, "onHandleWork")

        // Asks the fused provider once; its listener sends the fix when one arrives.
        getLastLocation(1)
    }

    private fun getCurrentLocation(){

        if (gps == null) {

            if ((ActivityCompat.checkSelfPermission(this.context ?: throw NullPointerException(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this.context ?: throw NullPointerException(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) return
            else gps = GPSTracker(this.context ?: throw NullPointerException())
        }

        if (gps!!.canGetLocation()) {

            latitude = gps!!.getLatitude()
            longitude = gps!!.getLongitude()

            if(latitude == 0.0 || longitude == 0.0) return

            Log.i(TAG, "latitude ==> $latitude========= longitude ==> $longitude")
        } else { gps!!.showSettingsAlert() }
    }

    /**
     * Returns as soon as the listeners are registered, and the send happens later. A failed task
     * or a null location leaves only a log line, and nothing is sent.
     */
    private fun getLastLocation(i: Int) {
        try {

            val mFusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.context ?: throw NullPointerException())

            // needs fine or coarse location permission
            if (ActivityCompat.checkSelfPermission(this.context ?: throw NullPointerException(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this.context ?: throw NullPointerException(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            mFusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->

                        // Got last known location. In some rare situations, this can be null.
                        if (location != null) {

                            latitude = location.latitude
                            longitude = location.longitude

                            Log.i(TAG, "latitude ==> $latitude========= longitude ==> $longitude")

                            //------------ sending latitude longitude to server ---------------------
                            val session = AppSession.getInstance(this.context ?: throw NullPointerException())
                            // The coordinates are sent as decimal strings, so 12.5 becomes "12.5".
                            // An empty token skips sending and asks Utilities to stop the update
                            // service.
                            if(session.getUser()!!.token.isNotEmpty()) {

                                UpdateLatLongOnServer(this.context ?: throw NullPointerException()).sendData(session.getUser()!!.token, latitude.toString(), longitude.toString())
                            } else  Utilities.getInstance(this.context ?: throw NullPointerException()).stopUpdateLocationService()

                        }
                    }.addOnFailureListener {
                        Log.d("MapDemoActivity", "Error trying to get last GPS location")
                        it.printStackTrace()
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (er: Error) {
            er.printStackTrace()
        }
    }

    /**
     * An instance method, not a scheduled job: it records the context and runs onHandleWork
     * synchronously on the caller's thread, so it must precede any other call.
     */
    fun enqueueWork(context: Context, work: Intent){
        Log.i(TAG, "enqueueWork")
        this.context = context
        onHandleWork(work)
    }
}
