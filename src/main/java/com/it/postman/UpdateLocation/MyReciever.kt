/*
 * On each broadcast, runs one location update through a new MyJobIntentService on the receiver's
 * thread. It then asks Utilities to start the update service again 35 seconds from now.
 */
package com.it.postman.UpdateLocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.it.postman.util.Utilities

import java.util.Calendar

class MyReciever: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.i("MyReciever", "onRecieve")
        MyJobIntentService().enqueueWork(context!!, intent!!)

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, 35)
        Utilities.getInstance(context).startUpdateLocationService(calendar.timeInMillis)
    }
}
