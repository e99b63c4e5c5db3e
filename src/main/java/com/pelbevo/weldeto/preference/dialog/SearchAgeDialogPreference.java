/*
 * Keeps a search age range as one "min|max" string preference, shows it in the summary and opens a
 * two-picker dialog layout. The first value comes from the persisted string, or, before anything
 * was stored, from the "searchMinAge" and "searchMaxAge" entries of the app's shared preferences.
 * SearchAgeDialogFragment reads the range through getAge and writes the user's choice back through
 * setAge.
 */
package com.pelbevo.weldeto.preference.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import com.pelbevo.weldeto.R;

public class SearchAgeDialogPreference extends DialogPreference {

    private String minValue;
    private String maxValue;

    public SearchAgeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SearchAgeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public SearchAgeDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public SearchAgeDialogPreference(Context context) {
        this(context, null);
    }

    /**
     * Joins the fields in the same form that setAge persists; a field that was never set comes out
     * as the text "null".
     */
    public String getAge() {
        return minValue + "|" + maxValue;
    }

    /**
     * Fields, summary and stored string change together in one call, so the summary always shows
     * what is persisted.
     */
    public void setAge(String minValue, String maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        setSummary(String.format(getContext().getString(R.string.search_age_preference_summary), this.minValue, this.maxValue));
        persistString(this.minValue + "|" + this.maxValue);
    }

    @Nullable
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The returned integer is never used, because onSetInitialValue ignores its defaultValue
        // argument.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "com.pelbevo.weldeto", Context.MODE_PRIVATE);
        // The persisted "min|max" value is the user's choice; the account's search ages are the
        // default until one was made.
        String minAge = sharedPref.getString("searchMinAge", null);
        String maxAge = sharedPref.getString("searchMaxAge", null);
        // A stored value without exactly one '|' keeps the shared-preference ages; a stored
        // "25|40" yields 25 and 40.
        String[] data = getPersistedString(minAge + "|" + maxAge).split("\\|");
        if (data.length == 2) {
            minAge = data[0];
            maxAge = data[1];
        }
        this.setAge(minAge, maxAge);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.preference_dialog_range_seek_bar;
    }
}
