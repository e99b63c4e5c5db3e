/*
 * Collects the second registration step: a birthdate from a date picker dialog, a city chosen on
 * the Places autocomplete screen, and a typed username. Each change updates its field and calls
 * updateFormData, which reports all three values together to the host, so any value not yet chosen
 * is sent as null. Places is initialized with the application's key in onCreate. The result
 * launcher is registered there too, before the fragment starts, as registerForActivityResult
 * requires. The birthdate changes only through the public updateBirthdate.
 */
package com.pelbevo.weldeto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.SocketApplication;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

public class RegisterStep2Fragment extends Fragment implements LocationListener {
    /**
     * All three stay null until their input is set, and they are sent to the host as they are.
     */
    private String birthdate, placeID, username;
    private EditText placeNameEditText, birthday;
    private OnFragmentInteractionListener mListener;
    private Context mContext;
    private ActivityResultLauncher<Intent> placeAutocompleteLauncher;
    private Activity mActivity;

    public RegisterStep2Fragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having already set mActivity and mContext.
        SocketApplication app = (SocketApplication) mActivity.getApplication();
        Places.initialize(mContext, app.getMapsApiKey());

        placeAutocompleteLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // On success the place's name fills the field and its id becomes placeID. A
                    // cancel leaves both unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Place place = Autocomplete.getPlaceFromIntent(data);
                        placeNameEditText.setText(place.getName());
                        placeID = place.getId();
                        updateFormData();
                    } else if (result.getResultCode() == AutocompleteActivity.RESULT_ERROR) {
                        Status status = Autocomplete.getStatusFromIntent(result.getData());
                        Log.i("EditProfile", status.getStatusMessage());
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step2, container, false);

        birthday = view.findViewById(R.id.birthday);
        // Each tap on the field opens a new date picker dialog as a child fragment.
        birthday.setOnClickListener(v -> new DatePickerFragment().show(getChildFragmentManager(), "datePicker"));

        EditText username_edittxt = view.findViewById(R.id.username);
        username_edittxt.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every edit reports the full text, so a cleared field sends an empty string
                // rather than null.
                username = s.toString();
                updateFormData();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        placeNameEditText = view.findViewById(R.id.placeName);
        placeNameEditText.setOnClickListener(view1 -> {
            // Initializes Places again only when it reports it is not ready, using the same key as
            // onCreate.
            if(!Places.isInitialized()) {
                SocketApplication app = (SocketApplication) mActivity.getApplication();
                Places.initialize(mContext, app.getMapsApiKey());
            }

            // Asks only for the id and name, the two fields the result handler reads. The
            // "(cities)" filter limits the suggestions to cities.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME);
            // Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).setTypesFilter(List.of("(cities)")).build(mContext);
            placeAutocompleteLauncher.launch(intent);
        });

        return view;
    }

    private void updateFormData(){
        if (mListener != null) {
            mListener.onStep2FragmentInteraction(birthdate, placeID, username);
        }
    }

    /**
     * Needs the view to exist, because birthday is set in onCreateView. It then reports the
     * updated set of values.
     */
    public void updateBirthdate(String date) {
        birthday.setText(date);
        birthdate = date;
        updateFormData();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;

        if (context instanceof Activity) {
            // Kept for the application lookups in onCreate and in the place field's click handler.
            this.mActivity = (Activity) context;
        }

        if (context instanceof OnFragmentInteractionListener) {
            // A host that does not implement the listener makes attaching throw.
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onStep2FragmentInteraction(String birthdate, String placeID, String username);
    }

    @Override
    public void onLocationChanged(Location location) {

    }
}
