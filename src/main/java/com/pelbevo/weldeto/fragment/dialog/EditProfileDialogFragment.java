/*
 * Edits the profile's city, birthdate and searched age range, prefilled from the
 * "com.pelbevo.weldeto" SharedPreferences, and reports the choice to the host activity through
 * EditProfileDialogListener when OK is tapped. Choosing a city and a date happens outside the
 * dialog. The city field starts the Places Autocomplete activity from the host activity with
 * PLACE_AUTOCOMPLETE_REQUEST_CODE, and the birthday field opens DatePickerFragment as a child.
 * setPlace and setDate are the entry points for those picked values. OK sends the values held in
 * the fields placeID, birthdate, searchMinAge and searchMaxAge, not the text shown in the views.
 */
package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.SocketApplication;
import com.pelbevo.weldeto.fragment.DatePickerFragment;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EditProfileDialogFragment extends DialogFragment {
    private Context mContext;
    private Activity mActivity;

    /**
     * placeID is what the listener receives. placeName is only displayed.
     */
    private String placeID;
    private String placeName;

    /**
     * The stored value is converted to dd/MM/yyyy when the dialog is built. If parsing fails it
     * stays in its stored form, and that form is what OK sends.
     */
    private String birthdate;

    private String searchMinAge;
    private String searchMaxAge;

    private EditText placeNameEditText;
    private EditText birthday;

    /**
     * The host activity receives the Autocomplete result under this code and must match it to
     * route the pick.
     */
    public static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 2;

    public interface EditProfileDialogListener {
        void updateProfile(String placeId,
                                  String birthdateValue,
                                  String searchMinAgeValue,
                                  String searchMaxAgeValue);
    }

    public EditProfileDialogFragment() {
        // Required empty public constructor
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        View view = getLayoutInflater().inflate(R.layout.dialog_edit_profile, null);

        SharedPreferences sharedPref = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        placeID = sharedPref.getString("city", null);
        placeName = sharedPref.getString("cityName", null);

        birthdate = sharedPref.getString("birthdate", null);
        searchMinAge = sharedPref.getString("searchMinAge", null);
        searchMaxAge = sharedPref.getString("searchMaxAge", null);

        String searchType = getString(R.string.man);
        // Only a stored 2 switches the title to the woman string. Any other value, including the
        // default 0 for a missing key, keeps the man string.
        int userSearchType = sharedPref.getInt("searchType", 0);

        if (userSearchType == 2) {
            searchType = getString(R.string.woman);
        }

        placeNameEditText = view.findViewById(R.id.place_name);
        placeNameEditText.setText(placeName);
        placeNameEditText.setOnClickListener(view1 -> {
            // Places is initialized lazily with the key from SocketApplication, so the host
            // activity's Application must be a SocketApplication or this cast throws.
            if (!Places.isInitialized()) {
                SocketApplication socketApplication = ((SocketApplication) mActivity.getApplication());
                String mapsApiKey = socketApplication.getMapsApiKey();

                Places.initialize(mContext, mapsApiKey);
            }

            // Requests only the place ID and name, and the "(cities)" filter restricts suggestions
            // to cities.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME);

            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                .setTypesFilter(List.of("(cities)"))
                .build(mContext);

            // Started from the activity rather than the fragment, so the result arrives in the
            // activity's onActivityResult.
            mActivity.startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        });

        birthday = view.findViewById(R.id.birthday);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfBirthday = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // For example, a stored "1990-05-17" is shown as "17/05/1990", and that string also
        // replaces birthdate. A ParseException leaves the field empty and birthdate unchanged.
        if (birthdate != null) {
            try {
                Date birthdayDate = sdf.parse(birthdate);
                String birthdayString = sdfBirthday.format(birthdayDate);
                birthday.setText(birthdayString);
                birthdate = birthdayString;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        birthday.setOnClickListener(view1 -> {
            DialogFragment newFragment = new DatePickerFragment();
            newFragment.show(this.getChildFragmentManager(), "datePicker");
        });

        TextView range_seek_bar_title = view.findViewById(R.id.range_seek_bar_title);
        String title = String.format(getString(R.string.profile_search), searchType);
        range_seek_bar_title.setText(title);

        NumberPicker minAgePicker = view.findViewById(R.id.minAge);
        NumberPicker maxAgePicker = view.findViewById(R.id.maxAge);

        // Both pickers allow 18 to 100 until the stored bounds narrow them.
        minAgePicker.setMinValue(18);
        minAgePicker.setMaxValue(100);
        maxAgePicker.setMinValue(18);
        maxAgePicker.setMaxValue(100);

        // Each picker's range is clipped by the other's stored value so the minimum cannot pass
        // the maximum. For example, stored 25 and 40 give the min picker 18–40 and the max picker
        // 25–100. A stored value that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        if (searchMaxAge != null && searchMinAge != null) {
            minAgePicker.setMaxValue(Integer.parseInt(searchMaxAge));
            maxAgePicker.setMinValue(Integer.parseInt(searchMinAge));

            minAgePicker.setValue(Integer.parseInt(searchMinAge));
            maxAgePicker.setValue(Integer.parseInt(searchMaxAge));
        }

        // Moving one picker narrows the other's range, keeping min no greater than max. It also
        // updates the value that OK sends.
        minAgePicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            maxAgePicker.setMinValue(newVal);
            searchMinAge = String.valueOf(newVal);
        });

        maxAgePicker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
            minAgePicker.setMaxValue(newVal);
            searchMaxAge = String.valueOf(newVal);
        });

        // Each displayed number goes through a format string resource, so the picker shows
        // formatted text rather than the bare age.
        NumberPicker.Formatter formatter = value -> String.format(getString(R.string.search_age_preference_format_text), value);

        minAgePicker.setFormatter(formatter);
        maxAgePicker.setFormatter(formatter);

        builder
            .setView(view)
            .setTitle(getString(R.string.edit_profile_dialog_title))
            .setPositiveButton(R.string.dialog_ok, (arg0, arg1) -> {
                // The cast throws ClassCastException if the host activity does not implement
                // EditProfileDialogListener.
                EditProfileDialogListener activity = (EditProfileDialogListener) mActivity;
                activity.updateProfile(placeID, birthdate, searchMinAge, searchMaxAge);
                dismiss();
            })
            .setNegativeButton(R.string.dialog_cancel, (arg0, arg1) -> {
            });

        return builder.create();
    }

    /**
     * This must run after onCreateDialog, since birthday is null before that. The string is stored
     * exactly as given and is what OK sends.
     */
    public void setDate(String date) {
        birthday.setText(date);
        birthdate = date;
    }

    /**
     * Like setDate, this needs onCreateDialog to have run first, because it writes to
     * placeNameEditText.
     */
    public void setPlace(String id, String text) {
        placeID = id;
        placeName = text;
        placeNameEditText.setText(placeName);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
