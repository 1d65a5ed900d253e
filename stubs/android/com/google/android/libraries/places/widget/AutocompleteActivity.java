// Stand-in for the Places SDK's autocomplete screen (outside server): there is no place server
// to ask, so it finishes at once with RESULT_CANCELED. A test answers the caller itself with
// Autocomplete.resultIntent(place) / Autocomplete.errorIntent(message).
// (Declare it in the manifest to start it for real.)
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
