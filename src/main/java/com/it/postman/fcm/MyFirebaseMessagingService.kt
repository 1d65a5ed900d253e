/*
 * Receives Firebase Cloud Messaging pushes, stores refreshed tokens in the app session, and turns
 * data messages carrying a "type" key into alerts. onMessageReceived acquires a wake lock and
 * hands the data map to reactToNotification, which copies it and checks whether this app's process
 * is in the foreground. In the background it ensures the channel exists and posts a notification
 * that opens StartActivity. In the foreground it launches MainActivity directly and plays the
 * default notification sound. Both paths attach the copied map under the extra
 * "notification_data".
 */
package com.it.postman.fcm

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.it.postman.MainActivity
import com.it.postman.R
import com.it.postman.StartActivity
import com.it.postman.util.AppSession
import com.it.postman.util.BaseInterface
import com.it.postman.util.WakeLocker

class MyFirebaseMessagingService : FirebaseMessagingService(), BaseInterface {
    companion object {
        /**
         * Shared by the channel created on API 26+ and the builder in sendNotification, so both
         * use the same id.
         */
        private val CHANNEL_ID = "Postman"
    }

    /**
     * Every posted notification reuses this id, so a new one replaces the previous one instead of
     * stacking.
     */
    private val notificationId = 1012
    var mContext: Context? = null
    internal var appSession: AppSession? = null
    internal var intent: Intent? = null
    internal var bundle: Bundle? = null

    /**
     * Firebase calls this when the registration token is issued or rotated, and the newest token
     * is stored in the app session.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(javaClass.name, "******************* fcmToken :\n$token")
        AppSession.getInstance(this).fcmToken = (token)
    }

    override fun onMessageReceived(message: RemoteMessage?) {

        Log.i(
            MyFirebaseMessagingService::class.java.name,
            "onMessageReceived................................................."
        )

        // Acquired on every message before any handling, whatever the message contains.
        WakeLocker.acquire(applicationContext)
        reactToNotification(applicationContext, message!!.data)

    }

    /**
     * Only maps containing a "type" key produce an alert, and other maps are just logged. Any
     * exception, including one from a null map, is caught and printed, so nothing escapes to the
     * service.
     */
    private fun reactToNotification(context: Context, msgData: Map<String, String>?) {

        try {
            mContext = context
            Log.i(
                MyFirebaseMessagingService::class.java.name,
                "reactToNotification................................................."
            )
            log(javaClass.name, " got message : " + msgData.toString())

            if (msgData!!.containsKey("type")) {

                // Copied into a HashMap because Intent extras take a Serializable value, and this
                // copy is passed to both paths.
                val data = HashMap<String, String>()
                val entries = msgData.entries
                for ((key, value) in entries) {
                    log(
                        MyFirebaseMessagingService::class.java.name,
                        " key :  $key || value : $value"
                    )
                    data[key] = value
                }
                if (isAppIsInBackground(applicationContext)) {
                    createNotificationChannel()
                    log(javaClass.name, "App in background")
                    sendNotification(data)

                } else {
                    log(javaClass.name, "App in foreground")
                    context.startActivity(getPopupIntent(context, data))
                    // Sound failures are caught separately, so they never affect the popup already
                    // started above.
                    try {
                        val soundManager = RingtoneManager.getRingtone(
                            context,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        )
                        soundManager.play()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }


    }


    /**
     * Starts at true and becomes false only when a process of foreground importance lists this
     * package. For example, the app's own visible process yields false. Above API 20 it scans
     * running processes; otherwise it checks the top activity of the most recent task.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = am.runningAppProcesses
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }
        } else {
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            if (componentInfo!!.packageName == context.packageName) {
                isInBackground = false
            }
        }

        return isInBackground
    }

    /**
     * Runs only on API 26 and later, where posting needs a channel. Calling it again with the same
     * id keeps the existing channel.
     */
    private fun createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val description = "description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description

            val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    private fun sendNotification(data: HashMap<String, String>) {
        try {
            val intent = Intent(this, StartActivity::class.java)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationManager = NotificationManagerCompat.from(this)


            val mBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.default_circle)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri)
                .setAutoCancel(true)

            // With both flags set, an existing StartActivity at the top of the stack is reused and
            // receives the new intent instead of a fresh instance being created.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("notification_data", data)

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one pending
            // intent, whose extras are overwritten with the latest data.
            val resultIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )


            if (data.containsKey("title")) {
                mBuilder.setTicker(data["title"])

                // The type match ignores case. Type "OFFLINE_MSG", title "Reminder" and from_name
                // "Office" give the title "Reminder from Office"; without from_name the plain
                // title is used.
                if ((data["type"].toString().toLowerCase() == "offline_msg") && (data.containsKey("from_name"))) {
                    mBuilder.setContentTitle(data["title"] + " from " + data["from_name"])
                } else {
                    mBuilder.setContentTitle(data["title"])
                }
            }

            if (data.containsKey("message")) {
                // Long bodies are cut to their first 100 characters, so a 150-character message
                // shows characters 0 to 99.
                if (data["message"].toString().length > 100) {
                    mBuilder.setContentText(data["message"]!!.substring(0, 100))
                } else {
                    mBuilder.setContentText(data["message"])
                }
            }

            mBuilder.setContentIntent(resultIntent)

            notificationManager.notify(notificationId, mBuilder.build())


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the foreground path's intent to MainActivity. Flags are cleared and
     * FLAG_ACTIVITY_NEW_TASK is added because the activity is started from a service context
     * rather than from an activity.
     */
    private fun getPopupIntent(context: Context, data: HashMap<String, String>): Intent {
        log(javaClass.name, "App in popupIntent")

        val intent = Intent(context, MainActivity::class.java)
        intent.flags = 0
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("notification_data", data)

        return intent
    }

    /**
     * Thin wrapper that writes at info level under the given tag.
     */
    private fun log(tag: String, str: String) {
        Log.i(tag, str)
    }

}
