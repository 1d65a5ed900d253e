// Stand-in for the Places SDK autocomplete (outside server): builds the intent for the stand-in
// AutocompleteActivity and reads a Place or an error Status back from a result intent.
// Stand-in only: resultIntent(place) and errorIntent(message) make the result intents a test
// hands back to onActivityResult (with RESULT_OK / AutocompleteActivity.RESULT_ERROR).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {

    static final String EXTRA_PLACE = "com.google.android.libraries.places.widget.PLACE";
    static final String EXTRA_STATUS_CODE = "com.google.android.libraries.places.widget.STATUS_CODE";
    static final String EXTRA_STATUS_MESSAGE = "com.google.android.libraries.places.widget.STATUS_MESSAGE";
    static final String EXTRA_MODE = "com.google.android.libraries.places.widget.MODE";
    static final String EXTRA_FIELDS = "com.google.android.libraries.places.widget.FIELDS";

    private Autocomplete() {}

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra(EXTRA_MODE, mode.name());
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field f : fields) names.add(f.name());
            intent.putStringArrayListExtra(EXTRA_FIELDS, names);
            return intent;
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, 13),
                intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    /** Stand-in only: the result intent of a picked place. */
    public static Intent resultIntent(Place place) {
        return new Intent().putExtra(EXTRA_PLACE, place);
    }

    /** Stand-in only: the result intent of a failed search. */
    public static Intent errorIntent(String message) {
        return new Intent().putExtra(EXTRA_STATUS_CODE, 13).putExtra(EXTRA_STATUS_MESSAGE, message);
    }
}
