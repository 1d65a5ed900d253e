// Stand-in for the Braintree drop-in (billing): the drop-in's answer. Unpaid by default: a new
// DropInResult has no nonce. Stand-in only: DropInResult.resultIntent(nonce) makes the
// RESULT_OK data intent a test hands back to onActivityResult.
package com.braintreepayments.api.dropin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInResult implements Parcelable {

    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    private PaymentMethodNonce paymentMethodNonce;

    public DropInResult() {}

    public PaymentMethodNonce getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    /** Stand-in only: a RESULT_OK data intent carrying a result with this nonce. */
    public static Intent resultIntent(String nonce) {
        DropInResult result = new DropInResult();
        result.paymentMethodNonce = new PaymentMethodNonce(nonce);
        return new Intent().putExtra(EXTRA_DROP_IN_RESULT, result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the nonce string is parcelled here; Braintree's result also parcels the method type
        // and device data.
        out.writeString(paymentMethodNonce == null ? null : paymentMethodNonce.getNonce());
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel in) {
            DropInResult r = new DropInResult();
            String nonce = in.readString();
            if (nonce != null) r.paymentMethodNonce = new PaymentMethodNonce(nonce);
            return r;
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };
}
