/*
 * Drives the main screen end to end under Robolectric against the app's HTTP server. Each test
 * sets up server state with Accounts posts or direct HTTP calls, starts MainActivity either logged
 * in or as a guest, clicks views, and polls with AppDriver.waitUntil until the screen, which loads
 * asynchronously, matches. The private helpers keep no state of their own: they read whichever
 * activity, RecyclerView or latest dialog is current, so a dialog helper must run after the click
 * that shows the dialog. Guest runs go through Welcome's Skip and then relaunch the recorded
 * intent by hand, because Robolectric records started activities rather than starting them. Server
 * data is shared between tests, so values other tests can change are compared with the server's
 * own answer, and the FAQ entries added here are removed in a finally block.
 */
package com.it.postman

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.share.widget.ShareDialog
import com.it.postman.ui.AboutUs
import com.it.postman.ui.BecomeDeliveryBoy
import com.it.postman.ui.FaqDetails
import com.it.postman.ui.FaqList
import com.it.postman.ui.Home
import com.it.postman.ui.Notification
import com.it.postman.ui.Profile
import com.it.postman.ui.Share
import com.it.postman.ui.Support
import com.it.postman.ui.TCPP
import com.it.postman.ui.Welcome
import com.it.postman.util.AppSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Main screen, drawer, profile, notifications, information pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainJobsTest {

    /**
     * Posts to the server's login endpoint and returns its "result" object, which holds the id,
     * token and counts; it relies on the account having been registered with the password
     * "secret1".
     */
    private fun login(email: String) =
        JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret1"))).getJSONObject("result")

    /**
     * Plain HTTP GET made outside the app, with the token in a "token" header. HttpURLConnection
     * throws when inputStream is read after an error code, so codes of 300 and up are read from
     * errorStream and their JSON body is still parsed.
     */
    private fun get(path: String, token: String) = (java.net.URL(AppDriver.server.baseUrl + path).openConnection() as java.net.HttpURLConnection)
        .let { it.setRequestProperty("token", token); JSONObject((if (it.responseCode < 300) it.inputStream else it.errorStream).bufferedReader().readText()) }

    /** A new user to whom another user sent [requests] package requests (each leaves a notification). */
    private fun userWithRequests(requests: Int): String {
        val me = Accounts.register("Ada")
        val myId = login(me).getString("id")
        val sender = login(Accounts.register("Bola")).getString("token")
        val pkg = mapOf("item_name" to "Shoes", "weight" to "2", "departure_location" to "Ikeja", "arrival_location" to "Yaba", "receiver_name" to "Chi")
        // Each of these packages names the new user as postman_id, so add-package stores it as
        // posted and adds one unread notice for that user; with requests = 2 the user gets a
        // request count of 2 and two notices.
        repeat(requests) { Accounts.post("add-package", pkg + ("postman_id" to myId), sender) }
        // It has no postman_id and its sender is another user, so it counts as an open request for
        // the new user; this keeps the "Find package" badge at 1 or more.
        Accounts.post("add-package", pkg, sender)   // one open request, for nobody in particular
        return me
    }

    private fun startAsGuest(): MainActivity {
        val start = AppDriver.start().get()
        val skip = AppDriver.waitFor(start, Welcome::class.java).requireView().findViewById<View>(R.id.tvSkip)
        // The Skip view is found at once, but its click listener is attached later, so a click
        // made before then would do nothing.
        AppDriver.waitUntil("skip enabled") { skip.hasOnClickListeners() }
        skip.performClick()
        // Robolectric only records this intent, so MainActivity is built from it by hand and
        // receives the same extras the app sent.
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun drawerRow(main: MainActivity, title: String): View {
        // rows() sees only the children the RecyclerView has laid out, not every adapter item; the
        // tall screen set in @Config lets more of the drawer lay out at once.
        fun find() = rows(main.findViewById(R.id.rvList)).firstOrNull { it.findViewById<TextView>(R.id.tvTitle)?.text == title }
        // Rows are bound after the adapter receives its data, so the lookup is polled, and find()
        // runs again afterwards to return the view that is current.
        AppDriver.waitUntil("drawer row $title") { find() != null }
        return find()!!
    }

    /** The drawer's rows (the drawer itself stays INVISIBLE here: its slide-in animation runs on draw). */
    private fun drawerTexts(main: MainActivity) = rows(main.findViewById(R.id.rvList)).flatMap { AppDriver.texts(it) }

    private fun openFromDrawer(main: MainActivity, title: String) = drawerRow(main, title).performClick()

    /**
     * Throws if no dialog has been shown yet, because getLatestDialog then gives null; callers
     * click or wait before calling this.
     */
    private fun dialogTexts(): List<String> = AppDriver.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * These tests use tvButton2 of the latest dialog as the confirming button, for delete and for
     * becoming a courier.
     */
    private fun clickDialogYes() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton2).performClick()

    /**
     * Returns the children in their current layout order, which stops matching adapter positions
     * once the list has scrolled.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }

    /** The home screen greets the logged-in user by first name, and a guest after Skip. */
    @Test
    fun homeGreetsUserOrGuest() {
        val guest = startAsGuest()
        assertEquals("Welcome! Guest", AppDriver.waitFor(guest, Home::class.java).requireView().findViewById<TextView>(R.id.tvWelcome).text)
        // A guest tapping "Send a new package" is told to log in.
        AppDriver.fragment(guest)!!.requireView().findViewById<View>(R.id.llSendPackage).performClick()
        // The dialog appears during the click itself, so its texts are read without waiting.
        assertTrue(dialogTexts().contains("You need to login first"))

        val main = Accounts.startLoggedIn(Accounts.register("Ada"))
        assertEquals("Welcome! Ada", AppDriver.waitFor(main, Home::class.java).requireView().findViewById<TextView>(R.id.tvWelcome).text)
    }

    /** The drawer lists its items, the header shows the user, and badges carry the user's counts. */
    @Test
    fun drawerShowsItemsAndBadges() {
        val email = userWithRequests(2)
        val myId = login(email).getString("id")
        // Both messages come from one sender while the user is not connected to chat, so the
        // server stores them as not received; chat_count counts distinct senders, which gives the
        // Chat badge 1 rather than 2.
        ChatJobsTest.Peer(Accounts.register("Bola")).apply { send(myId, "Hello"); send(myId, "Still there?"); socket.disconnect() }
        val main = Accounts.startLoggedIn(email)
        AppDriver.waitFor(main, Home::class.java).requireView().findViewById<View>(R.id.ivDrawerToggle).performClick()
        val texts = drawerTexts(main)
        assertTrue(texts.toString(), texts.containsAll(listOf("Ada", email, "Itinerary", "Post itinerary", "Find package", "My requests",
            "My trips", "Send a new package", "Track package", "Total earnings", "Chat", "Notification", "Support", "About us", "Share", "Logout")))
        // A hidden badge reads as "", so a count that hides tvCount is compared as empty text.
        fun badge(title: String) = drawerRow(main, title).findViewById<TextView>(R.id.tvCount).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
        // Other tests post open packages too, so the expected count is read from a fresh login
        // instead of being fixed.
        assertEquals(login(email).getString("open_request_count"), badge("Find package"))   // open requests are shared by all users
        assertEquals("2", badge("My requests"))
        assertEquals("2", badge("Notification"))
        assertEquals("1", badge("Chat"))   // one chat with messages not yet received
    }

    /** Drawer gates: a guest is told to log in; a customer opening a courier page is offered to become one. */
    @Test
    fun drawerGatesGuestsAndCustomers() {
        val guest = startAsGuest()
        AppDriver.waitFor(guest, Home::class.java)
        guest.toggleNavigation()
        // The drawer is opened directly, and the wait for the login row (R.string.login_sm)
        // confirms that the guest version of the drawer is bound before any row is clicked.
        AppDriver.waitUntil("drawer rows") { drawerTexts(guest).contains(guest.getString(R.string.login_sm)) }
        openFromDrawer(guest, "Notification")
        AppDriver.waitUntil("login dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogTexts().contains("You need to login first"))
        // The gate keeps the guest on Home and does not open the notification page.
        assertTrue(AppDriver.fragment(guest) is Home)

        val main = Accounts.startLoggedIn(Accounts.register("Ada"))
        AppDriver.waitFor(main, Home::class.java)
        // The server registers new users with user_type customer, so a courier page such as My
        // trips offers to make them a courier instead of opening.
        openFromDrawer(main, "My trips")
        AppDriver.waitUntil("offer dialog") { dialogTexts().contains(main.getString(R.string.become_delivery_boy_message)) }
        clickDialogYes()
        AppDriver.waitFor(main, BecomeDeliveryBoy::class.java)
    }

    /** Logout from the drawer clears the session and goes back to the welcome screen. */
    @Test
    fun logoutReturnsToWelcome() {
        val main = Accounts.startLoggedIn(Accounts.register("Ada"))
        AppDriver.waitFor(main, Home::class.java)
        openFromDrawer(main, "Logout")
        // The session is cleared as soon as Logout is clicked; the start intent is then built by
        // hand to check that it lands on Welcome.
        assertNull(AppSession.getInstance(main).user)
        assertTrue(main.isFinishing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StartActivity::class.java.name, intent.component!!.className)
        val start = Robolectric.buildActivity(StartActivity::class.java, intent).setup().get()
        AppDriver.waitFor(start, Welcome::class.java)
    }

    /** The avatar opens the profile of the session user; its Logout also leaves. */
    @Test
    fun profileShowsSessionUser() {
        val email = Accounts.register("Ada", "Okafor", mapOf("country_code" to "234"))   // digits, as the app sends it
        Accounts.post("add-package", mapOf("item_name" to "Shoes", "weight" to "2", "departure_location" to "Ikeja",
            "arrival_location" to "Yaba", "receiver_name" to "Chi"), login(email).getString("token"))
        val main = Accounts.startLoggedIn(email)
        val user = AppSession.getInstance(main).user!!
        AppDriver.waitFor(main, Home::class.java).requireView().findViewById<View>(R.id.ivImage).performClick()
        val profile = AppDriver.waitFor(main, Profile::class.java)
        val texts = AppDriver.texts(profile.requireView())
        // The phone appears as "+", the stored country-code digits and a space before the mobile
        // number; "1" is the single package posted above, counted as the user's total orders, and
        // "No reviews" holds because nobody has rated the user.
        assertTrue(texts.toString(), texts.containsAll(listOf("Ada", user.memberId, "+234 " + user.mobile, email, "Become a courier",
            "No reviews", "1", "Total orders")))
        // The server builds member_id as "PM" followed by the id padded to five digits, so id 7
        // gives PM00007.
        assertTrue(user.memberId.startsWith("PM"))
        profile.requireView().findViewById<View>(R.id.tvLogout).performClick()
        assertNull(AppSession.getInstance(main).user)
        // nextStartedActivity removes the intent it returns, so it can be read only once.
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** The notification centre lists the user's notices; one is deleted, then all are selected and deleted. */
    @Test
    fun notificationsListDeleteOneAndAll() {
        val email = userWithRequests(3)
        val main = Accounts.startLoggedIn(email)
        val token = AppSession.getInstance(main).user!!.token
        AppDriver.waitFor(main, Home::class.java)
        openFromDrawer(main, "Notification")
        val page = AppDriver.waitFor(main, Notification::class.java).requireView()
        val rv = page.findViewById<RecyclerView>(R.id.rvList)
        // Listing notices makes the server mark every one of them read, which is why the unread
        // count checked next is 0.
        AppDriver.waitUntil("3 notices") { rv.childCount == 3 }
        assertTrue(AppDriver.texts(rv).toString(), AppDriver.texts(rv).containsAll(listOf("New package request", "Bola Okafor sent you a package request")))
        assertEquals(0, AppSession.getInstance(main).user!!.notificationCount)   // seen: the badge is cleared

        rows(rv)[0].findViewById<View>(R.id.ivRemove).performClick()
        clickDialogYes()
        AppDriver.waitUntil("2 notices") { rv.childCount == 2 }
        // The count is checked on the server and not only in the list, so the removed row must
        // have been sent as a real delete.
        assertEquals(2, get("notification-list", token).getJSONArray("result").length())

        page.findViewById<View>(R.id.tvSelect).performClick()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tvSelectedAll).visibility)
        // A ticked row keeps its tick when it is bound again, as after scrolling away and back.
        val tick = { rows(rv)[0].findViewById<android.widget.CheckBox>(R.id.cbSelect) }
        AppDriver.waitUntil("checkboxes") { rows(rv).isNotEmpty() && tick().isShown }
        tick().performClick()
        rv.adapter!!.notifyItemChanged(0)
        // notifyItemChanged rebinds row 0 in place, and waiting for !isLayoutRequested lets that
        // rebind finish before isChecked is read.
        AppDriver.waitUntil("row bound again") { !rv.isLayoutRequested && rows(rv).size == 2 }
        assertTrue(tick().isChecked)
        page.findViewById<View>(R.id.tvSelectedAll).performClick()
        // Only the two remaining notices exist, so every one of them is laid out and must be
        // ticked.
        AppDriver.waitUntil("all ticked") { rows(rv).isNotEmpty() && rows(rv).all { it.findViewById<android.widget.CheckBox>(R.id.cbSelect).isChecked } }
        page.findViewById<View>(R.id.ivDelete).performClick()
        AppDriver.waitUntil("empty state") { page.findViewById<TextView>(R.id.tvMessage).let { it.isShown && it.text == "No record found" } }
        // With no notices left, the server's list call returns "No record found" with status 400
        // instead of an empty array.
        assertEquals(400, get("notification-list", token).getInt("status"))
    }

    /** A support message is sent with the user's name and e-mail; an empty one is stopped first. */
    @Test
    fun supportMessageSent() {
        val main = Accounts.startLoggedIn(Accounts.register("Ada"))
        AppDriver.waitFor(main, Home::class.java)
        openFromDrawer(main, "Support")
        val page = AppDriver.waitFor(main, Support::class.java).requireView()
        // The message field is still empty, so the app stops the send itself with a dialog holding
        // R.string.message.
        page.findViewById<View>(R.id.cvButton).performClick()
        assertTrue(dialogTexts().toString(), dialogTexts().contains(main.getString(R.string.message)))
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(AppDriver.fragment(main) is Support)

        page.findViewById<EditText>(R.id.etMessage).setText("My parcel is late")
        // The server rejects a support post that lacks name, email or message, so this succeeds
        // only if the app fills name and e-mail from the session; the thank-you text is the
        // server's reply.
        page.findViewById<View>(R.id.cvButton).performClick()
        AppDriver.waitFor(main, Home::class.java)
        assertTrue(AppDriver.texts(main.window.decorView).contains("Thank you for contacting us. We will get back to you soon."))
    }

    /** A guest opens About us (server's details), the terms page, then the FAQ: list, search (none found, found), detail. */
    @Test
    fun aboutUsAndFaq() {
        val main = startAsGuest()
        AppDriver.waitFor(main, Home::class.java)
        openFromDrawer(main, "About us")
        val about = AppDriver.waitFor(main, AboutUs::class.java).requireView()
        // The about details come from the server, and llMain is shown only once they have arrived.
        AppDriver.waitUntil("about details") { about.findViewById<View>(R.id.llMain).isShown }
        assertTrue(AppDriver.texts(about).containsAll(listOf("12 Marina Road, Lagos, Nigeria", "https://postman.example", "+2348000000000", "support@postman.example")))

        about.findViewById<View>(R.id.cvTermsOfServices).performClick()
        val terms = AppDriver.waitFor(main, TCPP::class.java).requireView()
        AppDriver.waitUntil("terms") { terms.findViewById<TextView>(R.id.tvTCPP).text.contains("Customers must describe parcels truthfully.") }
        main.onBackPressed()
        AppDriver.waitFor(main, AboutUs::class.java)

        about.findViewById<View>(R.id.cvFaq).performClick()
        val faq = AppDriver.waitFor(main, FaqList::class.java).requireView()
        val rv = faq.findViewById<RecyclerView>(R.id.rvList)
        // The server's FAQ search matches the text in either the question or the answer, ignoring
        // case.
        AppDriver.waitUntil("4 questions") { rv.childCount == 4 }
        assertTrue(AppDriver.texts(rv).contains("How do I send a parcel?"))
        val search = faq.findViewById<EditText>(R.id.etSearch)
        search.setText("zzz")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // When nothing matches, the server answers "No record found" as an error, and the page
        // shows that text in tvMessage.
        AppDriver.waitUntil("no result") { faq.findViewById<TextView>(R.id.tvMessage).let { it.isShown && it.text == "No record found" } }
        search.setText("pay")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppDriver.waitUntil("search result") { AppDriver.texts(rv) == listOf("When do I pay?") }

        rows(rv)[0].performClick()
        val detail = AppDriver.waitFor(main, FaqDetails::class.java).requireView()
        assertEquals("When do I pay?", detail.findViewById<TextView>(R.id.tvQuestion).text.toString())
        assertEquals("After a courier accepts your parcel, pay by card before pickup.", detail.findViewById<TextView>(R.id.tvAnswer).text.toString().trim())

        // A full first page of 30 is followed, on scrolling to its end, by the rest from offset 30.
        @Suppress("UNCHECKED_CAST") val questions = AppDriver.server.api.data["faq"] as MutableList<Any?>
        val added = (1..30).map { mapOf("question" to "Question $it", "answer" to "Answer $it") }
        // This is the same list the server's faq endpoint filters, so 4 + 30 = 34 entries now
        // exist.
        questions.addAll(added)
        try {
            main.onBackPressed()
            AppDriver.waitUntil("faq list") { AppDriver.fragment(main) is FaqList }
            search.setText("")
            // An empty search reloads the whole list from offset 0.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            AppDriver.waitUntil("first page") { rv.adapter!!.itemCount == 30 }
            rv.scrollToPosition(29)
            // scrollBy runs on every poll, so the list keeps reaching its end until the next page
            // arrives and itemCount grows from 30 to 34.
            AppDriver.waitUntil("second page") { rv.scrollBy(0, 2000); rv.adapter!!.itemCount == 34 }
        } finally {
            // Removing the added entries even when a wait fails keeps the shared FAQ data at four
            // entries for other tests.
            questions.removeAll(added)
        }
    }

    /** A guest opens Share; Facebook, SMS and "more" carry the server's share text and link. */
    @Test
    fun shareOffersTargets() {
        val main = startAsGuest()
        AppDriver.waitFor(main, Home::class.java)
        // The expected text and link are the urls the app stored in its session, so the checks
        // below confirm that the app passes them on unchanged.
        val urls = AppSession.getInstance(main).urls!!
        openFromDrawer(main, "Share")
        val page = AppDriver.waitFor(main, Share::class.java).requireView()
        assertTrue(AppDriver.texts(page).containsAll(listOf("Facebook", "WhatsApp", "E-mail", "Twitter", "SMS")))

        page.findViewById<View>(R.id.ivFacebook).performClick()
        assertEquals(urls.shareLinkAndroid, ShareDialog.lastShared.contentUrl.toString())
        page.findViewById<View>(R.id.ivMessage).performClick()
        // Each nextStartedActivity call consumes one intent, so the SMS intent and the "more"
        // intent are read in the order of the clicks.
        val sms = shadowOf(main).nextStartedActivity
        assertEquals("sms:", sms.data.toString())
        // The body is the share message and the Android link joined by a single space.
        assertEquals("${urls.shareMsg} ${urls.shareLinkAndroid}", sms.getStringExtra("sms_body"))
        page.findViewById<View>(R.id.ivMore).performClick()
        val more = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, more.action)
        assertEquals("${urls.shareMsg} ${urls.shareLinkAndroid}", more.getStringExtra(Intent.EXTRA_TEXT))
    }
}
