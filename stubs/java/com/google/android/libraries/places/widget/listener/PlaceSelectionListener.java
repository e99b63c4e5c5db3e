/*
 * Stand-in for the Places SDK (Google's place server is not served here): what the stand-in
 * AutocompleteSupportFragment reports. It never fails, so onError is not called.
 */
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {

    void onPlaceSelected(Place place);

    void onError(Status status);
}
