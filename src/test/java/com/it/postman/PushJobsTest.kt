/*
 * Feeds data messages straight into MyFirebaseMessagingService and checks where each one ends up.
 * A message can be dropped, posted as a tray notification while the app counts as backgrounded, or
 * passed to the running MainActivity as an intent with a notification_data extra. appInBackground
 * makes the activity manager list the app's process as cached. The foreground test collects the
 * started intent with nextStartedWithNotice and hands it over with deliver. The tray test replays
 * the notification's content intent through StartActivity into MainActivity.
 */
package com.it.postman

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.it.postman.fcm.MyFirebaseMessagingService
import com.it.postman.ui.Home
import com.it.postman.ui.TrackPackageDetails
import com.it.postman.util.AppSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Push intake (FCM service), in-app display, and a tray notification tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PushJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun push(vararg data: Pair<String, String>) {
        // Each push gets a freshly built and created service instance.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("postman").setData(mapOf(*data)).build())
    }

    /**
     * Registers one running process for the app's own package with IMPORTANCE_CACHED, so the app
     * does not count as in the foreground.
     */
    private fun appInBackground() = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().also { it.processName = app.packageName; it.pkgList = arrayOf(app.packageName); it.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))

    /**
     * Drains the queue of started activities until one carries notification_data. Intents before
     * it are consumed and lost, and null comes back once the queue is empty.
     */
    private fun nextStartedWithNotice(): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.hasExtra("notification_data") }

    /** What Android does for a singleTop activity on top: hand it the new intent. */
    private fun deliver(main: MainActivity, intent: Intent) =
        android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(main, intent)

    /** The FCM token is kept for the next login; in the background a push becomes a tray notice. */
    @Test
    fun tokenKeptAndBackgroundPushNotifies() {
        AppDriver.resetStatics()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-123")
        assertEquals("fcm-123", AppSession.getInstance(app).fcmToken)

        appInBackground()
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        push("title" to "Hello", "message" to "no type")            // no "type": dropped
        assertEquals(0, nm.allNotifications.size)

        push("type" to "offline_msg", "title" to "New message", "from_name" to "Sam", "message" to "x".repeat(150))
        // Each tray push in these tests is read back under notification id 1012.
        val notice = nm.getNotification(1012)
        // The title joins the push's title and from_name: "New message" and "Sam" give "New
        // message from Sam".
        assertEquals("New message from Sam", notice.extras.getString("android.title"))
        // The 150-character message is cut to its first 100 characters in the notice text.
        assertEquals("x".repeat(100), notice.extras.getCharSequence("android.text").toString())
        // The tap intent must open StartActivity and carry the push's data map, whose type is
        // still offline_msg.
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(StartActivity::class.java.name, tap.component!!.className)
        assertEquals("offline_msg", (tap.getSerializableExtra("notification_data") as Map<*, *>)["type"])
    }

    /** In the foreground a push goes to MainActivity: badge +1, admin notice in a dialog, trip notice in the banner. */
    @Test
    fun foregroundPushShowsInApp() {
        val main = Accounts.startLoggedIn(Accounts.register("Ada"))
        AppDriver.waitFor(main, Home::class.java)
        push("type" to "admin", "title" to "Maintenance", "message" to "Down at 2am")
        // In the foreground the service is expected to start an activity rather than post a
        // notice; its intent goes to the running MainActivity.
        deliver(main, nextStartedWithNotice()!!)
        AppDriver.waitUntil("admin dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("Maintenance", "Down at 2am")))
        // One push so far, so the stored notification count is 1.
        assertEquals(1, AppSession.getInstance(main).user!!.notificationCount)

        push("type" to "trip", "id" to "7", "title" to "Trip update", "message" to "Your trip was accepted")
        deliver(main, nextStartedWithNotice()!!)
        AppDriver.waitUntil("banner") { main.findViewById<TextView>(R.id.tvNotificationTitle).text == "Trip update" }
        assertEquals("Your trip was accepted", main.findViewById<TextView>(R.id.tvNotification).text.toString())
        // A trip notice only fills the banner; the screen stays on Home.
        assertTrue(AppDriver.fragment(main) is Home)   // in-app: banner only
        val rv = main.findViewById<RecyclerView>(R.id.rvList)
        // Searches only the rows currently attached to rvList for the Notification row. Its count
        // must be visible and read 2: one for the admin push and one for the trip push.
        AppDriver.waitUntil("badge 2") {
            (0 until rv.childCount).map { rv.getChildAt(it) }.any { row ->
                row.findViewById<TextView>(R.id.tvTitle)?.text == "Notification" && row.findViewById<TextView>(R.id.tvCount).let { it.visibility == android.view.View.VISIBLE && it.text == "2" }
            }
        }
    }

    /** Tapping a tray notice starts the app; Splash hands the notice on and MainActivity opens the package page over Home, or Home alone for a chat notice. */
    @Test
    fun trayTapOpensThePackage() {
        val email = Accounts.register("Ada")
        // Logs in over the server API to get a token, then adds a package so the push can name a
        // real package id.
        val token = JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret1"))).getJSONObject("result").getString("token")
        val pkgId = JSONObject(Accounts.post("add-package", mapOf("item_name" to "Blue shoes", "weight" to "2", "departure_location" to "Ikeja",
            "arrival_location" to "Yaba", "receiver_name" to "Chi"), token)).getJSONObject("result").getString("id")

        AppDriver.resetStatics()
        appInBackground()
        push("type" to "package", "user_type" to "customer", "id" to pkgId, "title" to "Package accepted", "message" to "Blue shoes accepted")
        val tap = shadowOf(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1012).contentIntent).savedIntent

        val session = AppSession.getInstance(app)
        // Puts the registered email and password in the session before StartActivity is built from
        // the tap intent.
        session.user = com.it.postman.dto.UserDTO().also { it.email = email }
        session.loginId = email
        session.password = "secret1"
        val start = Robolectric.buildActivity(StartActivity::class.java, tap).setup().get()
        // Waits until StartActivity has started something, then requires it to be MainActivity.
        AppDriver.waitUntil("MainActivity started") { shadowOf(start).peekNextStartedActivity() != null }
        val next = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val page = AppDriver.waitFor(main, TrackPackageDetails::class.java)
        // The opened page's json_data argument must hold the id sent in the push.
        assertEquals(pkgId, JSONObject(page.requireArguments().getString("json_data")!!).getString("id"))
        // Back from the package page must land on Home, so the page was opened over Home.
        main.onBackPressed()
        AppDriver.waitFor(main, Home::class.java)

        // A chat notice has no page of its own: the tap opens Home.
        push("type" to "chat", "id" to "9", "title" to "Sam", "message" to "Hi Ada")
        val chatTap = shadowOf(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1012).contentIntent).savedIntent
        Robolectric.buildActivity(StartActivity::class.java, chatTap).setup()
        // A var, so the wait's lambda can store the intent it finds.
        var main2: Intent? = null
        AppDriver.waitUntil("MainActivity started with the chat notice") { main2 = nextStartedWithNotice(); main2 != null }
        AppDriver.waitFor(Robolectric.buildActivity(MainActivity::class.java, main2).setup().get(), Home::class.java)
    }
}
