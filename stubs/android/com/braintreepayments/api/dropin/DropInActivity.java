// Stand-in for the Braintree drop-in screen (billing): nothing is paid; it finishes at once
// with RESULT_CANCELED. A test answers the caller itself with DropInResult.resultIntent(nonce).
// (Declare it in the manifest to start it for real.)
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class DropInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
