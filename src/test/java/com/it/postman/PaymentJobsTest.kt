/*
 * Runs the customer's payment flows through the app's screens against the test server, with one
 * test each for Stripe cards, Paystack cards and a Braintree drop-in result. Every test first
 * tries to pay while approval is off and checks through paid() that the package stays unpaid. It
 * then turns approval on and waits for the server to report the package paid. Paystack needs two
 * switches: the SDK's approveForTests for the charge, and the server's paymentsApproved for the
 * check that follows it.
 */
package com.it.postman

import com.it.postman.ui.AddCardStripe
import com.it.postman.ui.CardListStripe
import com.it.postman.ui.MyCardList
import com.it.postman.ui.Payment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Payment jobs: the customer pays for an accepted package. Billing refuses unless a test lets it pay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentJobsTest : CustomerScreens() {

    @After
    fun unpaid() { AppDriver.server.paymentsApproved = false; co.paystack.android.PaystackSdk.approveForTests = false }

    /**
     * True only when package-details reports result.is_payment as "done". org.json's getString
     * throws if result or is_payment is absent, rather than returning false.
     */
    private fun paid(id: String) = call("package-details", mapOf("package_id" to id)).getJSONObject("result").getString("is_payment") == "done"

    /** Stripe ("$"): add a card (missing fields caught first); the charge is refused, then paid with the saved card. */
    @Test
    fun payWithStripeCard() {
        val courier = courierWithTrip()
        loginCustomer("+1")
        val id = accepted(courier)
        val details = openFromTrackPackage()
        click(details, R.id.cvButtonPayment)
        val cards = wait(CardListStripe::class.java)
        click(cards, R.id.tvButton)
        val add = wait(AddCardStripe::class.java)
        // Submitting the empty form must raise a dialog naming the card number field, so the form
        // is checked before any charge is tried.
        click(add, R.id.cvButton)
        assertTrue(dialogText(), dialogText().contains(main.getString(R.string.card_number)))
        dialogs().forEach { it.dismiss() }
        type(add, R.id.retCardHolderName, "Ada Okafor"); type(add, R.id.retCardNumber, "4242424242424242"); type(add, R.id.retCVV, "123")
        // December 2031 is the expiry that the saved card row must later show as 12/31.
        click(add, R.id.rllDate); pick("Dec"); pick("2031")
        click(add, R.id.cvButton)
        AppDriver.waitUntil("refused") { dialogText().contains("Payment was declined") }
        dialogs().forEach { it.dismiss() }
        assertTrue(!paid(id))

        AppDriver.server.paymentsApproved = true
        // The first row of the card list must already show 12/31, so the card stayed saved after
        // the refused charge; clicking it pays with that card.
        firstRow { cards.requireView() }.also { assertTrue(AppDriver.texts(it).toString(), "12/31" in AppDriver.texts(it)) }.performClick()
        AppDriver.waitUntil("confirm") { dialogText().contains(main.getString(R.string.payment_confirmation)) }
        dialogs().last().findViewById<android.view.View>(R.id.tvButton2).performClick()
        AppDriver.waitUntil("paid") { paid(id) }
    }

    /** Paystack ("₦"): no saved card yet; a new card is declined by Paystack, then charged and verified by the server; the saved card pays the next one. */
    @Test
    fun payWithPaystackCard() {
        val courier = courierWithTrip()
        loginCustomer()
        val id = accepted(courier)
        click(openFromTrackPackage(), R.id.cvButtonPayment)
        val cards = wait(MyCardList::class.java)
        AppDriver.waitUntil("no saved card") { shows(cards).contains(main.getString(R.string.no_record_found)) }
        click(cards, R.id.tvButton)
        val pay = wait(Payment::class.java)
        type(pay, R.id.retCardHolderName, "Ada Okafor"); type(pay, R.id.retCardNumber, "4084084084084081"); type(pay, R.id.retCVV, "408")
        click(pay, R.id.rllDate); pick("Dec"); pick("2031")
        click(pay, R.id.cvButton)
        // With approveForTests false, the Paystack stub answers onError with "Charge declined:
        // unpaid". The card must first pass Card.isValid, or the error would read "Invalid card
        // details" and this wait would never match.
        AppDriver.waitUntil("declined") { dialogText().contains("declined") }
        dialogs().forEach { it.dismiss() }
        assertTrue(!paid(id))

        co.paystack.android.PaystackSdk.approveForTests = true
        AppDriver.server.paymentsApproved = true
        click(pay, R.id.cvButton)
        AppDriver.waitUntil("paid") { paid(id) }

        // The card is now saved: a second package is paid with it (paystack-auth-charge).
        val second = accepted(courier)
        // Presses back at most six times, stopping once Home is on top.
        for (i in 0..5) if (top() !is com.it.postman.ui.Home) { main.onBackPressed(); AppDriver.waitUntil { true } }
        click(openFromTrackPackage("Active (2)"), R.id.cvButtonPayment)
        val saved = wait(MyCardList::class.java)
        // The saved row must contain 4081, the last digits of the number typed for the first
        // payment.
        firstRow { saved.requireView() }.also { assertTrue(AppDriver.texts(it).toString(), AppDriver.texts(it).any { "4081" in it }) }.performClick()
        AppDriver.waitUntil("confirm") { dialogs().any { it.findViewById<android.view.View?>(R.id.tvButton2) != null } }
        dialogs().last().findViewById<android.view.View>(R.id.tvButton2).performClick()
        AppDriver.waitUntil("second paid") { paid(second) }
    }

    /** Braintree: the drop-in's nonce, handed back as Android hands a result, goes to the server; refused unpaid, then paid. */
    @Test
    fun braintreeDropInResultIsSent() {
        val courier = courierWithTrip()
        loginCustomer("+1")
        val id = accepted(courier)
        val details = openFromTrackPackage()
        // A RESULT_OK data intent carrying the nonce "nonce-1", which is handed straight to the
        // details screen's onActivityResult with request code 124.
        val result = com.braintreepayments.api.dropin.DropInResult.resultIntent("nonce-1")
        details.onActivityResult(124, android.app.Activity.RESULT_OK, result)
        // The refused nonce is expected to leave the no_record_found text on the details screen.
        AppDriver.waitUntil("refused") { shows(details).contains(main.getString(R.string.no_record_found)) }
        assertTrue(!paid(id))
        AppDriver.server.paymentsApproved = true
        details.onActivityResult(124, android.app.Activity.RESULT_OK, result)
        AppDriver.waitUntil("paid") { paid(id) }
    }
}
