/*
 * Runs the sign-in, sign-up, Facebook and forgotten-password flows of StartActivity under
 * Robolectric, against the stub server that AppDriver starts. Each test launches a fresh activity
 * through AppDriver, clicks views by id, types into fields, and then polls the main looper until
 * the expected fragment, dialog text or started activity appears. Assertions then check AppSession
 * and, through Accounts.post, what the server stored. The private helpers share the start field,
 * which welcome sets, so tap, type and the dialog checks always act on the most recent activity.
 */
package com.it.postman

import android.app.Dialog
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.facebook.login.LoginManager
import com.google.firebase.auth.PhoneAuthProvider
import com.it.postman.fcm.MyFirebaseMessagingService
import com.it.postman.ui.ForgotPassword
import com.it.postman.ui.LogIn
import com.it.postman.ui.SignUp
import com.it.postman.ui.UpdatePassword
import com.it.postman.ui.VerificationFB
import com.it.postman.ui.Welcome
import com.it.postman.util.AppSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Sign-in, sign-up and password jobs, from the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    private lateinit var start: StartActivity
    /**
     * This is a getter, not a stored value, so every read goes through AppSession.getInstance
     * again after AppDriver has cleared the static fields.
     */
    private val session get() = AppSession.getInstance(start)

    @Before
    fun device() {
        // Runs before every test: the device gets a signature, an Android id and the phone-state
        // permission, and testProfile is cleared, so only the Facebook test supplies a profile.
        AppDriver.realDevice()
        LoginManager.testProfile = null
    }

    /** Starts the app, lets Firebase hand over its push token, and waits for the welcome buttons. */
    private fun welcome(): Welcome {
        start = AppDriver.start().get()
        // Hands over a push token through onNewToken; the sign-up test later expects "fcm-token-1"
        // to be stored as the account's notification_key.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        val w = AppDriver.waitFor(start, Welcome::class.java)
        // A click before the fragment attaches its listener would do nothing, so this waits until
        // tvLogin has one.
        AppDriver.waitUntil("welcome buttons") { w.requireView().findViewById<View>(R.id.tvLogin).hasOnClickListeners() }
        return w
    }

    private fun <T : Fragment> tap(id: Int, next: Class<T>): T {
        // Clicks the view inside whatever fragment the container holds at that moment, then waits
        // for a fragment of the next class to replace it.
        AppDriver.fragment(start)!!.requireView().findViewById<View>(id).performClick()
        return AppDriver.waitFor(start, next)
    }

    private fun type(f: Fragment, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> f.requireView().findViewById<EditText>(id).setText(text) }

    private fun dialogText(): String {
        val d: Dialog? = ShadowDialog.getLatestDialog()
        // Gives an empty string when no dialog was shown or the latest one is closed; otherwise it
        // joins every visible text of that dialog's window with " | ".
        return if (d != null && d.isShowing) AppDriver.texts(d.window!!.decorView).joinToString(" | ") else ""
    }

    private fun waitDialog(part: String): String {
        AppDriver.waitUntil("dialog '$part'") { dialogText().contains(part) }
        return dialogText()
    }

    /** Waits until MainActivity is started (and takes that start off the record). */
    private fun waitMain() {
        AppDriver.waitUntil("MainActivity started") {
            // Peeking only compares the class name of the next started intent, so polling leaves
            // the record in place.
            shadowOf(start).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
        }
        // Taking the start off the record means a later waitMain or peekNextStartedActivity sees
        // only later starts; the Facebook test relies on this to prove there was no second start.
        shadowOf(start).nextStartedActivity
    }

    /**
     * Reads the stored mobile number by logging in over HTTP with "secret1", without touching the
     * app's screens.
     */
    private fun mobileOf(email: String): String =
        JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret1")))
            .getJSONObject("result").getString("mobile_number")

    private fun logIn(email: String, password: String): LogIn {
        welcome()
        val login = tap(R.id.tvLogin, LogIn::class.java)
        type(login, R.id.retEmail to email, R.id.etPassword to password)
        // Presses the button but does not wait, so each caller waits for the outcome it expects:
        // MainActivity or an error dialog.
        login.requireView().findViewById<View>(R.id.cvButton).performClick()
        return login
    }

    @Test
    fun autoLoginReturningUserOrBackToWelcome() {
        val email = Accounts.register()
        // startLoggedIn returns only after the session token is set, so the session already holds
        // the automatic login.
        val main = Accounts.startLoggedIn(email)
        assertEquals(email, AppSession.getInstance(main).user!!.email)
        // The phone is turned while the splash shows: the splash is made again and opens Home.
        AppDriver.resetStatics()
        AppSession.getInstance(RuntimeEnvironment.getApplication()).apply {
            user = com.it.postman.dto.UserDTO().also { it.email = email }; loginId = email; password = "secret1"
        }
        // recreate() destroys and rebuilds the splash after setup, as a rotation does, and the
        // rebuilt instance must still start the next activity.
        val turned = Robolectric.buildActivity(StartActivity::class.java).setup().recreate().get()
        // Reads nextStartedActivity from the rebuilt activity directly, because waitMain would
        // look at start, which this test has not set yet.
        AppDriver.waitUntil("Home opened") { shadowOf(turned).nextStartedActivity != null }
        // A saved login the server now refuses: the splash drops it and shows the welcome screen.
        AppDriver.resetStatics()
        AppSession.getInstance(RuntimeEnvironment.getApplication()).apply {
            // This differs from the registered "secret1", so the server refuses the saved login.
            user = com.it.postman.dto.UserDTO().also { it.email = email }; loginId = email; password = "changed1"
        }
        start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        AppDriver.waitFor(start, Welcome::class.java)
        assertNull(session.user)
        assertNull(shadowOf(start).peekNextStartedActivity())
    }

    @Test
    fun logInWithEmailAndPassword() {
        val email = Accounts.register()
        logIn(email, "secret1")
        waitMain()
        assertEquals(email, session.user!!.email)
        assertTrue(session.user!!.token.isNotEmpty())
        // A manual login leaves the login id and password in the session, the same fields that
        // startLoggedIn fills for the automatic path.
        assertEquals(email, session.loginId)
        assertEquals("secret1", session.password)
    }

    @Test
    fun logInErrorsEmptyFieldAndWrongPassword() {
        val email = Accounts.register()
        val login = logIn("", "")
        // With both fields empty, validation lists the email and password labels in one dialog,
        // and no progress dialog appears, so no request was sent.
        val shown = waitDialog(start.getString(R.string.email_address))
        assertTrue(shown, shown.contains(start.getString(R.string.password)))
        assertTrue(ShadowDialog.getShownDialogs().none { it is com.it.postman.dialog.DialogProgress })
        ShadowDialog.getLatestDialog().dismiss()
        // The same LogIn fragment is reused for the second attempt once the first error dialog is
        // dismissed.
        type(login, R.id.retEmail to email, R.id.etPassword to "wrong12")
        login.requireView().findViewById<View>(R.id.cvButton).performClick()
        // A refused password leaves the session without a user, and no activity is started.
        waitDialog("Invalid e-mail or password")
        assertNull(session.user)
        assertNull(shadowOf(start).peekNextStartedActivity())
    }

    @Test
    fun facebookLogInAsksMobileOnceThenSignUpScreenLogsStraightIn() {
        // nanoTime makes the Facebook id and the email unique, so the server treats the profile as
        // a new user on every run.
        LoginManager.testProfile = JSONObject("""{"id":"fb-${System.nanoTime()}","name":"Bola Ade","first_name":"Bola",
            "last_name":"Ade","email":"bola${System.nanoTime()}@example.com","picture":{"data":{"url":"http://x/p.jpg"}}}""")
        welcome()
        tap(R.id.tvLogin, LogIn::class.java).requireView().findViewById<View>(R.id.tvFacebookLoing).performClick()
        // The new Facebook user has no mobile number yet: the app asks for it, then logs in again.
        AppDriver.waitUntil("mobile dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.etMobileNo) != null }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.etMobileNo).setText("8031234567")
        dialog.findViewById<View>(R.id.rtvSubmit).performClick()
        waitMain()
        assertEquals(LoginManager.testProfile!!.getString("email"), session.user!!.email)
        assertEquals("8031234567", session.user!!.mobile)
        assertEquals(listOf("Bola", "Ade", "p.jpg"), session.user!!.let { listOf(it.firstName, it.lastName, it.image) })
        // After logging out, Facebook on the sign-up screen logs the known user straight in, once.
        session.user = null
        // welcome() clears the app's statics and starts a new splash, but the stub server keeps
        // the Facebook account together with its mobile number.
        welcome()
        tap(R.id.tvSignUp, SignUp::class.java).requireView().findViewById<View>(R.id.tvFacebookLoing).performClick()
        waitMain()
        // The pause and the extra idle give a second start or another mobile dialog time to appear
        // before the test asserts that neither did.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(start).peekNextStartedActivity())
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.etMobileNo) != null && it.isShowing })
        assertEquals("8031234567", session.user!!.mobile)
    }

    @Test
    fun signUpVerifiesPhoneThenCreatesAccount() {
        welcome()
        val signUp = tap(R.id.tvSignUp, SignUp::class.java)
        val email = "new${System.nanoTime()}@example.com"
        // Eight digits taken from nanoTime and padded with zeros give a fresh number; a remainder
        // of 1234, for example, yields "8100001234".
        val mobile = "81" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        // Missing names and mobile are caught before any request.
        type(signUp, R.id.retEmail to email, R.id.etPassword to "secret9")
        // The first tap has only email and password filled in, so the firstname and mobile_number
        // labels must both show in the error dialog.
        signUp.requireView().findViewById<View>(R.id.cvSignUp).performClick()
        val shown = waitDialog(start.getString(R.string.firstname))
        assertTrue(shown, shown.contains(start.getString(R.string.mobile_number)))
        assertTrue(ShadowDialog.getShownDialogs().none { it is com.it.postman.dialog.DialogProgress })
        ShadowDialog.getLatestDialog().dismiss()
        type(signUp, R.id.retFirstName to "Chi", R.id.retLastname to "Eze", R.id.etMobileNumber to mobile)
        signUp.requireView().findViewById<View>(R.id.cvSignUp).performClick()
        val verify = AppDriver.waitFor(start, VerificationFB::class.java)
        AppDriver.waitUntil("code sent") { PhoneAuthProvider.lastPhoneNumber == "+234$mobile" }
        // A wrong code is refused by the phone sign-in; the right one creates the account.
        type(verify, R.id.otpView to if (PhoneAuthProvider.lastCode == "000000") "111111" else "000000")
        // The code typed above never equals the one sent: it is "111111" when lastCode is
        // "000000", otherwise "000000", so the refusal must appear.
        waitDialog(start.getString(R.string.enter_wrong_code))
        ShadowDialog.getLatestDialog().dismiss()
        type(verify, R.id.otpView to PhoneAuthProvider.lastCode!!)
        // The account already exists when the add-business question appears, so the session email
        // is checked while that dialog is open.
        AppDriver.waitUntil("add-business question") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvButton1) != null }
        assertEquals(email, session.user!!.email)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvButton1).performClick() // "Skip"
        waitMain()
        // Logging in over HTTP with "secret9" shows the account was stored with that password; the
        // record also holds the pushed token and the country code without its plus sign.
        val account = JSONObject(Accounts.post("login", mapOf("email" to email, "password" to "secret9"))).getJSONObject("result")
        assertTrue(account.getString("token").startsWith("tok_"))
        assertEquals(listOf("fcm-token-1", "234"), listOf(account.getString("notification_key"), account.getString("country_code")))
    }

    @Test
    fun forgotPasswordThenLogInWithNewOne() {
        // Registered with "+1", so the verification code must go to +1 followed by the mobile, not
        // to the default +234.
        val email = Accounts.register(extra = mapOf("country_code" to "+1"))
        val mobile = mobileOf(email)
        welcome()
        tap(R.id.tvLogin, LogIn::class.java)
        val forgot = tap(R.id.tvForgotPassword, ForgotPassword::class.java)
        type(forgot, R.id.etMobileNumber to mobile)
        val verify = tap(R.id.cvSignUp, VerificationFB::class.java)
        AppDriver.waitUntil("code sent") { PhoneAuthProvider.lastPhoneNumber == "+1$mobile" }
        type(verify, R.id.otpView to PhoneAuthProvider.lastCode!!)
        val update = AppDriver.waitFor(start, UpdatePassword::class.java)
        // The confirmation is off by one character, so the app must show password_not_match and
        // stay on UpdatePassword.
        type(update, R.id.etNewPassword to "fresh77", R.id.etConfirmPassword to "fresh78")
        update.requireView().findViewById<View>(R.id.cvButton).performClick()
        waitDialog(start.getString(R.string.password_not_match))
        ShadowDialog.getLatestDialog().dismiss()
        type(update, R.id.etConfirmPassword to "fresh77")
        update.requireView().findViewById<View>(R.id.cvButton).performClick()
        AppDriver.waitFor(start, Welcome::class.java)
        // Finishing this splash lets logIn start a new one, where only the new password fresh77 is
        // used.
        start.finish()
        logIn(email, "fresh77")
        waitMain()
        assertEquals(email, session.user!!.email)
    }
}
