/*
 * Runs the age dialog: two NumberPickers limited to 18 through 100, each capping the other so the
 * minimum never passes the maximum. The pickers start from the preference's "min|max" value, and
 * the listeners copy each change into two fields. Only a positive close writes those fields back
 * through SearchAgeDialogPreference.setAge.
 */
package com.pelbevo.weldeto.preference.dialog.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.preference.dialog.SearchAgeDialogPreference;

public class SearchAgeDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * This fallback range stays when the stored value can't be parsed, so confirming in that case
     * stores "18|100".
     */
    private int searchMinAge = 18;
    private int searchMaxAge = 100;

    /**
     * The key stored under ARG_KEY is how the base class finds the preference that getPreference
     * returns.
     */
    public static SearchAgeDialogFragment newInstance(String key) {
        final SearchAgeDialogFragment fragment = new SearchAgeDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        NumberPicker rangeMin = v.findViewById(R.id.minAge);
        NumberPicker rangeMax = v.findViewById(R.id.maxAge);
        rangeMin.setMinValue(18);
        rangeMin.setMaxValue(100);
        rangeMax.setMinValue(18);
        rangeMax.setMaxValue(100);
        // Moving the minimum to 30 raises the maximum picker's lower bound to 30; the maximum
        // listener does the mirror step by lowering the minimum picker's upper bound.
        rangeMin.setOnValueChangedListener(
                (numberPicker, oldVal, newVal) -> {
                    rangeMax.setMinValue(newVal);
                    searchMinAge = newVal;
                }
        );
        rangeMax.setOnValueChangedListener(
                (numberPicker, oldVal, newVal) -> {
                    rangeMin.setMaxValue(newVal);
                    searchMaxAge = newVal;
                }
        );
        NumberPicker.Formatter formatter = value ->
                String.format(getString(R.string.search_age_preference_format_text), value);
        rangeMin.setFormatter(formatter);
        rangeMax.setFormatter(formatter);
        DialogPreference dialogPreference = getPreference();
        if (dialogPreference instanceof SearchAgeDialogPreference) {
            SearchAgeDialogPreference searchAgePreference = (SearchAgeDialogPreference) dialogPreference;
            String[] rangeValue = searchAgePreference.getAge().split("\\|");
            // A non-numeric part such as "null" throws before the pickers are touched, so they
            // stay at 18 to 100; if only the second part fails, searchMinAge already holds the
            // first.
            try {
                searchMinAge = Integer.parseInt(rangeValue[0]);
                searchMaxAge = Integer.parseInt(rangeValue[1]);
                // The cross bounds are set before the values, so the pickers start under the same
                // limits the listeners keep; the fields hold the parsed values, so confirming
                // without changes stores them as they were.
                rangeMin.setMaxValue(searchMaxAge);
                rangeMax.setMinValue(searchMinAge);
                rangeMin.setValue(searchMinAge);
                rangeMax.setValue(searchMaxAge);
            } catch (NumberFormatException e) {
                Log.e("SearchDialFrag", e.toString());
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Cancelling leaves the stored range and summary as they were.
        if (positiveResult) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof SearchAgeDialogPreference) {
                SearchAgeDialogPreference searchAgePreference = (SearchAgeDialogPreference) dialogPreference;
                searchAgePreference.setAge(
                        String.valueOf(searchMinAge), String.valueOf(searchMaxAge));
            }
        }
    }
}
