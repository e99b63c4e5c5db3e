/*
 * Shows the user's own profile for editing. It fetches the account profile as JSON and fills in
 * the age, city, search summary, background image, description and the question replies grouped by
 * category. The cards appear only once parsing reaches the "Show content" step. Edits come back
 * through dialog callbacks: updateDescription and updateProfile post form parameters and patch the
 * visible fields from the server's response. A date picked in the date picker, or a place picked
 * through autocomplete in onActivityResult, is forwarded to the profile dialog found under the tag
 * "editProfileDialog". networkRequest holds the most recently started request, and onDestroy
 * cancels through it.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.pelbevo.weldeto.adapter.ProfileQuestionAdapter;
import com.pelbevo.weldeto.fragment.DatePickerFragment;
import com.pelbevo.weldeto.fragment.dialog.EditDescriptionDialogFragment;
import com.pelbevo.weldeto.fragment.dialog.EditProfileDialogFragment;
import com.pelbevo.weldeto.model.ProfileQuestionCategory;
import com.pelbevo.weldeto.model.ProfileQuestionReply;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class EditProfileActivity extends AppCompatActivity
        implements
        EditProfileDialogFragment.EditProfileDialogListener,
        EditDescriptionDialogFragment.EditDescriptionDialogListener,
        DatePickerFragment.OnDateSetListener
{

    private Context mContext;
    private SharedPreferences preferences;
    private String username;
    /**
     * Set by each successful load. The update-profile response supplies only the ages, so
     * updateProfile rebuilds the search summary with the type name kept from the last load.
     */
    private String searchTypeName; // Use in update profile
    /**
     * Only ever hidden by this code, once a load has parsed far enough to show the cards.
     */
    private ProgressBar progressBar; // Loading data
    private RecyclerView recyclerView;
    /**
     * Shared with profileQuestionAdapter. It is cleared and refilled in place, then
     * notifyDataSetChanged is called, so the adapter keeps working on this same list object.
     */
    private List<ProfileQuestionCategory> questionCategoryList;
    private ProfileQuestionAdapter profileQuestionAdapter;
    /**
     * Replaced by every load or save. It therefore refers only to the request started last, and
     * that is the one onDestroy cancels through.
     */
    private NetworkRequest networkRequest;
    /**
     * Background image URL from the last successful load.
     */
    private String photo;

    private TextView descriptionTextView;
    private CardView aboutMeCardView;
    private CardView descriptionCardView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        // username stays null if it was never stored, and that null is then used as the toolbar
        // title and in the empty-description text.
        preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        username = preferences.getString("username", null);
        questionCategoryList = new ArrayList<>();
        profileQuestionAdapter = new ProfileQuestionAdapter(mContext, questionCategoryList, true);

        // Set user Online
        TextView lastSeenTextView = findViewById(R.id.lastSeenTextView);
        // The online text is fixed here and never comes from the profile response.
        lastSeenTextView.setText(R.string.user_online);

        descriptionTextView = findViewById(R.id.description);
        aboutMeCardView = findViewById(R.id.card_about_me);
        descriptionCardView = findViewById(R.id.card_description);
        progressBar = findViewById(R.id.progressBar2);

        // Display ProfileName in Action bar
        getSupportActionBar().setTitle(username);

        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(profileQuestionAdapter);
        // With nested scrolling off, the list moves with the surrounding scrolling layout instead
        // of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);

        // Edit Profile Button
        FloatingActionButton editProfileButton = findViewById(R.id.edit_profile_button);
        editProfileButton.setOnClickListener(view -> {
            DialogFragment newFragment = new EditProfileDialogFragment();
            // The tag must match the lookups in onActivityResult and onDateSet, which find this
            // dialog by name to push a place or a date into it.
            newFragment.show(getSupportFragmentManager(), "editProfileDialog");
        });

        // Runs last because its callback writes into the views and the list bound above.
        loadUserInformation();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_OK && resultCode == RESULT_OK) {
            // Reload information
            loadUserInformation();
        }

        // Check that the result was from the autocomplete widget.
        if (requestCode == EditProfileDialogFragment.PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // Results with this request code are handled as place autocomplete results. The chosen
            // place ID and name are passed to the edit dialog, which is expected to still be
            // attached under "editProfileDialog".
            if (resultCode == RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);

                // The lookup by tag returns the dialog shown from the edit button, which then
                // fills in its place fields.
                EditProfileDialogFragment fragment = (EditProfileDialogFragment) getSupportFragmentManager().findFragmentByTag("editProfileDialog");
                fragment.setPlace(place.getId(), place.getName());

                Log.i("EditProfile", "Place: " + place.getName() + ", " + place.getId());
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // An error result carries a Status describing the autocomplete failure. It is only
                // logged, and its message may be null.
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i("EditProfile", String.valueOf(status.getStatusMessage()));
            } else if (resultCode == RESULT_CANCELED) {
                // The user canceled the operation.
                Log.i("EditProfile", "canceled");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Load user information
     */
    public void loadUserInformation() {

        // Captured as final so the anonymous callback below can format strings with it.
        final Resources res = getResources();

        // Hide content until API is loaded
        aboutMeCardView.setVisibility(View.GONE);
        descriptionCardView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    // Any missing key below throws JSONException, which jumps to the catch at the
                    // end and skips every later step.
                    JSONObject userInfo = new JSONObject(response);

                    // Age
                    String age = String.format(res.getString(R.string.profile_age), userInfo.getString("user_age"));
                    TextView ageTextView = findViewById(R.id.age);
                    ageTextView.setText(age);

                    // City Name
                    String city = String.format(res.getString(R.string.profile_city), userInfo.getString("city_name"));
                    TextView cityNameTextView = findViewById(R.id.city_name);
                    cityNameTextView.setText(city);

                    // Search summary
                    searchTypeName = userInfo.getString("user_search");
                    String userSearchMin = userInfo.getString("user_search_min");
                    String userSearchMax = userInfo.getString("user_search_max");

                    String search = String.format(res.getString(R.string.profile_search_summary), searchTypeName, userSearchMin, userSearchMax);
                    TextView searchTextView = findViewById(R.id.searchTextView);
                    searchTextView.setText(search);

                    // Background
                    photo = userInfo.getString("background");
                    // A separate try means a Glide failure only loses the background; the
                    // description and replies are still filled.
                    try {
                        ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
                        Glide.with(EditProfileActivity.this).load(photo).into(backgroundImageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Description
                    String description = userInfo.getString("description");
                    // The literal text "null" is treated like an empty description, so the
                    // placeholder naming the user is shown instead.
                    if (description.isEmpty() || description.equals("null")) {
                        descriptionTextView.setText(String.format(getString(R.string.profile_no_description), username));
                    } else {
                        descriptionTextView.setText(description);
                    }

                    // Edit description button
                    FloatingActionButton editDescriptionButton = findViewById(R.id.edit_description_button);
                    // The listener is set again on every load. It captures this load's
                    // description, which becomes the starting text of the dialog.
                    editDescriptionButton.setOnClickListener(view -> {
                        DialogFragment newFragment = EditDescriptionDialogFragment.newInstance(description);
                        newFragment.show(getSupportFragmentManager(), "editDescriptionDialog");
                    });

                    // Show content
                    progressBar.setVisibility(View.GONE);
                    aboutMeCardView.setVisibility(View.VISIBLE);
                    descriptionCardView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Replies
                    JSONArray categories = userInfo.getJSONArray("categories");
                    // Clearing first keeps a repeat load from appending a second copy of every
                    // category.
                    questionCategoryList.clear();

                    for (int i = 0; i < categories.length(); i++) {

                        List<ProfileQuestionReply> profileQuestions = new ArrayList<>();
                        JSONObject categoryObj = categories.getJSONObject(i);
                        JSONArray questions = categoryObj.getJSONArray("questions");

                        for (int j = 0; j < questions.length(); j++) {

                            JSONObject q = questions.getJSONObject(j);
                            int id = q.getInt("id");
                            String name = q.getString("question");
                            String replyName = q.getString("reply");
                            // Reply IDs are not read on this screen, so each reply carries an
                            // empty list.
                            ArrayList<Integer> replyFilters = new ArrayList<>();
                            profileQuestions.add(new ProfileQuestionReply(id, name, replyName, replyFilters));
                        }

                        // The category's id and name are read after its questions, and the
                        // category is added only when all of them parse.
                        int categoryID = categoryObj.getInt("id");
                        String categoryName = categoryObj.getString("name");
                        ProfileQuestionCategory questionCategory = new ProfileQuestionCategory(categoryID, categoryName, profileQuestions);

                        questionCategoryList.add(questionCategory);
                    }

                    // One notification after the whole list has been rebuilt.
                    profileQuestionAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                // Only logged: the cards stay hidden and the progress bar stays visible.
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);
        networkRequest.getData("https://www.dating-app.example/account/profil");

    }

    /**
     * Dialog fragment confirm ("OK") description changed
     */
    @Override
    public void updateDescription(String description) {
        // The progress dialog stays up until the response arrives. On "success" it is dismissed.
        // For any other status, a body that can't be parsed or a failed request, it turns into an
        // error alert showing the server message or a fixed text.
        Sweetalert pDialog = new Sweetalert(this, Sweetalert.PROGRESS_TYPE);
        // The same alert object is either dismissed or switched to an error by the callback below.
        pDialog.setTitleText(getString(R.string.swal_please_wait)).show();


        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");

                    if (status.equals("success")) {
                        // The displayed text comes from the server's echoed "description", not
                        // from the argument passed to this method.
                        descriptionTextView.setText(jobj.getString("description"));
                        pDialog.dismiss();
                    } else {
                        pDialog
                                .setTitleText(getString(R.string.swal_error_title))
                                .setContentText(jobj.getString("message"))
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }

                }
                catch (JSONException e) {
                    // A reply that is not JSON, or lacks "status" or "message", ends here with the
                    // fixed message.
                    e.printStackTrace();
                    pDialog
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText("Unable to save data, check your connexion and try again")
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                pDialog
                        .setTitleText(getString(R.string.swal_error_title))
                        .setContentText("Unable to save data, check your connexion and try again")
                        .changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        // Replaces the field, so onDestroy now cancels through this request.
        networkRequest = new NetworkRequest(mResultCallback, mContext);
        HashMap<String, String> params = new HashMap<String, String>();
        // Sent as a single form parameter named "description".
        params.put("description", description);

        networkRequest.postData("https://www.dating-app.example/account/edit-description", params);

    }

    /**
     * Dialog fragment confirm ("OK") user profile edited, show result
     */
    @Override
    public void updateProfile(String placeID, String birthday, String searchMinAge, String searchMaxAge) {

        // Progress alert that stays until the response decides between dismissing it and turning
        // it into an error.
        Sweetalert pDialog = new Sweetalert(this, Sweetalert.PROGRESS_TYPE);
        pDialog.setTitleText(getString(R.string.swal_please_wait)).show();


        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String status = object.getString("status");

                    if (status.equals("success")) {
                        // Age
                        String age = String.format(getString(R.string.profile_age), object.getString("age"));
                        TextView ageTextView = findViewById(R.id.age);
                        ageTextView.setText(age);

                        // City Name
                        String city = String.format(getString(R.string.profile_city), object.getString("city"));
                        TextView cityNameTextView = findViewById(R.id.city_name);
                        cityNameTextView.setText(city);

                        // Search summary
                        String search = String.format(getString(R.string.profile_search_summary), searchTypeName, object.getString("min_age"), object.getString("max_age"));
                        TextView searchTextView = findViewById(R.id.searchTextView);
                        searchTextView.setText(search);

                        // Update preferences
                        preferences.edit().putString("city", placeID).apply();
                        // The stored "city" holds the place ID that was passed in, while
                        // "cityName" holds the name returned by the server.
                        preferences.edit().putString("cityName", object.getString("city_name")).apply();
                        preferences.edit().putString("birthdate", object.getString("birthdate")).apply();
                        preferences.edit().putString("searchMinAge", searchMinAge).apply();
                        preferences.edit().putString("searchMaxAge", searchMaxAge).apply();
                        // Dismissed only after every view and preference has been updated.
                        pDialog.dismiss();
                    } else {
                        pDialog
                                .setTitleText(getString(R.string.swal_error_title))
                                .setContentText(object.getString("message"))
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pDialog
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText("Unable to save data, check your connexion and try again")
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }
            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                pDialog
                        .setTitleText(getString(R.string.swal_error_title))
                        .setContentText("Unable to save data, check your connexion and try again")
                        .changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);
        HashMap<String, String> params = new HashMap<String, String>();
        // The four dialog values are posted as form parameters, unchanged.
        params.put("place_id", placeID);
        params.put("birthday", birthday);
        params.put("min_age", searchMinAge);
        params.put("max_age", searchMaxAge);


        networkRequest.postData("https://www.dating-app.example/account/update-profile", params);

    }

    @Override
    public void onDateSet(int year, int month, int day, String date) {
        // Retrieve the dialog
        EditProfileDialogFragment fragment = (EditProfileDialogFragment) getSupportFragmentManager().findFragmentByTag("editProfileDialog");
        // The dialog may already be gone when the date arrives, so a missing fragment is skipped.
        if (fragment != null) {
            // Only the preformatted date string is forwarded; year, month and day are not used.
            fragment.setDate(date);
        }
    }

    /** Free requests when activity is closed
     */
    @Override
    public void onDestroy() {
        // Cancels through the request stored last. There is none if no load or save was ever
        // started.
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }
        super.onDestroy();
    }



}
