// Stand-in for the Paystack SDK (billing): nothing is charged. chargeCard answers on the main
// looper: onError("Charge declined: unpaid") unless a test's own call set the stand-in-only
// PaystackSdk.approveForTests = true; then onSuccess with a Transaction carrying the charge's
// reference. An invalid card or a missing public key is an onError too.
// Stand-in only: approveForTests, lastCharge.
package co.paystack.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.model.Charge;

public final class PaystackSdk {

    /** Stand-in only: when true, charges succeed; false (unpaid) by default. */
    public static volatile boolean approveForTests = false;
    /** Stand-in only: the latest charge given to chargeCard, or null. */
    public static volatile Charge lastCharge;

    private static volatile String publicKey;

    private PaystackSdk() {}

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static void chargeCard(Activity activity, final Charge charge,
                                  final Paystack.TransactionCallback callback) {
        lastCharge = charge;
        final boolean approve = approveForTests;
        // beforeValidate is never called here; Paystack's SDK calls it when a charge needs a
        // further validation step.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Transaction transaction = new Transaction(charge.getReference());
                if (publicKey == null || publicKey.isEmpty()) {
                    callback.onError(new IllegalStateException("No public key set"), transaction);
                } else if (charge.getCard() == null || !charge.getCard().isValid()) {
                    callback.onError(new IllegalArgumentException("Invalid card details"), transaction);
                } else if (!approve) {
                    callback.onError(new Exception("Charge declined: unpaid"), transaction);
                } else {
                    callback.onSuccess(transaction);
                }
            }
        });
    }
}
