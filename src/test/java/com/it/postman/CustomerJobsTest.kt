/*
 * Drives the app's customer flows end to end under Robolectric. The abstract base seeds accounts,
 * a courier's trips and packages by posting straight to the server through Accounts. It then
 * starts MainActivity logged in and drives fragments by finding views by id, clicking them and
 * polling through AppDriver. Each test calls courierWithTrip first and then loginCustomer, which
 * sets main, token, customerId and currency; call, postPackage and the UI helpers depend on those
 * fields. Screens and dialogs are measured at a fixed 1080 by 6000 size before their texts are
 * read, so rows below a phone's height are laid out too.
 */
package com.it.postman

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.it.postman.ui.*
import com.it.postman.util.AppSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Screens and server set-up shared by the customer's tests (CustomerJobsTest, PaymentJobsTest). */
abstract class CustomerScreens {
    /**
     * Set only by loginCustomer; top, click, dialogText and the other UI helpers throw an
     * uninitialized-property error if used before it.
     */
    lateinit var main: MainActivity
    /**
     * Default token for call, so calls act as the customer unless another token is passed.
     */
    lateinit var token: String

    @Before
    fun grant() {
        // Runs before each test, so camera, storage and location permission checks pass without
        // any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The photo files written in takePhoto need mounted external storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        // FileProvider caches its roots statically; each test has a new external-storage folder.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    // ---------- helpers ----------
    fun login(email: String) = JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret1"))).getJSONObject("result")
    /**
     * Works only for accounts whose password is the one login sends.
     */
    fun tokenOf(email: String) = login(email).getString("token")
    /**
     * Filled by courierWithTrip and compared later against postman_id and each trip's userId.
     */
    var courierId = ""
    var customerId = ""
    /**
     * Set by loginCustomer from the country code; postPackage sends it as the package currency.
     */
    var currency = "₦"
    /**
     * Filled by courierWithTrip with the generated last name used in the trip search.
     */
    var courierName = ""

    /**
     * The token is added after params, so "+" makes it replace any "token" key the caller passed.
     * Pass the courier's token to act as the courier.
     */
    fun call(path: String, params: Map<String, String>, tok: String = token) =
        JSONObject(Accounts.post(path, params + ("token" to tok), tok))

    /**
     * Locale.US keeps the digits ASCII. Calendar.add rolls over month ends, so day(1) on 31
     * January gives the first of February.
     */
    fun day(plus: Int, fmt: String = "yyyy-MM-dd") =
        SimpleDateFormat(fmt, Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, plus) }.time)

    /** A courier (first name "Bola") with [trips] trips from Lagos to Ikeja tomorrow; returns the courier's token. */
    fun courierWithTrip(trips: Int = 1): String {
        // The nanoTime remainder gives up to six digits. For example, 123456789012 gives
        // "Ade789012", so each run's name differs and can be searched for.
        courierName = "Ade" + System.nanoTime() % 1000000
        // register returns the email, which login then uses.
        val me = login(Accounts.register("Bola", courierName))
        val t = me.getString("token"); courierId = me.getString("id")
        // The "Fast" about text is what sendPackageToOneCourier later waits for on the courier's
        // profile.
        call("edit-profile", mapOf("about" to "Fast", "travel_by" to "[{\"travel_type\":\"car\"}]", "city" to "Lagos"), t)
        // Every trip has the same route, leaving tomorrow and arriving the day after. With 21
        // trips, the list needs a second page of 20.
        repeat(trips) { call("add-itinerary", mapOf("vehicle_type" to "car", "departure_country" to "Nigeria", "departure_state" to "Lagos",
            "departure_city" to "Lagos", "departure_location" to "Marina", "departure_location_lat" to "6.5244",
            "departure_location_long" to "3.3792", "departure_date_time" to day(1) + " 00:00:00", "departure_time" to "10AM - 11AM",
            "arrival_country" to "Nigeria", "arrival_state" to "Lagos", "arrival_city" to "Ikeja", "arrival_location" to "Allen",
            "arrival_location_lat" to "6.6018", "arrival_location_long" to "3.3515", "arrival_date_time" to day(2) + " 00:00:00",
            "arrival_time" to "10AM - 11AM"), t) }
        // The courier's id stays in courierId; only the token is returned.
        return t
    }

    /** Registers a customer in Lagos, logs in through the splash and returns to Home. */
    fun loginCustomer(countryCode: String = "+234") {
        // Only "+234" gives ₦; any other code gives $.
        val email = Accounts.register("Ada", "Okafor", mapOf("country_code" to countryCode))
        currency = if (countryCode == "+234") "₦" else "$"

        val me = login(email)
        token = me.getString("token"); customerId = me.getString("id")
        // Uses the customer's token through call's default.
        call("edit-profile", mapOf("city" to "Lagos", "state" to "Lagos", "country" to "Nigeria"))
        main = Accounts.startLoggedIn(email)
        // Blocks until the Home fragment is on top, so tests start from Home.
        AppDriver.waitFor(main, Home::class.java)
    }

    /** A package posted straight to the server, as if sent earlier; returns its id. */
    fun postPackage(courierToken: String? = null): String {
        // With a courier token, this takes the first trip of that courier's trip-list. With null,
        // trip is null and both postman_id and itinerary_id are sent empty, as in the send-to-all
        // flow.
        val trip = courierToken?.let { call("trip-list", mapOf("status" to ""), it).getJSONArray("result").getJSONObject(0) }
        // The fields repeat what newPackageSteps types, so the detail screens show the same item
        // name. Only the new package's id is returned.
        return call("add-package", mapOf("item_name" to "Blue vase", "item_description" to "Glass", "weight" to "2",
            "package_type" to "Fragile", "item_value" to "50", "currency" to currency, "insurance" to "no",
            "item_photo" to "[{\"image\":\"vase.jpg\"}]", "size_dimensions" to "{\"length\":\"10\",\"width\":\"10\",\"height\":\"20\"}",
            "departure_country" to "Nigeria", "departure_state" to "Lagos", "departure_city" to "Lagos", "departure_location" to "Marina",
            "departure_location_lat" to "6.5244", "departure_location_long" to "3.3792", "departure_date_time" to day(1) + " 00:00:00",
            "departure_time" to "10:00AM - 11:00AM", "arrival_country" to "Nigeria", "arrival_state" to "Lagos", "arrival_city" to "Ikeja",
            "arrival_location" to "Allen", "arrival_location_lat" to "6.6018", "arrival_location_long" to "3.3515",
            "arrival_date_time" to day(3) + " 00:00:00", "arrival_time" to "10:00AM - 11:00AM", "estimate_sending_cost" to "1500",
            "sender_name" to "Ada", "sender_phone" to "08030000000", "sender_location" to "Marina", "sender_location_lat" to "6.5244",
            "sender_location_long" to "3.3792", "receiver_name" to "Chidi", "receiver_phone" to "08031234567",
            "receiver_location" to "Allen", "receiver_location_lat" to "6.6018", "receiver_location_long" to "3.3515",
            "postman_id" to (trip?.getString("user_id") ?: ""), "itinerary_id" to (trip?.getString("id") ?: "")))
            .getJSONObject("result").getString("id")
    }

    /**
     * An empty status lists every package. The tests read index 0 because each one creates a
     * single package.
     */
    fun myPackages() = call("package-list", mapOf("status" to "")).getJSONArray("result")

    /**
     * The !! throws when AppDriver finds no fragment.
     */
    fun top(): Fragment = AppDriver.fragment(main)!!
    fun <T : Fragment> wait(type: Class<T>) = AppDriver.waitFor(main, type)
    fun click(f: Fragment, id: Int) {
        // A condition that holds at once, so AppDriver runs one wait before the view is looked up.
        AppDriver.waitUntil { true }
        val v = f.requireView().findViewById<View>(id)
        // The message names the id's resource entry. isShown is false if the view or any ancestor
        // is hidden.
        assertTrue(main.resources.getResourceEntryName(id) + " is not shown", v.isShown)
        v.performClick()
    }
    /**
     * Sets the text directly, with no key events and no IME action.
     */
    fun type(f: Fragment, id: Int, text: String) = f.requireView().findViewById<EditText>(id).setText(text)
    fun text(f: Fragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()
    /**
     * Lays the view out first so recycler rows exist, then joins the texts with " | " for contains
     * checks.
     */
    fun shows(f: Fragment) = AppDriver.texts(layout(f.requireView())).joinToString(" | ")

    fun layout(v: View): View {
        // Measuring EXACTLY at 1080 by 6000 lays out content below a normal screen's height.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 6000)
        return v
    }

    /**
     * ShadowDialog keeps dismissed dialogs as well; only ones still showing are kept.
     */
    fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }
    /**
     * Gives "" when no dialog shows, so contains checks fail instead of throwing.
     */
    fun dialogText() = dialogs().lastOrNull()?.let { AppDriver.texts(layout(it.window!!.decorView)).joinToString(" | ") } ?: ""

    /** Waits for a showing dialog that holds a list (a picker) and taps the row showing [label], or row [index]. */
    fun pick(label: String? = null, index: Int = 0) {
        var row: View? = null
        AppDriver.waitUntil("picker row $label") {
            // Searches the newest dialogs first, because a picker opens over the screen or another
            // picker.
            val rv = dialogs().reversed().mapNotNull { it.findViewById<RecyclerView?>(R.id.rvList) }.firstOrNull()
            // With no label, the row at index is used. Otherwise it is the first row with any text
            // containing label as a substring, so pick("Lagos") takes the first row mentioning
            // Lagos. The root is laid out on every poll so new rows appear.
            rv?.let { layout(it.rootView); rows(it).let { r -> row = if (label == null) r.getOrNull(index) else r.find { v -> AppDriver.texts(v).any { label in it } } } }
            row != null
        }
        // row was assigned inside the poll that ended the wait.
        row!!.performClick()
    }

    /**
     * Only attached children are returned, which means rows currently laid out, not every adapter
     * item.
     */
    fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    /** The first list row anywhere under [root], once one shows. */
    fun firstRow(root: () -> View): View {
        var row: View? = null
        AppDriver.waitUntil("a list row") {
            // root is called again on each poll, so a view that replaces the old one is still
            // found.
            row = all(layout(root())).filterIsInstance<RecyclerView>().flatMap { rows(it) }.firstOrNull(); row != null
        }
        return row!!
    }

    /**
     * Depth-first, with v itself first and then each child's subtree in order.
     */
    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** Sets the date in the open date picker and presses OK. */
    fun chooseDate(plus: Int) {
        // Only the newest showing dialog is checked, so a date picker under another dialog does
        // not count.
        AppDriver.waitUntil("date picker") { dialogs().lastOrNull() is DatePickerDialog }
        val d = dialogs().last() as DatePickerDialog
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, plus) }
        // Calendar's month is zero-based, as DatePicker expects.
        d.datePicker.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** AddressSearch: country, state, city from the pickers, a street, then Done. */
    fun address(city: String, street: String) {
        val a = wait(AddressSearch::class.java)
        // The country field may be hidden until the title row is tapped.
        if (!a.requireView().findViewById<View>(R.id.rtCountry).isShown) click(a, R.id.llTitle)
        // The three picks must come in this order: each choice fills the next picker with country,
        // then state, then city.
        click(a, R.id.rtCountry); pick("Nigeria"); pick("Lagos"); pick(city)
        type(a, R.id.etLocation, street)
        click(a, R.id.tvDone)
        // Done is complete once AddressSearch leaves the top.
        AppDriver.waitUntil("address chosen") { top() !is AddressSearch }
    }

    /** A photo "taken" by the camera and "cropped": the files the app named are written and OK is returned. */
    fun takePhoto(step: Fragment) {
        // The first row of the images list opens the chooser dialog with its camera entry.
        firstRow { step.requireView().findViewById(R.id.rvImages) }.performClick()
        AppDriver.waitUntil("chooser") { dialogs().any { it.findViewById<View?>(R.id.tvCamera) != null } }
        dialogs().last { it.findViewById<View?>(R.id.tvCamera) != null }.findViewById<View>(R.id.tvCamera).performClick()
        val session = AppSession.getInstance(main)
        // The lambdas read the session paths only after the app has started each activity: first
        // the camera, then the crop.
        for (output in listOf({ session.filePath }, { session.cropImagePath })) {
            // The pending activity result the app is waiting for at this step.
            val started = shadowOf(main).nextStartedActivityForResult
            val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(0xff3366aa.toInt()) }
            // Writes a real 64 by 64 JPEG where the app expects its output, then answers RESULT_OK
            // with an empty Intent.
            File(output()).apply { parentFile!!.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent())
            AppDriver.waitUntil { true }
        }
        AppDriver.waitUntil("photo uploaded") {
            // The upload counts as done once the server holds a file whose name contains COMPRESS_
            // and no progress dialog shows.
            AppDriver.server.files.keys.any { it.contains("COMPRESS_") } && dialogs().none { it is com.it.postman.dialog.DialogProgress }
        }
    }

    /** Steps 1–3 of a new package, with the missing fields of each step shown first. Ends on MatchingTrips. */
    fun newPackageSteps() {
        // Home must be on top, where llSendPackage is shown.
        click(AppDriver.fragment(main)!!, R.id.llSendPackage)
        val first = wait(SendShipmentFirst::class.java)
        click(first, R.id.cvButton)
        // Submitting the empty first step must show a dialog naming both the photo and the item
        // name as missing.
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.package_image)) && dialogText().contains(main.getString(R.string.item_name)))
        dialogs().forEach { it.dismiss() }
        takePhoto(first)
        type(first, R.id.retLength, "10"); type(first, R.id.retWidth, "10"); type(first, R.id.retHeight, "20")
        click(first, R.id.rbAproxWeight); type(first, R.id.etItemWeight, "2")
        type(first, R.id.etPackageType, "Fragile"); type(first, R.id.etItemName, "Blue vase")
        type(first, R.id.etItemDescription, "Glass"); type(first, R.id.etItemValue, "50")
        // ₦ is shown only when loginCustomer used its default country code.
        assertEquals("₦", text(first, R.id.tvCurrency))
        click(first, R.id.cvButton)

        val second = wait(SendShipmentSecond::class.java)
        click(second, R.id.cvButton)
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.location_departure)))
        dialogs().forEach { it.dismiss() }
        click(second, R.id.llLocationDeparture); address("Lagos", "Marina")
        click(second, R.id.llLocationArrival); address("Ikeja", "Allen")
        // The estimate is filled from the server only after both addresses are set, so the flow
        // waits for it.
        AppDriver.waitUntil("estimate from shipping-cost") { text(second, R.id.etEstimateCost).isNotEmpty() }
        assertTrue(text(second, R.id.tvLocationArrival), text(second, R.id.tvLocationArrival).contains("Allen, Ikeja, Lagos, Nigeria"))
        click(second, R.id.tvDateDeparture); chooseDate(1)
        // Time slots are picked by row position, not label. Rows 10 and 12 are the departure and
        // arrival slots.
        click(second, R.id.tvTimeDeparture); pick(index = 10)
        click(second, R.id.tvDateArrival); chooseDate(3)
        click(second, R.id.tvTimeArrival); pick(index = 12)
        click(second, R.id.cvButton)

        val third = wait(SendShipmentThird::class.java)
        // The sender name is prefilled from the logged-in customer's profile.
        assertEquals("Ada Okafor", text(third, R.id.etNameSender))
        click(third, R.id.cvFindPostman)
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.name_receiver)))
        dialogs().forEach { it.dismiss() }
        type(third, R.id.etNameReceiver, "Chidi"); type(third, R.id.etMobileReceiver, "08031234567")
        click(third, R.id.cvFindPostman)
        // Ends only once the trip list fragment is on top.
        wait(MatchingTrips::class.java)
    }


    fun openFromTrackPackage(tab: String = "Active (1)"): TrackPackageDetails {
        // The drawer menu is the RecyclerView whose direct parent is the DrawerLayout.
        val drawer = all(main.window.decorView).filterIsInstance<RecyclerView>().first { it.parent is androidx.drawerlayout.widget.DrawerLayout }
        layout(drawer)
        rows(drawer).first { main.getString(R.string.track_package) in AppDriver.texts(it) }.performClick()
        val tabs = wait(MYPackage::class.java)
        // The tab label includes a count, so "Active (1)" only appears once the package list has
        // loaded.
        AppDriver.waitUntil("tabs") { shows(tabs).contains(tab) }
        all(tabs.requireView()).filterIsInstance<com.google.android.material.tabs.TabLayout.TabView>().first { tab in AppDriver.texts(it) }.performClick()
        firstRow { tabs.requireView() }.performClick()
        val details = wait(TrackPackageDetails::class.java)
        // The timeline's first entry appears once the details have loaded.
        AppDriver.waitUntil("details") { shows(details).contains("Package posted") }
        // Expands the profile section so the item name is visible.
        click(details, R.id.llDDProfile)
        assertTrue(shows(details), shows(details).contains("Blue vase"))
        return details
    }

    /** A package sent to the courier's trip and accepted by the courier (unpaid). */
    fun accepted(courier: String) = postPackage(courier).also {
        // The status is changed with the courier's token and user_type courier, since the courier
        // accepts.
        call("update-package-status", mapOf("package_id" to it, "status" to "accepted", "user_type" to "courier"), courier)
    }

    /** A package accepted and paid, with the courier moved to [status] by the courier's own calls. */
    fun packageAt(courier: String, vararg steps: String): String {
        val id = accepted(courier)
        // Saves a card for the customer; its id is what the payment call needs.
        val card = call("add-card", mapOf("name" to "Ada", "card_number" to "4242424242424242", "month" to "12", "year" to "2030", "cvv" to "123"))
        AppDriver.server.paymentsApproved = true
        // Payments are approved only for this call, and finally resets the flag even if the call
        // throws.
        try { call("stripe-payment", mapOf("package_id" to id, "card_id" to card.getJSONObject("result").getString("id"))) }
        finally { AppDriver.server.paymentsApproved = false }
        // Steps are applied in the order given, for example to_pickup, picked_up, on_delivery,
        // delivered.
        for (s in steps) call("update-package-status", mapOf("package_id" to id, "status" to s, "user_type" to "courier"), courier)
        return id
    }
}

