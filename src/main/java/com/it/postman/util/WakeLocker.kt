/*
 * Holds at most one wake lock in a process-wide field; each acquire call stores a new partial
 * lock, keeping the CPU awake without the screen, held for 10 000 ms.
 */
package com.it.postman.util

import android.content.Context
import android.os.PowerManager

/** Wakes the device briefly when a push arrives. */
object WakeLocker {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquire(context: Context) {
        wakeLock?.release()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Postman:WakeLock")
        wakeLock!!.acquire(10_000L)
    }
}
