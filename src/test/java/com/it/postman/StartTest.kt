/*
 * Starts the app with no saved user and checks that the splash leads to the welcome slides and
 * that the session points at the test server. It then prints the screen's texts and saves a
 * 1080x1920 picture of the screen to target/screen.png.
 */
package com.it.postman

import com.it.postman.ui.Welcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /** A first start with no saved user goes from the splash to the welcome slides. */
    @Test
    fun firstStartShowsWelcome() {
        val activity = AppDriver.start().get()
        val welcome = AppDriver.waitFor(activity, Welcome::class.java)
        val texts = AppDriver.texts(welcome.requireView())
        assertTrue(texts.toString(), texts.containsAll(listOf("Log in", "Sign up", "Skip")))
        assertEquals(AppDriver.server.baseUrl, com.it.postman.util.AppSession.getInstance(activity).urls!!.baseUrl)
        // The start command (README) reads what this screen shows.
        AppDriver.waitUntil("animations") { true }
        // Runs three seconds of main-looper time so that delayed work, such as animations,
        // finishes before the capture.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        val root = activity.window.decorView.rootView
        println("SCREEN: " + AppDriver.texts(root).joinToString(" | "))
        val bitmap = android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)
        // Measures and lays out the root at exactly the bitmap's size, so drawing covers all
        // 1080x1920 pixels.
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
}
