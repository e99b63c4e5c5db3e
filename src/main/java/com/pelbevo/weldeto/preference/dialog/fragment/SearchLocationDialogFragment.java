/*
 * Runs the location dialog: a Places autocomplete field restricted to cities and a SeekBar for the
 * distance. onBindDialogView seeds three working fields from the preference's "id|name|distance"
 * value, and the place and SeekBar listeners then overwrite them as the user acts. A picked city
 * is written at once to the "city" and "cityName" shared-preference entries, the same entries
 * SearchLocationDialogPreference uses as its defaults. onDialogClosed removes the child
 * autocomplete fragment and, on a positive close, passes the fields to setData. onAttach must run
 * before binding, because binding reads mContext and mActivity.
 */
package com.pelbevo.weldeto.preference.dialog.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.SocketApplication;
import com.pelbevo.weldeto.preference.dialog.SearchLocationDialogPreference;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;

public class SearchLocationDialogFragment extends PreferenceDialogFragmentCompat {

    private static final String TAG = "LocationDialog";

    /**
     * Found in the child fragment manager once the dialog view is bound, and kept so
     * onDialogClosed can remove it.
     */
    @SuppressLint("StaticFieldLeak")
    private AutocompleteSupportFragment autocompleteFragment;

    /**
     * Working copy of the preference value; it reaches the preference only through setData on a
     * positive close.
     */
    private String placeID;
    private String placeName;
    private String distance;

    @SuppressLint("StaticFieldLeak")
    private Context mContext;

    /**
     * Set only when the attached context is a FragmentActivity; binding casts its Application to
     * SocketApplication to get the Places key.
     */
    @SuppressLint("StaticFieldLeak")
    private FragmentActivity mActivity;

    public static SearchLocationDialogFragment newInstance(String key) {
        final SearchLocationDialogFragment fragment = new SearchLocationDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        DialogPreference dialogPreference = getPreference();
        if (dialogPreference instanceof SearchLocationDialogPreference) {
            SearchLocationDialogPreference searchLocationPreference = (SearchLocationDialogPreference) dialogPreference;
            // The three parts come in the order setData writes them: place ID, place name,
            // distance.
            String[] data = searchLocationPreference.getData().split("\\|");
            placeID = data[0];
            placeName = data[1];
            distance = data[2];
        }

        // Places is initialized once per process with the application's key, so later dialogs skip
        // this step.
        if (!Places.isInitialized()) {
            SocketApplication application = (SocketApplication) mActivity.getApplication();
            Places.initialize(mContext, application.getMapsApiKey());
        }

        // When the layout yields no such fragment, city search is skipped and only the distance
        // can change.
        autocompleteFragment = (AutocompleteSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        final SharedPreferences sharedPref = mContext.getSharedPreferences(
                "com.pelbevo.weldeto", Context.MODE_PRIVATE);

        // The field shows the last city stored in shared preferences, which can differ from the
        // preference's own placeName.
        String cityName = sharedPref.getString("cityName", null);

        if (autocompleteFragment != null) {
            autocompleteFragment.setText(cityName);

            // Only ID and name are requested, the two fields the selection listener reads.
            autocompleteFragment.setTypeFilter(TypeFilter.CITIES);

            // Specify the types of place data to return.
            autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));

            // Set up a PlaceSelectionListener to handle the response.
            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(@NonNull Place place) {
                    Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());
                    autocompleteFragment.setText(place.getName());
                    placeID = place.getId();
                    placeName = place.getName();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("city", placeID);
                    editor.putString("cityName", placeName);
                    editor.apply();
                }

                @Override
                public void onError(@NonNull Status status) {
                    // Errors are only logged, and the working fields keep the earlier place.
                    Log.i(TAG, "An error occurred: " + status);
                }
            });
        }

        TextView seekBarTitle = v.findViewById(R.id.seekbar_title);
        seekBarTitle.setText(String.format(getString(R.string.search_location_distance_seekbar_title), distance));
        SeekBar seekBar = v.findViewById(R.id.seekbar);
        // The distance string must be an integer; the default "50" puts the bar at 50.
        seekBar.setProgress(Integer.parseInt(distance));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The fromUser flag is ignored, so changes made through setProgress update
                // distance and the title just as drags do.
                distance = String.valueOf(i);
                String distanceDes = String.format(getString(R.string.search_location_distance_seekbar_title), distance);
                seekBarTitle.setText(distanceDes);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for onBindDialogView, which reads shared preferences and initializes Places
        // through it.
        mContext = context;
        if (context instanceof FragmentActivity) {
            mActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment drops the context once detached.
        mContext = null;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {

        // commitNow removes the child autocomplete fragment before this method returns, ahead of
        // persisting. The dialog may close after the state was saved (a rotation), which that
        // removal must not refuse.
        if (autocompleteFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(autocompleteFragment)
                    .commitNowAllowingStateLoss();
        }

        // On cancel the preference keeps its value and summary.
        if (positiveResult) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof SearchLocationDialogPreference) {
                SearchLocationDialogPreference searchLocationPreference = (SearchLocationDialogPreference) dialogPreference;
                searchLocationPreference.setData(placeID, placeName, distance);
            }
        }
    }
}
