/*
 * Builds the home screen with three horizontal profile strips: online, newest and favourites.
 * onCreate reads the account type from shared preferences, creates one list and adapter per strip,
 * and starts one fetch per strip through loadProfiles. onCreateView then binds those same adapters
 * to their RecyclerViews, so each fetch callback appends to a list that an adapter already holds.
 * The same preferences decide whether the banner ad loads, and whether the first view asks for
 * location permission or shows the pending-account dialog. The lifecycle overrides pause, resume
 * and release the ad and cancel requests.
 */
package com.pelbevo.weldeto.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.FavoriteActivity;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.NewProfilesActivity;
import com.pelbevo.weldeto.OnlineProfilesActivity;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.adapter.ProfilesAdapter;
import com.pelbevo.weldeto.fragment.dialog.ActiveAccountDialogFragment;
import com.pelbevo.weldeto.model.Profile;
import com.pelbevo.weldeto.util.AdRequestGenerator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Built in onCreate only for non-premium accounts and null otherwise; onCreateView calls
     * loadAd only on the same non-premium branch, so this null is never passed to it.
     */
    private AdRequest adRequest;
    private AdView adView;
    private Activity mActivity;
    private Context mContext;

    /**
     * Reassigned by every loadProfiles call, so after onCreate it holds the helper of the last
     * fetch started, the favourites one; onDestroy calls cancelAllRequests on it.
     */
    private NetworkRequest networkRequest;


    /**
     * Section that holds the favourites strip; the favourites callback makes it visible only after
     * a non-empty response has been fully parsed.
     */
    private RelativeLayout favoriteLayout;
    private RecyclerView onlineProfilesRecyclerView;
    private RecyclerView newRecyclerView;
    private RecyclerView favoriteProfilesRecyclerView;

    /**
     * Backing lists handed to the adapters below; the fetch callback changes them only by add,
     * each followed by notifyItemInserted so the adapter learns of the new row.
     */
    private ArrayList<Profile> onlineProfiles;
    private ArrayList<Profile> newProfiles;
    private ArrayList<Profile> favoriteProfiles;
    private ProfilesAdapter onlineProfilesAdapter;
    private ProfilesAdapter newProfilesAdapter;
    private ProfilesAdapter favoriteProfilesAdapter;
    private SharedPreferences preferences;
    /**
     * Defaults to "free" when unset; any value other than "premium" is treated as ad-supported.
     */
    private String accountType;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mActivity = getActivity();

        AdRequestGenerator.getInstance(mContext);

        // The keys read from this file are accountType here, and accountStatus and newUser in
        // onCreateView.
        preferences = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        accountType = preferences.getString("accountType", "free");
        if (!accountType.equals("premium")) {
            adRequest = new AdRequest.Builder().build();
        }

        //Initialize profiles lists and adapters then add profiles from data
        onlineProfiles = new ArrayList<>();
        // Each adapter exists before its fetch starts and before any view exists; onCreateView
        // attaches these same instances, so the view binds to lists that may already hold
        // profiles.
        onlineProfilesAdapter = new ProfilesAdapter(mContext, onlineProfiles, false);
        loadProfiles("onlines");

        newProfiles = new ArrayList<>();
        newProfilesAdapter = new ProfilesAdapter(mContext, newProfiles, false);
        loadProfiles("new");

        favoriteProfiles = new ArrayList<>();
        favoriteProfilesAdapter = new ProfilesAdapter(mContext, favoriteProfiles, false);
        loadProfiles("fav");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_home, container, false);

        favoriteLayout = v.findViewById(R.id.fav_layout);
        adView = v.findViewById(R.id.adView3);
        // Premium accounts hide the banner; every other account loads the request built in
        // onCreate.
        if (accountType.equals("premium")) {
            adView.setVisibility(View.GONE);
        } else {
            adView.loadAd(adRequest);
        }


        // ==================== Init views ====================

        //Recycler views init
        onlineProfilesRecyclerView = v.findViewById(R.id.recycler_view);
        // Each strip gets its own LayoutManager because a RecyclerView cannot share one with
        // another; all three scroll horizontally.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        onlineProfilesRecyclerView.setLayoutManager(layoutManager);
        onlineProfilesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        onlineProfilesRecyclerView.setAdapter(onlineProfilesAdapter);

        newRecyclerView = v.findViewById(R.id.last_recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        // A fixed size lets inserts skip a relayout of the RecyclerView itself, and disabling
        // nested scrolling stops this strip from driving an enclosing scroll container.
        newRecyclerView.setHasFixedSize(true);
        newRecyclerView.setLayoutManager(mLayoutManager);
        newRecyclerView.setItemAnimator(new DefaultItemAnimator());
        newRecyclerView.setAdapter(newProfilesAdapter);
        newRecyclerView.setNestedScrollingEnabled(false);

        favoriteProfilesRecyclerView = v.findViewById(R.id.fav_recycler);
        LinearLayoutManager favoriteLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        favoriteProfilesRecyclerView.setHasFixedSize(true);
        favoriteProfilesRecyclerView.setLayoutManager(favoriteLayoutManager);
        favoriteProfilesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        favoriteProfilesRecyclerView.setAdapter(favoriteProfilesAdapter);
        favoriteProfilesRecyclerView.setNestedScrollingEnabled(false);


        // ==================== Listeners ====================

        Button onlineProfilesButton = v.findViewById(R.id.button_online_profiles);
        // Each button opens the full list for its strip; the intent is built from getActivity but
        // started through the context captured in onCreate.
        onlineProfilesButton.setOnClickListener(view -> {
            Intent onlineIntent = new Intent(getActivity(), OnlineProfilesActivity.class);
            mContext.startActivity(onlineIntent);
        });

        Button newProfilesButton = v.findViewById(R.id.button_new_profiles);
        newProfilesButton.setOnClickListener(view -> {
            Intent newIntent = new Intent(getActivity(), NewProfilesActivity.class);
            mContext.startActivity(newIntent);
        });

        Button favoriteProfilesButton = v.findViewById(R.id.button_fav_profiles);
        favoriteProfilesButton.setOnClickListener(view -> {
            Intent favoriteIntent = new Intent(getActivity(), FavoriteActivity.class);
            mContext.startActivity(favoriteIntent);
        });


        // ==================== location dialog or active account dialog ====================
        String accountStatus = preferences.getString("accountStatus", "active");
        // Defaults to false, so only an explicitly stored true starts the permission flow.
        Boolean newUser = preferences.getBoolean("newUser", false);

        //open location dialog if user is new
        if (newUser) {
            // The flag is cleared right after the request, so the prompt is offered on this view
            // only. On this pass the pending-account dialog is skipped even when accountStatus is
            // "pending"; it appears from the next onCreateView onward.
            requestLocationPermission();
            preferences.edit().putBoolean("newUser", false).apply();
        } else if (accountStatus.equals("pending")) {
            // open activeAccountDialog if accountStatus of user is pending
            ActiveAccountDialogFragment activeAccountDialogFragment = new ActiveAccountDialogFragment();
            // The child fragment manager ties the dialog to this fragment rather than to the host
            // activity.
            activeAccountDialogFragment.show(getChildFragmentManager(), "activeAccountDialog");
        }

        return v;
    }

    // ==================== Location permission ====================

    // Check for location permission and request it if necessary
    private void requestLocationPermission() {
        // A request is made only when neither fine nor coarse location is granted; if either is
        // already held, the method does nothing.
        if (ContextCompat.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // True when the user has refused before without blocking further prompts. The dialog
            // then lets the user decline, since the null listener just closes it, or go on to the
            // system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.localisation_dialog_title)
                        .setMessage(R.string.localisation_dialog_text)
                        .setNegativeButton(R.string.localisation_refuse_button, null)
                        .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                            // Both permissions go in one request; the outcome is delivered to the
                            // host activity's permission-result callback with this request code.
                            ActivityCompat.requestPermissions(mActivity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 3345);
                        });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(mActivity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 3345);
            }
        }
    }

    /**
     * "onlines" and "fav" each have their own endpoint; any other category, including "new", falls
     * back to the newest-profiles search. The same category string later routes each parsed
     * profile to its list.
     */
    private void loadProfiles(String category) {
        String url = "https://www.api-host.example/search/newest/true";

        if (category.contentEquals("onlines")) {
            url = "https://www.api-host.example/search/onlines";
        } else if (category.contentEquals("fav")) {
            url = "https://www.api-host.example/account/favorite";
        }

        // A new callback is created per call and captures that call's category, so the three
        // concurrent fetches never mix their lists.
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    // The body must be a JSON array; anything else throws JSONException, which is
                    // only printed, leaving the list unchanged.
                    JSONArray jsonArray = new JSONArray(response);
                    if (jsonArray.length() > 0) {
                        Log.d("DATA", String.valueOf(jsonArray.length()));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);
                            // All eight keys are required, because getString throws on a missing
                            // key and the catch ends the loop. Profiles added before the bad
                            // object stay: a fifth object lacking city_name leaves four profiles
                            // in the strip.
                            String id = json.getString("id");
                            String username = json.getString("username");
                            String thumbnail = json.getString("thumbnail");
                            String userAge = json.getString("user_age");
                            String cityName = json.getString("city_name");
                            String userAccountStatus = json.getString("user_account_status");
                            String userAccountType = json.getString("user_account_type");
                            String userStatus = json.getString("user_status");
                            Profile profile = new Profile(id, username, thumbnail, userAge, cityName, userAccountStatus, userAccountType, userStatus);

                            if (category.contentEquals("onlines")) {
                                onlineProfiles.add(profile);
                                // The index is the slot of the profile just appended: after the
                                // third add the size is 3, so item 2 is announced.
                                onlineProfilesAdapter.notifyItemInserted(onlineProfiles.size() - 1);
                            } else if (category.contentEquals("fav")) {
                                favoriteProfiles.add(profile);
                                Log.d("test", String.valueOf(favoriteProfiles.size()));
                                favoriteProfilesAdapter.notifyItemInserted(favoriteProfiles.size() - 1);
                            } else {
                                newProfiles.add(profile);
                                newProfilesAdapter.notifyItemInserted(newProfiles.size() - 1);
                            }
                        }

                        // The favourites section shows once the favourites list has data.
                        if (category.contentEquals("fav")) {
                            // Reached only when the array had at least one object and every object
                            // parsed, so an empty or failed favourites fetch leaves the section at
                            // its layout default.
                            favoriteLayout.setVisibility(View.VISIBLE);
                        }

                    } else {
                        Log.d("DATA", "NO DATA");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void notifyError(VolleyError error) {
                // Failures are only logged; the strip stays as it was and nothing retries.
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, getActivity());
        networkRequest.getData(url);

    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume; the null checks
        // cover lifecycle calls made when no view, and so no adView, has been created.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The ad and the request helper are released before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }
        super.onDestroy();
    }
}
