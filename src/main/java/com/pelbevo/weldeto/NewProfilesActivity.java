package com.pelbevo.weldeto;

/**
 * The newest profiles, opened from the home screen's newest carousel.
 */
public class NewProfilesActivity extends ProfilesGridActivity {

    public NewProfilesActivity() {

        super("https://www.api-host.example/search/newest/true", R.string.new_profiles_title);
    }
}
