package com.pelbevo.weldeto;

/**
 * Every profile online now, opened from the home screen's online carousel.
 */
public class OnlineProfilesActivity extends ProfilesGridActivity {

    public OnlineProfilesActivity() {

        super("https://www.api-host.example/search/onlines", R.string.online_profiles_title);
    }
}
