/*
 * Stand-in for the Places SDK (Google's place server is not served here): builds the Intent that
 * opens the stand-in AutocompleteActivity and reads the Place (or Status) it returns.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_PLACE_ID = "com.google.android.libraries.places.PLACE_ID";
    static final String EXTRA_PLACE_NAME = "com.google.android.libraries.places.PLACE_NAME";
    static final String EXTRA_STATUS_MESSAGE = "com.google.android.libraries.places.STATUS_MESSAGE";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {

        return new Place(intent.getStringExtra(EXTRA_PLACE_ID), intent.getStringExtra(EXTRA_PLACE_NAME));
    }

    public static Status getStatusFromIntent(Intent intent) {

        return new Status(CommonStatusCodes.ERROR, intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    static Intent resultIntent(Place place) {

        return new Intent()
                .putExtra(EXTRA_PLACE_ID, place.getId())
                .putExtra(EXTRA_PLACE_NAME, place.getName());
    }

    public static class IntentBuilder {

        // Every place of the stand-in list is a city carrying an id and a name, so the mode, the
        // fields and the "(cities)" filter the app passes leave nothing to choose.
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setTypesFilter(List<String> typesFilter) {

            return this;
        }

        public Intent build(Context context) {

            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
