/*
 * Loads one profile endpoint, picked by a subclass through the constructor, into a two-column
 * grid. onCreate builds the grid over profileList and fetches page 1, and the endless scroll
 * listener fetches the pages after it through the same loadProfiles. Each page's JSON array is
 * appended to the shared list row by row. networkRequest holds the latest request, which onDestroy
 * asks to cancel its requests.
 */
package com.pelbevo.weldeto;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.adapter.ProfilesAdapter;
import com.pelbevo.weldeto.listener.EndlessRecyclerOnScrollGridListener;
import com.pelbevo.weldeto.model.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full two-column grid behind one of the home screen's carousels: the online, newest and
 * favourite profiles differ only by the endpoint they load and their title.
 */
public abstract class ProfilesGridActivity extends AppCompatActivity {

    private final String url;
    private final int titleResId;

    private List<Profile> profileList;
    private ProfilesAdapter adapter;
    private LinearLayout linearLayout;
    private TextView noContentTextView;
    private NetworkRequest networkRequest;

    /**
     * Protected, so only subclasses fix the endpoint and title, each from the no-argument
     * constructor Android needs to create an activity.
     */
    protected ProfilesGridActivity(String url, int titleResId) {

        this.url = url;
        this.titleResId = titleResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles_grid);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        linearLayout = findViewById(R.id.linearLayout);
        noContentTextView = findViewById(R.id.noContentTextView);

        profileList = new ArrayList<>();
        // The adapter reads this same list object, so loadProfiles only appends to it and
        // notifies; replacing the list would leave the adapter on the old one.
        adapter = new ProfilesAdapter(this, profileList, true);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // The backend pages these lists as it pages the search results.
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollGridListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadProfiles(current_page);
            }
        });

        // Pages count from 1, and the empty-result check below relies on that.
        loadProfiles(1);
    }

    private void loadProfiles(int current_page) {

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    // Same fields as the home carousels read from these endpoints.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject json = jsonArray.getJSONObject(i);
                        Profile profile = new Profile(json.getString("id"), json.getString("username"),
                                json.getString("thumbnail"), json.getString("user_age"),
                                json.getString("city_name"), json.getString("user_account_status"),
                                json.getString("user_account_type"), json.getString("user_status"));

                        profileList.add(profile);
                        // After the add the new row's index is size - 1: with 20 rows from page 1,
                        // the first row of page 2 goes in at position 20.
                        adapter.notifyItemInserted(profileList.size() - 1);
                    }

                    // Only an empty first page means there is nothing to show; an empty later
                    // page, such as page 3 returning [], just ends the list and leaves the earlier
                    // rows in place.
                    if (jsonArray.length() == 0 && current_page == 1) {
                        noContentTextView.setVisibility(View.VISIBLE);
                        linearLayout.setBackgroundResource(R.drawable.background_search_activity);
                    }

                } catch (JSONException e) {
                    // Rows parsed before a bad entry stay in the list, and the rest of that page
                    // is skipped.
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                // A failed page is only logged, so the grid keeps what it already shows.
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }
        };

        // Each page replaces this field, so onDestroy reaches only the most recent NetworkRequest.
        networkRequest = new NetworkRequest(mResultCallback, this);
        // The page is a query parameter on the subclass's endpoint, for example url + "?page=2".
        networkRequest.getData(url + "?page=" + current_page);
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

    @Override
    public void onDestroy() {

        if (networkRequest != null) {
            // Cancelled before super.onDestroy so that a late page doesn't append rows to a screen
            // that is gone.
            networkRequest.cancelAllRequests();
        }
        super.onDestroy();
    }
}
