// Stand-in for the Braintree drop-in (billing): the intent opens the stand-in DropInActivity,
// which pays nothing and finishes cancelled.
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

public class DropInRequest {

    static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.CLIENT_TOKEN";

    private String clientToken;

    public DropInRequest() {}

    public DropInRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class).putExtra(EXTRA_CLIENT_TOKEN, clientToken);
    }
}
