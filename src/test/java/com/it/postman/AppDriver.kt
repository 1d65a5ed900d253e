package com.it.postman

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.it.postman.chat.DB.BaseDB
import com.it.postman.stubserver.StubServer
import com.it.postman.util.AppSession
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/**
 * Drives the app as a user would: one stub server per JVM, the API setting pointed at it, a fresh
 * session per test, StartActivity launched, and the paused main looper idled until the screen shows.
 */
object AppDriver {
    /**
     * Started once on first access; the system property must be set before the app reads its API
     * URL.
     */
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("postman.api.url", it.baseUrl) }
    }

    /** Clears what the app keeps in static fields, so each test starts like a new install. */
    fun resetStatics() {
        // Touching the lazy server starts it and sets the API property before any new session
        // reads the URL, even when this is the first call in the JVM.
        server
        for ((cls, field) in listOf(AppSession::class.java to "appSession", AppSession::class.java to "sharedPref",
                AppSession::class.java to "editor", BaseDB::class.java to "INSTANCE")) {
            // Each field is static, so set(null, null) clears it, and the next getInstance builds
            // a new object as on a fresh install.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** As on a real device: the installed app is signed, has an Android id, and the user allowed the phone state. */
    fun realDevice() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(android.content.pm.Signature("0a0b"))
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
    }

    fun start(): ActivityController<StartActivity> {
        resetStatics()
        val controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        waitUntil { AppSession.getInstance(controller.get()).urls != null }
        return controller
    }

    /** Idles the main looper (clock included) until the condition holds or 15 s of real time pass. */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        // The deadline uses wall time because idleFor moves the fake clock; a looper-clock limit
        // could pass before any network reply arrives.
        val deadline = System.currentTimeMillis() + 15_000
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < deadline) {
            // Runs what is already due without moving the clock, so a screen that is ready returns
            // before time advances.
            looper.idle()
            if (condition()) return
            // Moves the looper clock 100 ms so delayed posts such as splash timers fire, then
            // sleeps 20 ms of real time so HTTP and socket threads can progress.
            looper.idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun fragment(activity: FragmentActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Waits until the container shows a fragment of the given class, and returns it. */
    fun <T : Fragment> waitFor(activity: FragmentActivity, type: Class<T>): T {
        // The fragment can be attached before onCreateView runs, so a null view still counts as
        // not shown.
        waitUntil(type.simpleName) { type.isInstance(fragment(activity)) && fragment(activity)!!.view != null }
        return type.cast(fragment(activity))!!
    }

    /** Every text the view tree shows, in order. */
    fun texts(view: View): List<String> = when {
        // A hidden view adds nothing, and neither do its children, whether it is INVISIBLE or
        // GONE.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        // Depth-first in child index order, so texts come out in layout order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Account set-up straight against the stub server, for tests whose job starts logged in. */
object Accounts {
    private var seq = 0

    /** Registers a new user over HTTP and returns its e-mail; password is "secret1". */
    fun register(first: String = "Ada", last: String = "Okafor", extra: Map<String, String> = emptyMap()): String {
        // The counter plus nanoTime keeps e-mails unique within a JVM and across runs against the
        // same server.
        val n = synchronized(this) { ++seq }
        val email = "user$n.${System.nanoTime()}@example.com"
        // For a non-negative nanoTime the sum is 10000000..99999998, so the number is "80" plus
        // eight digits; 123456789012 gives 66790383 + 10000000, so "8076790383".
        val mobile = "80" + (10000000 + (System.nanoTime() % 89999999)).toString()
        post("registration", mapOf("email" to email, "password" to "secret1", "first_name" to first, "last_name" to last,
                "mobile_number" to mobile, "country_code" to "+234") + extra)
        return email
    }

    fun post(path: String, params: Map<String, String>, token: String = ""): String {
        val conn = java.net.URL(AppDriver.server.baseUrl + path).openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        if (token.isNotEmpty()) conn.setRequestProperty("token", token)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Only values are URL-encoded; keys are sent as they are.
        conn.outputStream.use { out ->
            out.write(params.entries.joinToString("&") { it.key + "=" + java.net.URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        // HttpURLConnection throws here on a 4xx or 5xx status, so a refused request fails the
        // test instead of returning a body.
        return conn.inputStream.bufferedReader().readText()
    }

    /**
     * Starts the app as a returning user: the session holds the saved login, so the splash logs in
     * again (AutoLoginTask) and opens MainActivity, which is returned.
     */
    fun startLoggedIn(email: String, password: String = "secret1"): MainActivity {
        AppDriver.resetStatics()
        val session = AppSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        session.user = com.it.postman.dto.UserDTO().also { it.email = email }
        session.loginId = email
        session.password = password
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The splash only calls startActivity; Robolectric does not launch the target, so the
        // intent is caught here.
        AppDriver.waitUntil("MainActivity started") { shadowOf(start).peekNextStartedActivity() != null }
        // Taking the intent off the record keeps later peeks from seeing this start.
        val intent = shadowOf(start).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // A non-empty token shows the auto-login answered; the same session object is read,
        // because statics are not reset again.
        AppDriver.waitUntil("session user token") { session.user!!.token.isNotEmpty() }
        return main
    }
}
