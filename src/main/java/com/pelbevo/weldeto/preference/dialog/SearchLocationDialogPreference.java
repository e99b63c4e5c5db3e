/*
 * Keeps a search location as one "placeId|placeName|distance" string preference and shows the
 * distance and place name in its summary. Until a value is persisted, the city ID and name come
 * from the "city" and "cityName" shared-preference entries, with a distance of 50.
 * SearchLocationDialogFragment splits getData into its three parts for editing and hands the
 * result back through setData.
 */
package com.pelbevo.weldeto.preference.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import com.pelbevo.weldeto.R;

public class SearchLocationDialogPreference extends DialogPreference {

    private String placeID;
    private String placeName;
    private String distance;

    public SearchLocationDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SearchLocationDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchLocationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchLocationDialogPreference(Context context) {
        super(context);
    }

    /**
     * Uses the same order and separator that setData persists, which the dialog fragment relies on
     * when it reads parts 0, 1 and 2.
     */
    public String getData() {
        return placeID + "|" + placeName + "|" + distance;
    }

    public void setData(String placeID, String placeName, String distance) {
        this.placeID = placeID;
        this.placeName = placeName;
        this.distance = distance;
        // The summary format receives the distance first and the place name second.
        setSummary(String.format(getContext().getString(R.string.search_profile_location_summary), distance, placeName));
        persistString(placeID + "|" + placeName + "|" + distance);
    }

    @Nullable
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The integer goes unused, because onSetInitialValue builds its own default.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "com.pelbevo.weldeto", Context.MODE_PRIVATE);
        String defaultPlaceID = sharedPref.getString("city", null);
        String defaultPlaceName = sharedPref.getString("cityName", null);
        String defaultDistance = "50";
        // A String on the left makes the '|' chars join as text, so with no stored city this
        // becomes "null|null|50".
        String defaultValueCombined = defaultPlaceID + '|' +
                defaultPlaceName + '|' + defaultDistance;
        String[] data = getPersistedString(defaultValueCombined).split("\\|");
        // Only a three-part value replaces the defaults; a place name that itself holds a '|'
        // gives four parts, and the shared-preference city is used instead.
        if (data.length == 3) {
            defaultPlaceID = data[0];
            defaultPlaceName = data[1];
            defaultDistance = data[2];
        }
        this.setData(defaultPlaceID, defaultPlaceName, defaultDistance);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.preference_dialog_search_location;
    }
}
