/*
 * Drives the app's account screens under Robolectric as a user would: it registers through
 * Accounts, opens Profile, clicks, types, answers dialogs and started activities. It then checks
 * three places for the outcome: the records in AppDriver.server, the on-device AppSession, and the
 * text on screen. Most helpers act on the current fragment from AppDriver.fragment and then block
 * in waitUntil or waitFor until the UI or server reaches the expected state. Photo flows run from
 * the camera or gallery result to the crop result to the upload. Before answering each started
 * activity, the test writes a real JPEG at the path the app reads.
 */
package com.it.postman

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.it.postman.AppDriver.texts
import com.it.postman.AppDriver.waitFor
import com.it.postman.AppDriver.waitUntil
import com.it.postman.ui.*
import com.it.postman.util.AppSession
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Profile, photo and ID, password, courier profile, bank account, reviews. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {
    /**
     * Runs before every test. It reaches the private static field "sCache" by reflection and
     * empties it, so the next FileProvider lookup rebuilds its roots from the current test's
     * directories instead of an earlier test's.
     */
    @org.junit.Before
    fun forgetFileRoots() {   // FileProvider caches its roots statically; each test has its own data dir
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Calls AppSession.getInstance on every read rather than keeping a reference, so each
     * assertion sees whatever the app has written since.
     */
    private val session get() = AppSession.getInstance(RuntimeEnvironment.getApplication())
    /**
     * Returns the first server-side user map whose "email" matches, and throws
     * NoSuchElementException if none does. Assertions read fields by the server's own keys, such
     * as "_password" or "_travel_by".
     */
    private fun serverUser(email: String) = AppDriver.server.api.users.values.first { it["email"] == email }
    /**
     * Logs in with "secret1" and pulls result.token from the JSON reply. It works only while the
     * account still has that password, and it throws JSONException if the reply lacks either key.
     */
    private fun token(email: String) =
        JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret1"))).getJSONObject("result").getString("token")

    /**
     * Grants camera, storage, location and phone-state permissions up front, so the app's
     * permission checks pass without showing a request.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)

    /** Logs in as a new user (optionally a courier) and opens Profile from the Home avatar. */
    private fun profile(extra: Map<String, String> = emptyMap(), courier: Boolean = false): Pair<MainActivity, String> {
        // The returned email identifies the account in later lookups. With "+", keys in extra
        // replace the default profile_image or add to it, e.g. "country_code" to "+1".
        val email = Accounts.register(extra = mapOf("profile_image" to "/sdcard/face.jpg") + extra)
        // A courier is made server-side before the app starts, by sending "about" and a JSON
        // travel_by array with the user's token. The app therefore loads a courier profile at
        // login.
        if (courier) Accounts.post("edit-profile", mapOf("about" to "I drive", "travel_by" to """[{"travel_type":"car"}]"""), token(email))
        // Permissions are granted before startLoggedIn, so they are in place when the activity
        // first starts.
        grant()
        val main = Accounts.startLoggedIn(email)
        waitFor(main, Home::class.java).requireView().findViewById<View>(R.id.ivImage).performClick()
        waitFor(main, Profile::class.java)
        return main to email
    }

    /**
     * Looks the id up in the currently shown fragment only. The !! throws if no fragment is
     * current yet.
     */
    private fun click(main: MainActivity, id: Int) = AppDriver.fragment(main)!!.requireView().findViewById<View>(id).performClick()
    /**
     * setText fires the field's text watchers just as typed input would, so validation sees the
     * value.
     */
    private fun type(main: MainActivity, id: Int, text: String) = AppDriver.fragment(main)!!.requireView().findViewById<EditText>(id).setText(text)
    /**
     * Reads only the newest dialog, and only while it is showing. A dismissed or missing dialog
     * yields an empty list, so waits keep polling instead of failing.
     */
    private fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { texts(it.window!!.decorView) } ?: emptyList()
    /**
     * Matches by substring, so "Country" is satisfied by any dialog text that contains it.
     */
    private fun waitDialog(text: String) = waitUntil("dialog '$text'") { dialogTexts().any { it.contains(text) } }

    /** Picks a row in the open CountrySearch dialog (countries, states, cities, banks). */
    private fun pick(name: String) {
        // The picker opens after the click has been processed, so this waits for a showing dialog
        // that actually holds the rvList list.
        waitUntil("picker") { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog().findViewById<View>(R.id.rvList) != null }
        val d: Dialog = ShadowDialog.getLatestDialog()
        val rv = d.findViewById<RecyclerView>(R.id.rvList)
        var row: View? = null
        // Rows are recomputed on every poll because the RecyclerView binds children only after
        // layout. Only attached children are searched, and a row must have a text exactly equal to
        // name.
        waitUntil("row $name") {
            row = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).contains(name) }
            row != null
        }
        row!!.performClick()
        waitUntil { true }
    }

    /** A picture as the camera or a crop tool writes it: a real JPEG larger than the app keeps. */
    private fun writeJpeg(path: String) = File(path).apply { parentFile?.mkdirs() }.outputStream().use {
        // Draws a solid 2400x1600 bitmap and saves it as a quality-95 JPEG. The 2400 width is what
        // lets the tests observe the app scaling images down to 1024.
        Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 95, it)
    }

    /** Answers the latest startActivityForResult as Android would. */
    private fun answer(main: MainActivity, data: Intent? = null): Intent {
        // Waits for a pending startActivityForResult. It then pops that request, which removes it
        // from the queue, and delivers RESULT_OK with data. The started intent is returned so
        // callers can check its action.
        waitUntil("started for result") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, data)
        waitUntil { true }
        return started
    }

    /** Waits until the app has the upload's answer (its progress dialog is gone) and returns the stored name. */
    private val filesBefore = AppDriver.server.files.keys.toSet()
    private fun uploaded(type: String): String {
        // Keeps only keys under "$type/" that did not exist in the snapshot, e.g. "user/ab12.jpg"
        // for type "user".
        fun new() = AppDriver.server.files.keys.filter { it.startsWith("$type/") && it !in filesBefore }
        // Waiting for the progress dialog as well as the file means the app has already handled
        // the upload response when the test goes on.
        waitUntil("$type upload") { new().isNotEmpty() && ShadowDialog.getShownDialogs().none { it is com.it.postman.dialog.DialogProgress && it.isShowing } }
        // single() throws unless exactly one new file of this type exists. The prefix is stripped
        // so the result can be compared with the name stored in the user record.
        return new().single().removePrefix("$type/")
    }

    private fun uploadedImage(type: String, name: String): Bitmap {
        // The !! fails fast if nothing was stored under that key. decodeByteArray returns null for
        // bytes it cannot decode.
        val bytes = AppDriver.server.files["$type/$name"]!!
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    @Test
    fun editNameAndAddressUpdatesSessionAndDrawer() {
        val (main, email) = profile()
        click(main, R.id.ivProfileEdit)
        waitFor(main, EditProfile::class.java)
        type(main, R.id.etFirstName, "Grace")
        // Clearing the postal code, with no address chosen yet, triggers the client-side check
        // that opens a dialog mentioning Country.
        type(main, R.id.etPostalCode, "")
        click(main, R.id.cvButton)
        waitDialog("Country")   // no address yet, no postal code: caught before any request
        // The server still has the registered first name, which confirms nothing was sent.
        assertEquals("Ada", serverUser(email)["first_name"])
        ShadowDialog.getLatestDialog().dismiss()

        click(main, R.id.llLocation)
        waitFor(main, AddressSearch::class.java)
        click(main, R.id.rtCountry)
        // Each pick must open the next level's list (country, then state, then city), because pick
        // first waits for a showing dialog with rvList.
        pick("Nigeria"); pick("Lagos"); pick("Ikeja")
        type(main, R.id.etLocation, "Allen Avenue")
        type(main, R.id.etStreet, "12")
        click(main, R.id.tvDone)
        val edit = waitFor(main, EditProfile::class.java)
        // The screen joins the address parts as street, location, city, state, country: "12" and
        // "Allen Avenue" become "12, Allen Avenue, Ikeja, Lagos, Nigeria".
        assertEquals("12, Allen Avenue, Ikeja, Lagos, Nigeria", edit.requireView().findViewById<TextView>(R.id.tvLocation).text.toString())
        type(main, R.id.etPostalCode, "100271")
        click(main, R.id.cvButton)
        waitFor(main, Profile::class.java)
        val u = serverUser(email)
        // The street field is stored as apt_floor and the location field as location.
        assertEquals(listOf("Grace", "Ikeja", "Lagos", "Nigeria", "100271", "12", "Allen Avenue"),
            listOf(u["first_name"], u["city"], u["state"], u["country"], u["postal_code"], u["apt_floor"], u["location"]))
        assertEquals("Ikeja", session.user!!.city)
        assertTrue(texts(AppDriver.fragment(main)!!.requireView()).contains("Grace"))
        // main.findViewById returns the first rvList in the activity's hierarchy, which here is
        // the drawer's menu list.
        val drawer = main.findViewById<RecyclerView>(R.id.rvList)
        main.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawerLayout).openDrawer(androidx.core.view.GravityCompat.START)
        // Drawer rows are bound after the drawer opens, so their texts are polled until the new
        // first name shows up.
        waitUntil("drawer shows the new name") { (0 until drawer.childCount).flatMap { texts(drawer.getChildAt(it)) }.contains("Grace") }
    }

    @Test
    fun profilePhotoFromCameraIsCompressedAndUploaded() {
        val (main, email) = profile()
        click(main, R.id.ivProfileEdit)
        waitFor(main, EditProfile::class.java)
        click(main, R.id.llChangeImage)
        val photo = waitFor(main, ChangePhoto::class.java)
        click(main, R.id.cvCamera)
        // The camera intent is awaited before writing the photo, so picturePath is read only after
        // the click that starts the camera.
        waitUntil("camera") { shadowOf(main).peekNextStartedActivityForResult() != null }
        writeJpeg(photo.picturePath)
        // The first answer goes to the capture request, and the crop request follows it. Each file
        // is written before its answer because the app reads the file when the result arrives.
        assertEquals("android.media.action.IMAGE_CAPTURE", answer(main).action)
        writeJpeg(session.cropImagePath)
        assertEquals("com.android.camera.action.CROP", answer(main).action)
        val name = uploaded("user")
        // A 2400-wide source must come back exactly 1024 wide after the app's compression.
        assertEquals(1024, uploadedImage("user", name).width)
        // The uploaded name reaches the server record and the session only after Save, not at
        // upload time.
        click(main, R.id.tvSave)
        waitFor(main, EditProfile::class.java)
        assertEquals(name, serverUser(email)["image"])
        assertEquals(name, session.user!!.image)
    }

    /** Stands in for the phone's media store, so a gallery pick resolves to a file as on a device. */
    class MediaStoreStandIn : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, projection and selection. It returns a cursor with one row (_id 7,
         * _data = path) when path is set, and an empty cursor otherwise.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id", "_data")).apply { if (path != null) addRow(arrayOf<Any>(7, path!!)) }
        override fun getType(uri: Uri): String = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * The value lives in the companion object, so it is shared by every instance of the
         * provider and must be set before the gallery result is delivered.
         */
        companion object { var path: String? = null }
    }

    @Test
    fun idPhotoFromGalleryIsUploadedWithBvn() {
        // A courier account is used; the verify row is clicked on its Profile.
        val (main, email) = profile(courier = true)
        click(main, R.id.rtvVerify)
        waitFor(main, ChangePhoto::class.java)
        // An empty BVN makes Save show a dialog about the Bvn number instead of saving.
        type(main, R.id.etBVNNoNigeria, "")
        click(main, R.id.tvSave)
        waitDialog("Bvn number")
        ShadowDialog.getLatestDialog().dismiss()

        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "id-card.jpg").also { writeJpeg(it.path) }
        MediaStoreStandIn.path = picked.path
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        click(main, R.id.cvGallery)
        answer(main, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        writeJpeg(session.cropImagePath)
        answer(main)
        val name = uploaded("verify_id")
        // Here only an upper bound on width is checked.
        assertTrue(uploadedImage("verify_id", name).width <= 1024)
        type(main, R.id.etBVNNoNigeria, "22212345678")
        click(main, R.id.tvSave)
        waitFor(main, Profile::class.java)
        // After Save, the server holds the ID image name, the BVN and a verify_id_status of "yes".
        assertEquals(listOf(name, "22212345678", "yes"), serverUser(email).let { listOf(it["verify_id"], it["BVN_number"], it["verify_id_status"]) })
        assertEquals(name, session.user!!.verifyId)
    }

    @Test
    fun changePasswordRefusesWrongOldPassword() {
        val (main, email) = profile()
        click(main, R.id.tvChangePassword)
        waitFor(main, ChangePassword::class.java)
        // With every field empty, Update shows a dialog about the old password.
        click(main, R.id.tvupdate)
        waitDialog("Old password")
        ShadowDialog.getLatestDialog().dismiss()
        type(main, R.id.etOldPassword, "wrong99"); type(main, R.id.etNewPassword, "newpass1"); type(main, R.id.etConfirmPassword, "newpass1")
        click(main, R.id.tvupdate)
        waitDialog("Old password is incorrect")
        ShadowDialog.getLatestDialog().dismiss()
        type(main, R.id.etOldPassword, "secret1")
        click(main, R.id.tvupdate)
        waitFor(main, Profile::class.java)
        // The server and the session both end up with the new password.
        assertEquals("newpass1", serverUser(email)["_password"])
        assertEquals("newpass1", session.password)
    }

    @Test
    fun notificationSwitchTurnsOffAndOn() {
        val (main, email) = profile()
        // Found once and reused; the later checks read this same view's state.
        val switch = AppDriver.fragment(main)!!.requireView().findViewById<SwitchCompat>(R.id.swNotification)
        assertTrue(switch.isChecked)
        fun tapSwitch() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {   // a finger on the switch, inside its row
            (switch.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, switch.left + switch.width / 2f, switch.top + switch.height / 2f, 0))
        }
        tapSwitch()
        // Both the server record and the session must flip to "off" before the switch state is
        // checked.
        waitUntil("off") { serverUser(email)["notification_status"] == "off" && session.user!!.notificationStatus == "off" }
        assertFalse(switch.isChecked)
        tapSwitch()
        waitUntil("on") { serverUser(email)["notification_status"] == "on" && session.user!!.notificationStatus == "on" }
        assertTrue(switch.isChecked)
    }

    @Test
    fun becomeCourierWithTravelModesAndAbout() {
        val (main, email) = profile()
        click(main, R.id.cvBecomeDeliveryBoy)
        waitFor(main, BecomeDeliveryBoy::class.java)
        // Update with no About text yet shows a dialog mentioning About.
        click(main, R.id.cvUpdate)
        waitDialog("About")
        ShadowDialog.getLatestDialog().dismiss()
        click(main, R.id.rtvCar); click(main, R.id.rtvBus)
        // Set directly on the radio button rather than through a click.
        AppDriver.fragment(main)!!.requireView().findViewById<RadioButton>(R.id.rbDriver).isChecked = true
        click(main, R.id.cvAboutEdit)
        waitFor(main, AddAbout::class.java)
        type(main, R.id.etAbout, "Daily trips Lagos to Ibadan")
        click(main, R.id.cvButton)
        // Back from AddAbout, the earlier travel choices and radio selection must still be on the
        // form when Update runs.
        waitFor(main, BecomeDeliveryBoy::class.java)
        AppDriver.fragment(main)!!.requireView().findViewById<android.widget.CheckBox>(R.id.cbCompanyCheck).isChecked = true
        type(main, R.id.etCompanyName, "Swift Movers")
        click(main, R.id.cvUpdate)
        waitFor(main, Profile::class.java)
        val u = serverUser(email)
        assertEquals(listOf("courier", "Daily trips Lagos to Ibadan", "Swift Movers", "driver"),
            listOf(u["user_type"], u["about"], u["companyName"], u["bus_user_type"]))
        // Compared as a set, so the order in which car and bus were tapped does not matter.
        assertEquals(setOf("bus", "car"), (u["_travel_by"] as List<*>).map { (it as Map<*, *>)["travel_type"] }.toSet())
        assertEquals("courier", session.user!!.userType)
        assertTrue(texts(AppDriver.fragment(main)!!.requireView()).contains("Daily trips Lagos to Ibadan"))
    }

    @Test
    fun linkFacebookAndLinkedInProfiles() {
        val (main, email) = profile(courier = true)
        click(main, R.id.ivTravelingEdit)
        waitFor(main, BecomeDeliveryBoy::class.java)
        for ((row, link) in listOf(R.id.llFacebook to "ada.okafor", R.id.llLinkedIn to "ada-okafor-1")) {
            click(main, row)
            // Waits for the link dialog, identified by its submit button.
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.rtvSubmit) != null }
            val d = ShadowDialog.getLatestDialog()
            d.findViewById<View>(R.id.rtvSubmit).performClick()
            assertEquals("Required", d.findViewById<EditText>(R.id.etUsername).error?.toString())   // empty link stays in the dialog
            d.findViewById<EditText>(R.id.etUsername).setText(link)
            d.findViewById<View>(R.id.rtvSubmit).performClick()
            // One answer at a time: an answer still on its way would land in the next test's session.
            waitUntil(link) { session.user!!.let { it.facebookId == link || it.linkedInId == link } }
        }
        // The loop has already seen each link in the session; this waits until the server and
        // session both hold the LinkedIn id.
        waitUntil("linked") { serverUser(email)["linkedIn_id"] == "ada-okafor-1" && session.user!!.linkedInId == "ada-okafor-1" }
        assertEquals("ada.okafor", serverUser(email)["facebook_id"])
        val shown = texts(AppDriver.fragment(main)!!.requireView())
        // One "Connected" label for each linked profile.
        assertEquals(2, shown.count { it == "Connected" })
    }

    /**
     * Posts an empty body with the user's token and returns the "result" object the server sends
     * back.
     */
    private fun bankInfo(email: String) = JSONObject(Accounts.post("bank-info", emptyMap(), token(email))).getJSONObject("result")

    private fun pickDate(main: MainActivity, id: Int) {
        click(main, id)
        // After waiting, the date is set to 1990, month index 4 (May, since months are zero-based)
        // and day 17, and OK is pressed. The bank tests expect this back as "1990-05-17".
        waitUntil("date picker") { ShadowDialog.getLatestDialog() is DatePickerDialog && ShadowDialog.getLatestDialog().isShowing }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 17); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        waitUntil { true }
    }

    @Test
    fun nigerianBankAccountIsSavedAndReopensFilledIn() {
        val (main, email) = profile(courier = true)
        click(main, R.id.tvAddBankInfo)
        waitFor(main, AddBankInfo::class.java)
        // Saving the empty form shows one summary dialog listing what is missing.
        click(main, R.id.cvButton)
        waitDialog("Account")
        assertTrue(dialogTexts().containsAll(listOf("Please check your details", "These are missing or not valid:")))
        ShadowDialog.getLatestDialog().dismiss()
        click(main, R.id.tvBankCode)
        // The picker shows "Access Bank", and the account is saved with bank_id "044".
        pick("Access Bank")
        type(main, R.id.etFirstNameNigeria, "Ada"); type(main, R.id.etLastNameNigeria, "Okafor")
        type(main, R.id.etAccountNoNigeria, "0123456789"); type(main, R.id.etBVNNoNigeria, "22212345678")
        pickDate(main, R.id.tvDateOfBirthNigeria)
        // passport photo: chooser → camera → crop → upload, from the picker the Nigeria form shows
        assertTrue(AppDriver.fragment(main)!!.requireView().findViewById<View>(R.id.ivDocument).isShown)
        click(main, R.id.ivDocument)
        waitUntil("chooser") { dialogTexts().isNotEmpty() }
        val chooser = ShadowDialog.getLatestDialog()
        chooser.findViewById<View>(R.id.tvCamera).performClick()
        waitUntil("camera") { shadowOf(main).peekNextStartedActivityForResult() != null }
        // The camera writes to the path held by the AddBankInfo fragment itself.
        writeJpeg((AppDriver.fragment(main) as AddBankInfo).picturePath)
        answer(main)
        writeJpeg(session.cropImagePath)
        answer(main)
        // Only the fact that one passport upload happened is checked; its name is not used.
        uploaded("passport")
        click(main, R.id.cvButton)
        waitFor(main, Profile::class.java)
        val b = bankInfo(email)
        assertEquals(listOf("paystack", "044", "0123456789", "1990-05-17"), listOf(b["payment_getway_type"], b["bank_id"], b["account_number"], b["date_of_birth"]))
        assertEquals("123546", session.user!!.bankId)
        // Reopening the screen must refill the form from the saved bank info.
        click(main, R.id.tvAddBankInfo)
        val again = waitFor(main, AddBankInfo::class.java).requireView()
        assertEquals("0123456789", again.findViewById<EditText>(R.id.etAccountNoNigeria).text.toString())
        assertEquals("Access Bank", again.findViewById<TextView>(R.id.tvBankCode).text.toString())
    }

    @Test
    fun otherBankAccountFormIsSaved() {
        // With country code "+1" the test fills the form's other field set and expects "braintree"
        // as the payment type.
        val (main, email) = profile(mapOf("country_code" to "+1"), courier = true)
        click(main, R.id.tvAddBankInfo)
        waitFor(main, AddBankInfo::class.java)
        type(main, R.id.etBankName, "Chase"); type(main, R.id.etFirstName, "Ada"); type(main, R.id.etLastName, "Okafor")
        type(main, R.id.etEmail, "ada@example.com"); type(main, R.id.etPhoneNo, "2125550100"); type(main, R.id.etAccountNo, "000123456789")
        type(main, R.id.etRoutingNo, "110000000"); type(main, R.id.etSSNCode, "1234"); type(main, R.id.etPostalCode, "10001")
        type(main, R.id.etAddress1, "1 Main St")
        pickDate(main, R.id.tvDateOfbirth)
        click(main, R.id.tvCountry)
        pick("United States")
        click(main, R.id.tvState); pick("New York")
        click(main, R.id.tvCity); pick("Buffalo")
        click(main, R.id.cvButton)
        waitFor(main, Profile::class.java)
        val b = bankInfo(email)
        assertEquals(listOf("braintree", "Chase", "110000000", "Buffalo", "New York"),
            listOf(b["payment_getway_type"], b["bank_name"], b["routing_number"], b["city"], b["state"]))
        click(main, R.id.tvAddBankInfo)
        val again = waitFor(main, AddBankInfo::class.java).requireView()
        assertEquals(listOf("000123456789", "United States", "Buffalo"), listOf(again.findViewById<EditText>(R.id.etAccountNo).text.toString(),
            again.findViewById<TextView>(R.id.tvCountry).text.toString(), again.findViewById<TextView>(R.id.tvCity).text.toString()))
    }

    @Test
    fun addBusinessAfterSignUp() {
        // Starts the app from its entry screen instead of a logged-in state.
        val start = AppDriver.start().get()
        AppSession.getInstance(start).fcmToken = "fcm-token-1"   // as the push service hands it
        // Sets a fixed ANDROID_ID for sign-up to read from the device settings.
        android.provider.Settings.Secure.putString(start.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        grant()
        val signUpButton = waitFor(start, Welcome::class.java).requireView().findViewById<View>(R.id.tvSignUp)
        // The click is held back until the Welcome screen has attached its click listener.
        waitUntil("welcome buttons") { signUpButton.hasOnClickListeners() }
        signUpButton.performClick()
        val signUp = waitFor(start, SignUp::class.java).requireView()
        // nanoTime keeps the email unique across tests that run against the same server.
        val email = "biz${System.nanoTime()}@example.com"
        signUp.findViewById<EditText>(R.id.retFirstName).setText("Bola")
        signUp.findViewById<EditText>(R.id.retLastname).setText("Ade")
        // Builds "80" plus the last eight digits of nanoTime, left-padded with '1'. For example, a
        // remainder of 4567 gives "8011114567".
        signUp.findViewById<EditText>(R.id.etMobileNumber).setText("80" + (System.nanoTime() % 100000000).toString().padStart(8, '1'))
        signUp.findViewById<EditText>(R.id.retEmail).setText(email)
        signUp.findViewById<EditText>(R.id.etPassword).setText("secret1")
        signUp.findViewById<View>(R.id.cvSignUp).performClick()
        val verify = waitFor(start, VerificationFB::class.java)
        // Waits until a code is recorded on PhoneAuthProvider.lastCode, then types it into the OTP
        // view.
        waitUntil("code sent") { com.google.firebase.auth.PhoneAuthProvider.lastCode != null }
        verify.requireView().findViewById<com.it.postman.view.OtpView>(R.id.otpView).setText(com.google.firebase.auth.PhoneAuthProvider.lastCode)
        waitDialog("Add Business")
        // tvButton2 is the dialog's choice that leads on to the AddBusiness screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton2).performClick()
        val biz = waitFor(start, com.it.postman.ui.AddBusiness::class.java).requireView()
        // Save with an empty form shows a dialog about the business name.
        biz.findViewById<View>(R.id.cvButton).performClick()
        waitDialog("Business name")
        ShadowDialog.getLatestDialog().dismiss()
        biz.findViewById<EditText>(R.id.etBusinessName).setText("Bola Foods")
        biz.findViewById<EditText>(R.id.etBusinessType).setText("Catering")
        biz.findViewById<EditText>(R.id.etAboutBusiness).setText("Party food")
        biz.findViewById<EditText>(R.id.etBusinessMobile).setText("8031234567")
        biz.findViewById<View>(R.id.tvLocation).performClick()
        waitFor(start, AddressSearch::class.java).requireView().findViewById<View>(R.id.rtCountry).performClick()
        // The same three-level picker as on the profile address: country, state, city.
        pick("Nigeria"); pick("Oyo"); pick("Ibadan")
        AppDriver.fragment(start)!!.requireView().findViewById<EditText>(R.id.etLocation).setText("Ring Road")
        AppDriver.fragment(start)!!.requireView().findViewById<View>(R.id.tvDone).performClick()
        waitFor(start, com.it.postman.ui.AddBusiness::class.java).requireView().findViewById<View>(R.id.cvButton).performClick()
        // Success is shown by the app starting MainActivity. The intent is only peeked, not
        // launched.
        waitUntil("MainActivity") { shadowOf(start).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        val u = serverUser(email)
        assertEquals(listOf("Bola Foods", "Catering", "Ibadan", "Oyo"), listOf(u["business_name"], u["business_type"], u["business_city"], u["business_state"]))
    }

    @Test
    fun reviewsAboutMeAndByMeArePaged() {
        // The second user is registered first, so both ids exist before any ratings are added.
        val other = Accounts.register("Chidi", "Eze")
        val (main, email) = profile()
        // Ids are read through toString so that either a number or a string in the map converts to
        // Int.
        val me = serverUser(email)["id"].toString().toInt()
        val them = serverUser(other)["id"].toString().toInt()
        @Suppress("UNCHECKED_CAST")
        val ratings = AppDriver.server.api.javaClass.getDeclaredField("ratings").apply { isAccessible = true }.get(AppDriver.server.api) as MutableList<Any?>
        // The api object's monitor is held while the list is changed.
        synchronized(AppDriver.server.api) {
            // Adds 25 ratings from the other user to this one, enough to need a second page of 20.
            for (i in 1..25) ratings += linkedMapOf("id" to 9000 + i, "from_id" to them, "to_id" to me, "package_id" to 0, "overall" to 4.0,
                "review" to "About me $i", "created_at" to "2026-01-01 10:00:00")
            ratings += linkedMapOf("id" to 9100, "from_id" to me, "to_id" to them, "package_id" to 0, "overall" to 5.0,
                "review" to "By me 1", "created_at" to "2026-01-02 10:00:00")
        }
        click(main, R.id.tvReviews)
        val reviewScreen = waitFor(main, Review::class.java)
        val pager = reviewScreen.requireView().findViewById<ViewPager>(R.id.viewPager)
        // Picks the ReviewsList matching the pager's current page: page 0 uses type
        // "ratings-review", and any other page uses "review-by-you".
        fun list(): ReviewsList = reviewScreen.childFragmentManager.fragments.filterIsInstance<ReviewsList>().first { it.type == if (pager.currentItem == 0) "ratings-review" else "review-by-you" }
        // The first page holds 20 of the 25 reviews.
        waitUntil("first page") { list().mAdapter?.itemCount == 20 }
        val rv = list().requireView().findViewById<RecyclerView>(R.id.rvList)
        rv.scrollToPosition(19)
        // Scrolls again on each poll to trigger loading the next page, until the list holds 20 + 5
        // = 25 items.
        waitUntil("second page") { rv.scrollBy(0, 2000); list().mAdapter?.itemCount == 25 }
        assertTrue(texts(rv).any { it.contains("About me") })
        pager.currentItem = 1
        // Switching to page 1 loads the reviews written by this user, which is the single "By me
        // 1".
        waitUntil("by me") { list().mAdapter?.itemCount == 1 && texts(list().requireView()).contains("By me 1") }
    }
}
