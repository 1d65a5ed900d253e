package com.it.postman

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.it.postman.AppDriver.texts
import com.it.postman.AppDriver.waitFor
import com.it.postman.AppDriver.waitUntil
import com.it.postman.ui.*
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
import java.util.Calendar

/** Courier jobs: itineraries, trips, package requests, rating, earnings, location reports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourierJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        AppDriver.server.paymentsApproved = false
    }

    // ---------------- helpers: set-up against the server, then finding and tapping views ----------------

    private fun call(path: String, token: String, params: Map<String, String> = emptyMap()) =
            JSONObject(Accounts.post(path, params + ("token" to token), token))

    private fun token(email: String) = call("login", "", mapOf("email" to email, "password" to "secret1")).getJSONObject("result").getString("token")

    /** A courier with a city (the drawer gates need both); returns e-mail and token. */
    private fun courier(): Pair<String, String> {
        val email = Accounts.register("Cole", "Rider")
        val t = token(email)
        call("edit-profile", t, mapOf("travel_by" to "[{\"travel_type\":\"car\"}]", "city" to "Lagos", "state" to "Lagos", "country" to "Nigeria"))
        return email to t
    }

    private fun bank(t: String) = call("add-bankInfo", t, mapOf("first_name" to "Cole", "last_name" to "Rider", "account_number" to "0123456789", "payment_getway_type" to "paystack"))

    private fun trip(t: String, plate: String = "LAG-1", vararg extra: Pair<String, String>) = call("add-itinerary", t, mapOf(*extra, "vehicle_type" to "car", "license_plate_number" to plate,
            "vehicle_identification" to "Blue Corolla", "departure_location" to "Marina", "departure_city" to "Lagos",
            "departure_location_lat" to "6.45", "departure_location_long" to "3.39", "arrival_location" to "Garki", "arrival_city" to "Abuja",
            "arrival_location_lat" to "9.07", "arrival_location_long" to "7.39", "departure_date_time" to "2030-01-01 00:00:00",
            "departure_time" to "10AM - 11AM", "arrival_date_time" to "2030-01-02 00:00:00", "arrival_time" to "10AM - 11AM"))
            .getJSONObject("result").getString("id")

    /** A customer's package, open to all couriers unless sent to one courier's trip. */
    private fun pkg(t: String, item: String, lat: Double = 6.45, lng: Double = 3.39, courierId: String = "", tripId: String = "") =
            call("add-package", t, mapOf("item_name" to item, "weight" to "2", "receiver_name" to "Bola", "departure_location" to item,
                    "departure_location_lat" to "$lat", "departure_location_long" to "$lng", "arrival_location" to "Garki",
                    "arrival_location_lat" to "9.07", "arrival_location_long" to "7.39", "estimate_sending_cost" to "40",
                    "departure_date_time" to "2030-01-01 00:00:00", "arrival_date_time" to "2030-01-02 00:00:00",
                    "postman_id" to courierId, "itinerary_id" to tripId)).getJSONObject("result").getString("id")

    private fun status(t: String, path: String, key: String, id: String) = call(path, t, mapOf(key to id)).getJSONObject("result").getString("status")

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The rows of every list under root, laid out when the list has not been yet. */
    private fun rows(root: View): List<View> = all(root).filterIsInstance<RecyclerView>().flatMap { rv ->
        if (rv.childCount == 0 && (rv.adapter?.itemCount ?: 0) > 0) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 1920)
        }
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Taps the list row (or, failing that, the clickable group) whose texts contain [text]. */
    private fun tapRow(root: () -> View, text: String) {
        fun match(): View? = (rows(root()) + all(root()).filter { it is ViewGroup && it.hasOnClickListeners() && it.isShown })
                .firstOrNull { r -> texts(r).any { it.contains(text) } }
        try {
            waitUntil("row $text") { match() != null || false.also { all(root()).filterIsInstance<RecyclerView>().forEach { it.scrollBy(0, 300) } } }
        } catch (e: AssertionError) { throw AssertionError("no row $text in " + texts(root()) + " / " + dialogText()) }
        match()!!.performClick()
    }

    /** The top window (dialog or popup) on screen. */
    private fun top(): View {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val inst = g.getMethod("getInstance").invoke(null)
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(inst) as List<*>
        return views.last() as View
    }

    private fun menu(main: MainActivity, title: String) = tapRow({ main.findViewById(R.id.drawerLayout) }, title)

    private fun tap(main: MainActivity, text: String) = tapRow({ main.window.decorView }, text)

    private fun main(email: String) = Accounts.startLoggedIn(email).also { waitFor(it, Home::class.java) }

    private fun <T : View> MainActivity.v(id: Int): T = AppDriver.fragment(this)!!.requireView().findViewById(id)

    private fun type(main: MainActivity, id: Int, text: String) = main.v<EditText>(id).setText(text)

    /** Taps a view once the user can see it. */
    private fun click(main: MainActivity, id: Int) {
        waitUntil("view ${main.resources.getResourceEntryName(id)} shown") { main.v<View>(id).isShown }
        main.v<View>(id).performClick(); waitUntil { true }
    }

    private fun here(lat: Double, lng: Double) = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })

    private fun userId(t: String) = AppDriver.server.api.userByToken(t)!!["id"].toString()

    /** Picks the first entry of the CountrySearch list now showing whose text contains [text]. */
    private fun pick(text: String) = tapRow({ top() }, text)

    /** Sets the date in the date picker now showing and confirms it. */
    private fun date(daysAhead: Int) {
        waitUntil("date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog && ShadowDialog.getLatestDialog().isShowing }
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysAhead) }
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }

    /** Fills a place in AddressSearch: country, state, city from the pickers, then the street, and Done. */
    private fun address(main: MainActivity, state: String, city: String, street: String) {
        val search = waitFor(main, AddressSearch::class.java)
        search.requireView().findViewById<View>(R.id.rtCountry).performClick()
        pick("Nigeria"); pick(state); pick(city)
        search.requireView().findViewById<EditText>(R.id.etLocation).setText(street)
        search.requireView().findViewById<View>(R.id.tvDone).performClick()
        waitUntil("back from AddressSearch") { AppDriver.fragment(main) !is AddressSearch }
    }

    /** Departure tomorrow and arrival the day after, each in the given hourly slot. */
    private fun schedule(main: MainActivity, departure: String, arrival: String) {
        click(main, R.id.tvDateDeparture); date(1); click(main, R.id.tvTimeDeparture); pick(departure)
        click(main, R.id.tvDateArrival); date(2); click(main, R.id.tvTimeArrival); pick(arrival)
    }

    /** Opens a posted request from Find package, the device being in Lagos. */
    private fun openRequest(email: String, item: String): MainActivity {
        here(6.6018, 3.3515)
        val main = main(email)
        menu(main, "Find package")
        tap(main, item)
        waitFor(main, OrderDetails::class.java)
        shows(main, "Upcoming")
        return main
    }

    /** Waits until the package detail shows the status label. */
    private fun shows(main: MainActivity, label: String) = waitUntil(label) { AppDriver.fragment(main) is OrderDetails && texts(main.v(R.id.tvPackageStatus)) == listOf(label) }

    /** Pull-to-refresh on the screen showing. */
    private fun refresh(main: MainActivity) {
        val srl = main.v<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { true }
    }

    private fun dialogText() = texts(top()).joinToString(" | ")

    // ---------------- post / edit an itinerary ----------------

    /** A courier posts a car trip from Lagos to Abuja through the form; the server holds it and ThankYou shows. */
    @Test
    fun postCarItinerary() {
        val (email, t) = courier()
        val main = main(email)
        menu(main, "Post itinerary")
        waitFor(main, PostItinerary::class.java)
        click(main, R.id.rtvCar)
        type(main, R.id.etVehicleIdentification, "Blue Corolla")
        type(main, R.id.etLicensePlateNumber, "LAG-77")
        click(main, R.id.tvLocationDeparture); address(main, "Lagos", "Ikeja", "12 Allen Avenue")
        click(main, R.id.tvLocationArrival); address(main, "Federal Capital", "Abuja", "3 Garki Road")
        schedule(main, "10AM - 11AM", "09AM - 10AM")
        click(main, R.id.cvButton)
        waitFor(main, ThankYou::class.java)
        val trip = call("trip-list", t, mapOf("status" to "active")).getJSONArray("result").getJSONObject(0)
        assertEquals("car", trip.getString("vehicle_type"))
        assertEquals("LAG-77", trip.getString("license_plate_number"))
        assertEquals("Ikeja", trip.getString("departure_city"))
        assertEquals("Abuja", trip.getString("arrival_city"))
        assertEquals("10AM - 11AM", trip.getString("departure_time"))
    }

    /** A flight needs its ticket photo: picked from the gallery, cropped, uploaded; the trip then carries the file name. */
    @Test
    fun postFlightWithTicket() {
        val (email, t) = courier()
        val main = main(email)
        menu(main, "Post itinerary")
        waitFor(main, PostItinerary::class.java)
        click(main, R.id.rtvAirplane)
        type(main, R.id.etAirlineName, "Air Peace")
        type(main, R.id.etFlightNumber, "P4 7120")
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)  // as on a phone
        click(main, R.id.rivUploadTicket)
        top().findViewById<View>(R.id.tvGallery).performClick()
        val photo = java.io.File(app.filesDir, "ticket.png").apply {
            outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        val gallery = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        waitUntil("crop asked") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(main).nextStartedActivityForResult
        // The crop screen writes its output where it was told to.
        photo.copyTo(java.io.File(crop.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!.path!!), true)
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, Intent())
        waitUntil("ticket uploaded") { AppDriver.server.files.keys.any { it.startsWith("ticket/") } }
        click(main, R.id.tvLocationDeparture); address(main, "Lagos", "Ikeja", "Murtala Muhammed Airport")
        click(main, R.id.tvLocationArrival); address(main, "Federal Capital", "Abuja", "Nnamdi Azikiwe Airport")
        schedule(main, "08AM - 09AM", "10AM - 11AM")
        click(main, R.id.cvButton)
        waitFor(main, ThankYou::class.java)
        val trip = call("trip-list", t, mapOf("status" to "active")).getJSONArray("result").getJSONObject(0)
        assertEquals("aeroplane", trip.getString("vehicle_type"))
        assertEquals("P4 7120", trip.getString("flight_number"))
        assertTrue(trip.toString(), trip.getString("ticket").isNotEmpty() && AppDriver.server.files.containsKey("ticket/" + trip.getString("ticket")))
    }

    /** Posting with fields missing lists them in the validation dialog and sends nothing. */
    @Test
    fun postItineraryMissingFields() {
        val (email, t) = courier()
        val main = main(email)
        menu(main, "Post itinerary")
        waitFor(main, PostItinerary::class.java)
        click(main, R.id.rtvCar)
        type(main, R.id.etVehicleIdentification, "Blue Corolla")
        click(main, R.id.cvButton)
        val text = dialogText()
        assertTrue(text, text.contains("License plate number") && text.contains("Date departure"))
        assertEquals("No record found", call("trip-list", t, mapOf("status" to "active")).getString("message"))
    }

    /** Edit from the trip detail: the form comes filled, a new plate is saved on the same trip. */
    @Test
    fun editItinerary() {
        val (email, t) = courier()
        val id = trip(t, "OLD-1", "departure_pickup_status" to "yes", "arrival_deliver_status" to "no",
                "departure_street_number" to "12", "arrival_street_number" to "7", "bus_park_street_number" to "99")
        val main = main(email)
        menu(main, "My trips")
        tap(main, "Marina")
        waitFor(main, TripDetails::class.java)
        click(main, R.id.cvEdit)
        waitFor(main, PostItinerary::class.java)
        assertEquals("OLD-1", main.v<EditText>(R.id.etLicensePlateNumber).text.toString())
        type(main, R.id.etLicensePlateNumber, "NEW-2")
        // Dates and times are not restored from the trip: they are picked again.
        schedule(main, "10AM - 11AM", "09AM - 10AM")
        click(main, R.id.cvButton)
        val saved = { call("trip-detail", t, mapOf("id" to id)).getJSONObject("result") }
        waitUntil("plate saved") { saved().getString("license_plate_number") == "NEW-2" }
        assertEquals("yes" to "no", saved().getString("departure_pickup_status") to saved().getString("arrival_deliver_status"))
        assertEquals("12" to "7", saved().getString("departure_street_number") to saved().getString("arrival_street_number"))
        waitFor(main, TripDetails::class.java)
    }

    // ---------------- my trips, detail, start / complete / cancel, location reports ----------------

    /** My trips lists the trip; starting it arms the location alarm, which reports the position; completing stops it. */
    @Test
    fun startAndCompleteTripReportsLocation() {
        val (email, t) = courier()
        val id = trip(t)
        pkg(token(Accounts.register("Chi", "Buyer")), "Oyo radio", courierId = userId(t), tripId = id)  // Start shows once a trip has an order
        val main = main(email)
        menu(main, "My trips")
        waitFor(main, MyTrip::class.java)
        tap(main, "Marina")
        waitFor(main, TripDetails::class.java)
        click(main, R.id.cvStartTrip)
        waitUntil("on trip") { status(t, "trip-detail", "id", id) == "on_trip" }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        waitUntil("alarm armed") { alarms.scheduledAlarms.isNotEmpty() }
        // The device is at Ikeja; the alarm fires and its receiver sends that position.
        here(6.6018, 3.3515)
        app.sendBroadcast(alarms.scheduledAlarms.last().operation.let { shadowOf(it).savedIntent })
        waitUntil("position on server") { AppDriver.server.api.userByToken(t)!!["_track_lat"] == 6.6018 }
        // Back on the list, the trip now shows under Active; open it again and complete it.
        tap(main, "Marina")
        waitFor(main, TripDetails::class.java)
        click(main, R.id.cvTripComplete)
        waitUntil("completed") { status(t, "trip-detail", "id", id) == "completed" }
        waitUntil("alarm stopped") { alarms.scheduledAlarms.isEmpty() }
    }

    /** A posted trip can be cancelled from its detail. */
    @Test
    fun cancelTrip() {
        val (email, t) = courier()
        val id = trip(t)
        val main = main(email)
        menu(main, "My trips")
        tap(main, "Marina")
        waitFor(main, TripDetails::class.java)
        waitUntil("trip shown") { texts(main.v(R.id.tvLicensePlateNo)) == listOf("LAG-1") }
        assertTrue(texts(AppDriver.fragment(main)!!.requireView()).none { it in listOf("Title", "Message", "Retry") })
        click(main, R.id.cvCancelTrip)
        waitUntil("canceled") { status(t, "trip-detail", "id", id) == "canceled" }
    }

    // ---------------- open requests near me ----------------

    /** Find package lists open requests nearest the device first; another place picked in autocomplete re-sorts them. */
    @Test
    fun openRequestsNearMeAndElsewhere() {
        val cust = token(Accounts.register("Chi", "Buyer"))
        pkg(cust, "Abuja lamp", 9.07, 7.39)
        pkg(cust, "Lagos shoes", 6.60, 3.35)
        val (email, _) = courier()
        here(6.6018, 3.3515)
        val main = main(email)
        menu(main, "Find package")
        val list = waitFor(main, MyPackageList::class.java)
        waitUntil("rows") { rows(list.requireView()).size >= 2 }
        assertTrue(texts(rows(list.requireView())[0]).toString(), texts(rows(list.requireView())[0]).any { it.contains("Lagos shoes") })
        main.findViewById<View>(R.id.ivOptionHeaderRight).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val place = Place.builder().setName("Abuja").setLatLng(LatLng(9.07, 7.39)).build()
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Autocomplete.resultIntent(place))
        waitUntil("re-sorted") { rows(list.requireView()).firstOrNull()?.let { texts(it).any { s -> s.contains("Abuja lamp") } } == true }
    }

    // ---------------- handle a package request, rate the customer ----------------

    /** Accept, ask for payment, then (paid) pick up, on delivery, delivered with a note; then rate the customer. */
    @Test
    fun handlePackageRequestAndRateCustomer() {
        val custEmail = Accounts.register("Chi", "Buyer")
        val cust = token(custEmail)
        val (email, t) = courier()
        bank(t)
        val id = pkg(cust, "Ankara fabric")
        val main = openRequest(email, "Ankara fabric")
        click(main, R.id.cvAccept)
        waitUntil("accepted") { status(t, "package-details", "package_id", id) == "accepted" }
        shows(main, "Accepted")
        click(main, R.id.cvAccept)
        waitUntil("payment asked") { call("notification-list", cust).getJSONArray("result").toString().contains("Payment request") }
        // The customer pays (the test's own approval), then the courier goes on step by step.
        AppDriver.server.paymentsApproved = true
        call("braintree-payment", cust, mapOf("package_id" to id, "nonce_token" to "nonce-1"))
        AppDriver.server.paymentsApproved = false
        refresh(main)
        waitUntil("To pickup shows") { texts(main.v(R.id.cvAccept)).contains("To pickup") }
        for ((view, st, label) in listOf(Triple(R.id.cvAccept, "to_pickup", "Arrange Pickup"), Triple(R.id.cvAccept, "picked_up", "Picked Up"),
                Triple(R.id.cvDelivered, "on_delivery", "On Delivery"))) {
            click(main, view)
            waitUntil(st) { status(t, "package-details", "package_id", id) == st }
            shows(main, label)
        }
        waitUntil("Delivered button") { texts(main.v(R.id.cvDelivered)).contains("Delivered") }
        click(main, R.id.cvDelivered)
        waitUntil("note dialog") { all(top()).any { it is EditText } }
        (all(top()).first { it is EditText } as EditText).setText("Left with the gatekeeper")
        top().findViewById<View>(R.id.tvButton).performClick()
        waitUntil("delivered") { status(t, "package-details", "package_id", id) == "waiting_for_review" }
        assertEquals("Left with the gatekeeper", call("package-details", t, mapOf("package_id" to id)).getJSONObject("result").getString("delivered_note"))
        // Delivered, the package waits for review: the courier's "Confirm review" opens the single rating screen.
        shows(main, "Waiting For Review")
        click(main, R.id.llDDReview)  // opens the review section
        waitUntil("Confirm review") { main.v<View>(R.id.tvConfirmReview).isShown }
        click(main, R.id.tvConfirmReview)
        waitFor(main, RateAndReviewSingle::class.java)
        main.v<RatingBar>(R.id.rbOverAll).rating = 4f
        main.v<EditText>(R.id.etReview).setText("Polite customer")
        click(main, R.id.cvButton)
        waitUntil("rated") { call("package-details", t, mapOf("package_id" to id)).getJSONObject("result").getJSONObject("rating_by_courier").optInt("id") != 0 }
    }

    /** Accepting without a bank account asks for one first (AddBankInfo opens, nothing is accepted). */
    @Test
    fun acceptAsksForBankAccountFirst() {
        val cust = token(Accounts.register("Chi", "Buyer"))
        val (email, t) = courier()
        val id = pkg(cust, "Wall clock")
        val main = openRequest(email, "Wall clock")
        click(main, R.id.cvAccept)
        waitUntil("confirm dialog") { dialogText().contains("bank", ignoreCase = true) }
        top().findViewById<View>(R.id.tvButton2).performClick()
        waitFor(main, AddBankInfo::class.java)
        assertEquals("posted", status(t, "package-details", "package_id", id))
    }

    /** Accepting a package another courier took first shows the server's refusal; the package stays theirs. */
    @Test
    fun acceptTakenPackageIsRefused() {
        val cust = token(Accounts.register("Chi", "Buyer"))
        val (email, t) = courier()
        bank(t)
        val id = pkg(cust, "Rice bag")
        val main = openRequest(email, "Rice bag")
        val other = courier().second
        call("update-package-status", other, mapOf("package_id" to id, "status" to "accepted", "user_type" to "courier"))
        click(main, R.id.cvAccept)
        waitUntil("refusal") { dialogText().contains("assigned to another courier") }
        assertEquals(userId(other), call("package-details", cust, mapOf("package_id" to id)).getJSONObject("result").getString("postman_id"))
    }

    /** A request sent to the courier's trip can be rejected. */
    @Test
    fun rejectPackageRequest() {
        val cust = token(Accounts.register("Chi", "Buyer"))
        val (email, t) = courier()
        val tripId = trip(t)
        val courierId = userId(t)
        val id = pkg(cust, "Oyo radio", courierId = courierId, tripId = tripId)
        val main = main(email)
        menu(main, "My trips")
        tap(main, "Marina")
        waitFor(main, TripDetails::class.java)
        tap(main, "Oyo radio")
        waitFor(main, OrderDetails::class.java)
        waitUntil("Reject shows") { main.v<View>(R.id.cvReject).isShown }
        click(main, R.id.cvReject)
        waitUntil("rejected") { status(t, "package-details", "package_id", id) == "rejected" }
    }

    /** My requests counts the courier's requests on its tabs and opens one. */
    @Test
    fun myRequestsByStatus() {
        val cust = token(Accounts.register("Chi", "Buyer"))
        val (email, t) = courier()
        pkg(cust, "Tin of paint", courierId = userId(t))
        val main = main(email)
        menu(main, "My requests")
        waitUntil("tabs") { AppDriver.fragment(main) is MYPackage && texts(main.v(R.id.tabs)).contains("Active (1)") }
        tap(main, "Tin of paint")
        waitFor(main, OrderDetails::class.java)
    }

    // ---------------- earnings and statistics ----------------

    /** Total earnings shows what a delivered, paid package earned; each period picked from the menu asks the server again. */
    @Test
    fun earningsForEachPeriod() {
        val cust = token(Accounts.register("Chi", "Buyer"))
        val (email, t) = courier()
        val id = pkg(cust, "Lagos shoes")
        call("update-package-status", t, mapOf("package_id" to id, "status" to "accepted", "user_type" to "courier"))
        AppDriver.server.paymentsApproved = true
        call("braintree-payment", cust, mapOf("package_id" to id, "nonce_token" to "nonce-1"))
        AppDriver.server.paymentsApproved = false
        for (st in listOf("to_pickup", "picked_up", "on_delivery", "delivered"))
            call("update-package-status", t, mapOf("package_id" to id, "status" to st, "user_type" to "courier"))
        val main = main(email)
        menu(main, "Total earnings")
        waitFor(main, Statics::class.java)
        waitUntil("earning") { main.v<TextView>(R.id.tvMonthAmount).text.contains("40") }
        assertEquals("1", main.v<TextView>(R.id.tvTotalCompletedJobs).text.toString())
        for (period in listOf("Week", "Month", "Year")) {
            click(main, R.id.tvContent)
            tapOn(top(), period)
            waitUntil(period) { main.v<TextView>(R.id.tvEarningMonthConstant).text.toString() == "Earning in $period" &&
                    main.v<TextView>(R.id.tvMonthAmount).text.contains("40") }
        }
    }

    private fun tapOn(root: View, text: String) { all(root).first { texts(it) == listOf(text) && it.hasOnClickListeners() }.performClick(); waitUntil { true } }
}
