/*
 * Counts started activities through its own lifecycle callbacks: each start adds one, each stop
 * takes one away, and reaching zero records the last active time in AppSession. getSocket reuses
 * the socket while the URL stays the same; a new URL disconnects the old socket and builds
 * another. getInstance returns the instance set in onCreate and throws if called before that.
 */
package com.it.postman.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.socket.client.IO
import io.socket.client.Socket

/**
 * The application: owns the one chat socket of the process and knows whether an activity is on
 * screen. The first request for the socket also starts ChatService, which connects it and logs in.
 */
class AppController : Application(), Application.ActivityLifecycleCallbacks {
    private var socket: Socket? = null
    private var socketUrl: String? = null
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
    }

    fun getSocket(url: String): Socket? {
        if (socket == null || socketUrl != url) {
            socket?.disconnect()
            socket = try { IO.socket(url) } catch (e: Exception) { e.printStackTrace(); null }
            socketUrl = url
            // ChatService starts only when a socket was built; a failed IO.socket leaves socket
            // null, so the next call tries again.
            if (socket != null) Utilities.getInstance(this).startChatService(true)
        }
        return socket
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (startedActivities == 0) AppSession.getInstance(this).setLastActiveTime()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: AppController? = null

        fun getInstance(): AppController = instance!!

        /**
         * Returns false instead of throwing when called before onCreate has set the instance.
         */
        fun isApplicationInForeground(): Boolean = instance != null && instance!!.startedActivities > 0
    }
}
