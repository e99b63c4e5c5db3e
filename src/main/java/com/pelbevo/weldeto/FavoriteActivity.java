package com.pelbevo.weldeto;

/**
 * The account's favourite profiles, opened from the home screen's favourites carousel.
 */
public class FavoriteActivity extends ProfilesGridActivity {

    public FavoriteActivity() {

        super("https://www.api-host.example/account/favorite", R.string.favorite_profiles_title);
    }
}
