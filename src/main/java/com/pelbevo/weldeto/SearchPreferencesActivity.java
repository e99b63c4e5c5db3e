package com.pelbevo.weldeto;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelbevo.weldeto.preference.dialog.SearchAgeDialogPreference;
import com.pelbevo.weldeto.preference.dialog.SearchLocationDialogPreference;
import com.pelbevo.weldeto.preference.dialog.fragment.SearchAgeDialogFragment;
import com.pelbevo.weldeto.preference.dialog.fragment.SearchLocationDialogFragment;

/**
 * Search filters. Each one is saved in the default shared preferences as it changes; SearchFragment
 * reads them there when AccountActivity reloads it after this screen closes.
 */
public class SearchPreferencesActivity extends AppCompatActivity {

    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(R.string.search_filters_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SearchPreferencesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class SearchPreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.search_preferences, rootKey);
        }

        /**
         * The age and location preferences have their own dialogs, which the preference library
         * doesn't know how to open.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {

            // A second tap while a dialog is still showing opens nothing.
            if (getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
                return;
            }

            DialogFragment dialogFragment;
            if (preference instanceof SearchAgeDialogPreference) {
                dialogFragment = SearchAgeDialogFragment.newInstance(preference.getKey());
            } else if (preference instanceof SearchLocationDialogPreference) {
                dialogFragment = SearchLocationDialogFragment.newInstance(preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
                return;
            }

            // PreferenceDialogFragmentCompat finds its preference through its target fragment.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }
}
