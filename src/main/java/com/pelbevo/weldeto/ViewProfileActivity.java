/*
 * Fetches another user's profile by id, then fills the header, the description and the list of
 * question replies. The activity owns the category list and shares that same instance with the
 * adapter: the reply clears and refills it, then notifies the adapter once. The content stays
 * hidden behind the progress bar until the whole reply has been parsed, and a non-success status
 * or a network error shows a dialog that closes the screen. The options menu offers a report
 * action that opens ReportActivity for the same id, and onDestroy cancels the loading request.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.adapter.ProfileQuestionAdapter;
import com.pelbevo.weldeto.model.ProfileQuestionCategory;
import com.pelbevo.weldeto.model.ProfileQuestionReply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Shows another user's profile: photo, username, age and city, description and question replies.
 * Opened with the user's id and username as String extras "id" and "username".
 */
public class ViewProfileActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * The viewed user's id from the intent; it is used for both the profile URL and the report
     * extra.
     */
    private String id;
    /**
     * Replaced by the server's username once the profile loads; it is also used in the
     * no-description text.
     */
    private String username;
    /**
     * Kept so onDestroy can cancel the profile load if the user leaves first.
     */
    private NetworkRequest networkRequest;

    private ProgressBar progressBar;
    private View contentLayout;
    /**
     * The same list instance the adapter reads; it is cleared and refilled in place rather than
     * replaced, so the adapter sees the new rows.
     */
    private List<ProfileQuestionCategory> questionCategoryList;
    private ProfileQuestionAdapter profileQuestionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installs the layout's toolbar, so the getSupportActionBar calls below act on it.
        setSupportActionBar(toolbar);

        mContext = this;

        id = getIntent().getStringExtra("id");
        username = getIntent().getStringExtra("username");

        // The username from the caller is shown at once; the loaded one replaces it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(username);
        }

        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.profile_content);

        // Created before the adapter, which keeps a reference to this list.
        questionCategoryList = new ArrayList<>();
        // Read-only: the cards hide their edit button.
        profileQuestionAdapter = new ProfileQuestionAdapter(mContext, questionCategoryList, false);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // A vertical list of category cards with the default add and remove animations.
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(profileQuestionAdapter);
        // The list scrolls with the rest of the profile.
        recyclerView.setNestedScrollingEnabled(false);

        // The profile is fetched on every creation; nothing is restored from savedInstanceState.
        loadProfile();
    }

    private void loadProfile() {

        // Hidden until the reply is shown.
        contentLayout.setVisibility(View.GONE);
        // The progress bar shows until the reply has been parsed, or until the error dialog
        // appears.
        progressBar.setVisibility(View.VISIBLE);

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject userInfo = new JSONObject(response);

                    // Any status other than "success" ends in the error dialog before any view is
                    // changed.
                    if (!userInfo.getString("status").equals("success")) {

                        showLoadError();
                        return;
                    }

                    // The loaded username replaces the caller's in both the title and the header.
                    username = userInfo.getString("username");
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(username);
                    }

                    TextView usernameTextView = findViewById(R.id.profile_username);
                    usernameTextView.setText(username);

                    // Age first, then city, as on the profile cards.
                    TextView subtitleTextView = findViewById(R.id.profile_subtitle);
                    // getString gives the age as text even when the JSON holds a number, for
                    // example 34 becomes "34", before it is placed into the resource's format.
                    subtitleTextView.setText(String.format(getString(R.string.profile_card_subtitle),
                            userInfo.getString("user_age"), userInfo.getString("city_name")));

                    TextView onlineTextView = findViewById(R.id.profile_online);
                    // Only the exact value "online" shows the badge; any other status hides it and
                    // its space.
                    onlineTextView.setVisibility(userInfo.getString("user_status").equals("online") ? View.VISIBLE : View.GONE);

                    TextView premiumBadge = findViewById(R.id.premium_badge);
                    // The premium badge shows only for the exact account type "premium".
                    premiumBadge.setVisibility(userInfo.getString("user_account_type").equals("premium") ? View.VISIBLE : View.GONE);

                    ImageView photoImageView = findViewById(R.id.profile_photo);
                    GlideApp.with(ViewProfileActivity.this).load(userInfo.getString("photo")).into(photoImageView);

                    // getString turns a JSON null into the text "null", which counts as no
                    // description, like an empty one.
                    String description = userInfo.getString("description");
                    TextView descriptionTextView = findViewById(R.id.description);
                    // For example, an empty description for a user named "sam" shows the
                    // no-description resource formatted with "sam".
                    if (description.isEmpty() || description.equals("null")) {
                        descriptionTextView.setText(String.format(getString(R.string.profile_no_description), username));
                    } else {
                        descriptionTextView.setText(description);
                    }

                    // Same shape as EditProfileActivity's /account/profil categories.
                    JSONArray categories = userInfo.getJSONArray("categories");
                    // Cleared first, so loading again replaces the categories rather than
                    // appending to them.
                    questionCategoryList.clear();

                    // Each category object holds an id, a name and a "questions" array; each
                    // question becomes a reply and each category a list row.
                    for (int i = 0; i < categories.length(); i++) {

                        List<ProfileQuestionReply> profileQuestions = new ArrayList<>();
                        JSONObject categoryObj = categories.getJSONObject(i);
                        // A missing "questions" array throws, which leaves the content hidden.
                        JSONArray questions = categoryObj.getJSONArray("questions");

                        for (int j = 0; j < questions.length(); j++) {

                            JSONObject q = questions.getJSONObject(j);
                            // The reply carries no filter ids, so each reply gets an empty list.
                            profileQuestions.add(new ProfileQuestionReply(q.getInt("id"), q.getString("question"),
                                    q.getString("reply"), new ArrayList<>()));
                        }

                        questionCategoryList.add(new ProfileQuestionCategory(categoryObj.getInt("id"),
                                categoryObj.getString("name"), profileQuestions));
                    }

                    // One full refresh after every category has been added, rather than one per
                    // row.
                    profileQuestionAdapter.notifyDataSetChanged();

                    // Shown only when the whole reply has been parsed.
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    // An expired session has no status: NetworkRequest already shows its Login dialog.
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                // A network failure closes the screen through the error dialog, as a non-success
                // status does.
                showLoadError();
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);
        // A plain GET; the user is named only by the id in the path.
        networkRequest.getData("https://www.appserver.example/user/profil/" + id);
    }

    /**
     * The reply can come after the user left, so nothing is shown once the activity is finishing.
     * Confirming closes the screen, which has nothing else to show.
     */
    private void showLoadError() {

        // The progress bar is hidden even when finishing, while the content stays hidden.
        progressBar.setVisibility(View.GONE);

        if (!isFinishing()) {
            new Sweetalert(mContext, Sweetalert.ERROR_TYPE)
                    .setTitleText(getString(R.string.swal_error_title))
                    .setContentText(getString(R.string.view_profile_error_load))
                    .showConfirmButton(true)
                    .setConfirmClickListener(sweetalert -> {
                        sweetalert.dismiss();
                        finish();
                    }).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        // Adds the report action to the toolbar; returning true shows the menu.
        getMenuInflater().inflate(R.menu.menu_view_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen, like Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_report) {
            // ReportActivity reads the reported user's id from the String extra "id".
            Intent report = new Intent(mContext, ReportActivity.class);
            // The report screen gets the same id the profile was loaded with, so it works even
            // before the load finishes.
            report.putExtra("id", id);
            startActivity(report);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        if (networkRequest != null) {
            // Null only if loadProfile never ran; onCreate always calls it.
            networkRequest.cancelAllRequests();
        }

        super.onDestroy();
    }
}