/** Customer jobs: send a package, find a courier, track it, rate the courier. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomerJobsTest : CustomerScreens() {

    /** Three steps, matching trips paged by 20, the courier's profile, confirm to that courier, thank you → my packages. */
    @Test
    fun sendPackageToOneCourier() {
        // 21 trips, one more than a page of 20, so paging has to load a second page.
        courierWithTrip(21)
        loginCustomer()
        newPackageSteps()
        val trips = wait(MatchingTrips::class.java)
        val rv = trips.requireView().findViewById<RecyclerView>(R.id.rvList)
        // Reads the adapter's list, which counts loaded trips even if they are off screen.
        val found = { (rv.adapter as com.it.postman.adapter.ExploreTripAdapter).list.map { it as com.it.postman.dto.TripDTO } }
        // A trip list only counts as answered once no progress dialog shows.
        val answered = { dialogs().none { it is com.it.postman.dialog.DialogProgress } }
        AppDriver.waitUntil("trips listed") { found().isNotEmpty() && answered() }
        type(trips, R.id.etSearch, courierName)
        // Sends the search action itself, because setText triggers no IME action.
        trips.requireView().findViewById<EditText>(R.id.etSearch).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        AppDriver.waitUntil("search answered") { answered() }
        // Scrolling to the last loaded trip each poll makes the list ask for the next page, until
        // at least 21 trips have loaded.
        AppDriver.waitUntil("the courier's 21 trips, 20 a page") { rv.scrollToPosition(found().size - 1); layout(trips.requireView()); found().size >= 21 && answered() }
        Thread.sleep(300); AppDriver.waitUntil { true }
        // All 21 trips must be this courier's and have distinct ids, so the second page repeats
        // none of the first.
        assertEquals(21, found().filter { it.userId == courierId }.map { it.id }.distinct().size)
        assertEquals(21, found().size)
        // The row must show the arrival location and city.
        firstRow { trips.requireView() }.also { assertTrue(AppDriver.texts(it).toString(), "Allen Ikeja" in AppDriver.texts(it).joinToString()) }.performClick()
        val profile = wait(PostmanDetail::class.java)
        // The profile shows the about text and an arrival time in PM.
        AppDriver.waitUntil("courier profile") { shows(profile).contains("Fast") && shows(profile).contains("PM") }
        click(profile, R.id.cvSendNow)
        val confirm = wait(Confirmation::class.java)
        assertTrue(shows(confirm), shows(confirm).contains("Blue vase"))
        click(confirm, R.id.cvSendNow)
        val thanks = wait(ThankYou::class.java)
        // The package the confirmation just posted; the checks below compare it with what the
        // steps entered.
        val pk = myPackages().getJSONObject(0)
        assertEquals("Blue vase", pk.getString("item_name"))
        assertEquals("2", pk.getString("weight"))
        assertEquals(courierId, pk.getString("postman_id"))
        assertTrue(pk.getJSONArray("item_photo").length() == 1)
        // take(10) keeps only the yyyy-MM-dd part of the server's date-time.
        assertEquals(day(1) , pk.getString("departure_date_time").take(10))
        assertEquals("1" to "2", pk.getString("sender_city_id") to pk.getString("receiver_city_id"))   // Lagos, Ikeja
        click(thanks, R.id.cvButton)
        wait(MYPackage::class.java)
    }

    /** A search with no matching trip shows none; "send to all postmen" posts with no courier; back to home. */
    @Test
    fun sendPackageToAllCouriers() {
        courierWithTrip()
        loginCustomer()
        newPackageSteps()
        // newPackageSteps ends on MatchingTrips, so top() is that screen.
        val trips = top()
        type(trips, R.id.etSearch, "nobody-by-this-name")
        trips.requireView().findViewById<EditText>(R.id.etSearch).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        // The no-record view appears because no trip matches the made-up name.
        AppDriver.waitUntil("no trip found") { trips.requireView().findViewById<View>(R.id.llNoRecord).isShown }
        click(trips, R.id.llSendToAllPostman)
        click(wait(Confirmation::class.java), R.id.cvSendNow)
        click(wait(ThankYou::class.java), R.id.llBackToHome)
        wait(Home::class.java)
        // An empty postman_id means the package went to no particular courier.
        assertEquals("", myPackages().getJSONObject(0).getString("postman_id"))
    }


    /** My packages by status, the detail with its timeline, edit it, cancel it. */
    @Test
    fun trackEditAndCancelPackage() {
        val courier = courierWithTrip()
        loginCustomer()
        // The package is linked to the courier's trip, so the edit keeps that courier.
        val id = accepted(courier)   // still editable once a courier accepted it
        var details = openFromTrackPackage()
        assertTrue(shows(details), shows(details).contains("Package posted"))

        // Opens the first step already filled from the saved package.
        click(details, R.id.cvButton)
        val first = wait(SendShipmentFirst::class.java)
        assertEquals("Blue vase", text(first, R.id.etItemName))
        type(first, R.id.etItemName, "Red vase")
        click(first, R.id.cvButton)
        val second = wait(SendShipmentSecond::class.java)
        click(second, R.id.tvDateDeparture); chooseDate(1)
        // Times have to be picked again; the rows differ from newPackageSteps so the dates and
        // slots change.
        click(second, R.id.tvTimeDeparture); pick(index = 3)
        click(second, R.id.tvDateArrival); chooseDate(3)
        click(second, R.id.tvTimeArrival); pick(index = 5)
        click(second, R.id.cvButton)
        val third = wait(SendShipmentThird::class.java)
        assertEquals("Chidi", text(third, R.id.etNameReceiver))
        click(third, R.id.cvFindPostman)
        // Polls the server until the new item name is saved.
        AppDriver.waitUntil("updated on server") { call("package-details", mapOf("package_id" to id)).getJSONObject("result").getString("item_name") == "Red vase" }

        // After the edit, the app returns to the package details.
        details = wait(TrackPackageDetails::class.java)
        click(details, R.id.tvCancel)
        AppDriver.waitUntil("canceled") { call("package-details", mapOf("package_id" to id)).getJSONObject("result").getString("status") == "canceled" }
    }


    /** "Track" opens the map; the courier's reported position moves the pin. */
    @Test
    fun trackCourierOnMap() {
        val courier = courierWithTrip()
        loginCustomer()
        // Paid and moved to to_pickup, so the pickup section offers tracking.
        packageAt(courier, "to_pickup")
        // The courier reports a position before the map opens, so the first pin must already be
        // there.
        call("update-trackLatLong", mapOf("track_lat" to "6.55", "track_long" to "3.36"), courier)
        val details = openFromTrackPackage()
        click(details, R.id.llDDPickup)
        click(details, R.id.tvTrackPickup)
        val map = wait(TrackLocation::class.java)
        var gm: com.google.android.gms.maps.GoogleMap? = null
        (map.childFragmentManager.findFragmentById(R.id.map) as com.google.android.gms.maps.SupportMapFragment).getMapAsync { gm = it }
        // The newest marker with that snippet is the courier's pin. Null until the map is ready.
        fun pin() = gm?.standInMarkers?.lastOrNull { it.snippet == "Postman on the way" }?.position
        AppDriver.waitUntil("pin at the reported position") { pin()?.latitude == 6.55 && pin()?.longitude == 3.36 }
        // A second report must move the same pin without reopening the screen.
        call("update-trackLatLong", mapOf("track_lat" to "6.57", "track_long" to "3.35"), courier)
        AppDriver.waitUntil("pin moved") { pin()?.latitude == 6.57 && pin()?.longitude == 3.35 }
    }

    /** Once the package waits for review, the customer rates the courier; all five ratings and a text are required. */
    @Test
    fun rateCourier() {
        val courier = courierWithTrip()
        loginCustomer()
        // After delivery, the package is listed under the Completed tab.
        val id = packageAt(courier, "to_pickup", "picked_up", "on_delivery", "delivered")
        val details = openFromTrackPackage("Completed (1)")
        click(details, R.id.llDDReview)
        click(details, R.id.tvConfirmReview)
        val rate = wait(RateAndReview::class.java)
        // Submitting with no ratings and no text must show the feedback dialog.
        click(rate, R.id.cvButton)
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.add_your_feedback)))
        dialogs().forEach { it.dismiss() }
        for ((bar, stars) in listOf(R.id.rbQualityOfPrice to 4f, R.id.rbResponsiveness to 3f, R.id.rbEfficiency to 5f, R.id.rbProfessionalism to 2f))
            rate.requireView().findViewById<RatingBar>(bar).rating = stars
        type(rate, R.id.etReview, "Careful and on time")
        click(rate, R.id.cvButton)
        // Read again from the server on each poll.
        val rating = { call("package-details", mapOf("package_id" to id)).getJSONObject("result").getJSONObject("rating_by_customer") }
        // optInt gives 0 while there is no rating id.
        AppDriver.waitUntil("rated") { rating().optInt("id") != 0 }
        assertEquals(3.5, rating().getDouble("overall"), 0.0)   // the mean of the four
    }
}
