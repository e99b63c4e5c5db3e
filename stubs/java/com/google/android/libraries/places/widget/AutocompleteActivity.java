/*
 * Stand-in for the Places SDK (Google's place server is not served here): a full-screen city
 * search; picking a city finishes with RESULT_OK and the Place in the result Intent. Going back
 * finishes with RESULT_CANCELED.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.os.Bundle;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(new CitySearchView(this, place -> {
            setResult(RESULT_OK, Autocomplete.resultIntent(place));
            finish();
        }));
    }
}
