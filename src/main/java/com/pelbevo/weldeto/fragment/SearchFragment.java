/*
 * Shows a two-column grid of profiles returned by the search endpoint, loads further pages as the
 * grid is scrolled, and starts over from page 1 on swipe refresh or reloadProfiles. Loading page 1
 * rebuilds the query string from saved preferences; later pages reuse it, so changed filters take
 * effect only once page 1 is loaded again. Each response appends Profile items to profileList and
 * notifies the adapter item by item. Socket events for users joining and leaving change the status
 * of a listed profile with the same username, on the UI thread. The socket listeners added in
 * onCreateView are removed in onDestroy.
 */
package com.pelbevo.weldeto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.pelbevo.weldeto.GlideApp;
import com.pelbevo.weldeto.GlideRequests;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.SocketApplication;
import com.pelbevo.weldeto.adapter.ProfilesAdapter;
import com.pelbevo.weldeto.listener.EndlessRecyclerOnScrollGridListener;
import com.pelbevo.weldeto.model.Profile;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    private Context mContext;
    private Activity mActivity;
    /**
     * Backing list shared with the adapter; each change to it is followed by a matching adapter
     * notification.
     */
    private List<Profile> profileList;
    private ProfilesAdapter adapter;
    /**
     * Kept so that refreshes can reset its page counting.
     */
    private EndlessRecyclerOnScrollGridListener listener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout linearLayout;
    private TextView noContentTextView;
    private NetworkRequest networkRequest;
    /**
     * Filter part of the search URL, built by makeQuery and reused for every page until page 1 is
     * loaded again.
     */
    private String query;
    private Socket mSocket;

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Relies on mActivity, which onAttach sets only when the host context is an Activity.
        SocketApplication app = (SocketApplication) mActivity.getApplication();
        mSocket = app.getSocket();
        // Socket.IO delivers events on its own thread, so each handler posts its work to the UI
        // thread.
        mSocket.on("user joined", onUserJoined);
        mSocket.on("user left", onUserLeft);

        linearLayout = view.findViewById(R.id.linearLayout);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        profileList = new ArrayList<>();
        // recyclerview change to grid view
        adapter = new ProfilesAdapter(mContext, profileList, true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The later setItemViewCacheSize(0) call replaces this value of 20.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        ViewPreloadSizeProvider<Profile> preloadSizeProvider = new ViewPreloadSizeProvider<>();
        // Glide starts loading images for up to 5 items ahead of the scroll position, sized from
        // the adapter's views.
        recyclerView.addOnScrollListener(new RecyclerViewPreloader<>(
                GlideApp.with(this), adapter, preloadSizeProvider, 5));


        recyclerView.setItemViewCacheSize(0);
        // The listener keeps its own page count and calls onLoadMore with the next page number as
        // the grid nears its end.
        recyclerView.addOnScrollListener(listener = new EndlessRecyclerOnScrollGridListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                loadProfiles(current_page);
            }
        });
        GlideRequests glideRequests = GlideApp.with(this);
        // Cancels a row's image load when its view is recycled, so a late image cannot land in a
        // reused row.
        recyclerView.addRecyclerListener(holder -> glideRequests.clear(holder.itemView));

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext,
                R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The removal is announced with the old count before the list is cleared; page 1 is
            // then requested and the scroll listener's page count reset.
            adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
            profileList.clear();
            loadProfiles(1);
            listener.resetState();
        });
        noContentTextView = view.findViewById(R.id.noContentTextView);
        noContentTextView.setVisibility(View.GONE);
        loadProfiles(1);

        return view;
    }

    /**
     * Performs the same reset as a swipe refresh and can be called from outside the fragment,
     * which rebuilds the query from the current preferences.
     */
    public void reloadProfiles() {
        adapter.notifyItemRangeRemoved(0, profileList.size());
        profileList.clear();
        loadProfiles(1);
        listener.resetState();
    }

    private void makeQuery() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        // These values from the app's own preference file serve only as defaults for when the
        // settings entries below are absent.
        String defaultMinAge = sharedpreferences.getString("searchMinAge", "25");
        String maxAge = sharedpreferences.getString("searchMaxAge", "50");
        String initialCity = sharedpreferences.getString("city", null);
        String initialSubAdminName = sharedpreferences.getString("cityName", null);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The age setting is stored as "min|max", so "30|40" gives min_age=30 and max_age=40; the
        // value must contain a '|' for parts[1] to exist.
        String age = mPrefs.getString("age", defaultMinAge+"|"+maxAge);
        String[] parts = age.split("\\|");
        String minAge = parts[0];
        maxAge = parts[1];
        // Stored as "city|cityName|distance"
        String location = mPrefs.getString("location", initialCity+"|"+initialSubAdminName+"|50");
        parts = location.split("\\|");
        initialCity = parts[0];
        // Only the first and third fields are used, so "7|X|20" gives city=7 and distance=20. When
        // no city was saved, the default becomes the text "null|null|50", because concatenating
        // null yields "null".
        String initialDistance = parts[2];
        query = "min_age="+minAge+"&max_age="+maxAge
                +"&distance="+initialDistance+"&city="+initialCity;

        // Each enabled filter adds its own flag, and disabled filters are left out rather than
        // sent as false.
        if (mPrefs.getBoolean("onlyWithPhoto", false)) query += "&photo=true";
        if (mPrefs.getBoolean("onlyWithAnnounce", false)) query += "&description=true";
        if (mPrefs.getBoolean("onlyOnline", false)) query += "&online=true";
        String lastConn = mPrefs.getString("lastConnexion", "0");
        query += "&last_connexion="+lastConn;
    }

    private void loadProfiles(int current_page) {
        // Only the first page rebuilds the query and shows the spinner; later pages load behind
        // the scroll without it.
        if (current_page == 1) {
            makeQuery();
            // to fetch fresh data
            swipeRefreshLayout.setRefreshing(true);
        }
        String requestURL = "https://www.app-server.example/search/result?page="+
                current_page+"&"+query;

        IResult responseListener = new IResult() {
            @Override
            public void notifySuccess(String response) {
                // The spinner is stopped first, on success as well as on error, even if parsing
                // fails afterwards.
                swipeRefreshLayout.setRefreshing(false);
                try {
                    Log.d("search", response);
                    JSONArray jsonArray = new JSONArray(response);
                    // Items are appended at the end and each insertion is announced at its new
                    // last index; with 20 rows already shown, the first new item goes in at 20.
                    if (jsonArray.length() > 0) {
                        linearLayout.setBackgroundResource(0);
                        noContentTextView.setVisibility(View.GONE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            String id = obj.getString("id");
                            String username = obj.getString("username");
                            String image = obj.getString("thumbnail");
                            String age = obj.getString("user_age");
                            String city = obj.getString("city_name");
                            String accountStatus = obj.getString("user_account_status");
                            String accountType = obj.getString("user_account_type");
                            String status = obj.getString("user_status");

                            Profile profile = new Profile(id, username, image, age, city, accountStatus,
                                    accountType, status);

                            profileList.add(profile);
                            adapter.notifyItemInserted(profileList.size() - 1);

                        }
                    } else if (jsonArray.length() == 0 && current_page == 1) {
                        // Reached only for an empty first page; an empty later page marks the end
                        // of results and changes nothing.
                        noContentTextView.setVisibility(View.VISIBLE);
                        linearLayout.setBackgroundResource(R.drawable.background_search_activity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                swipeRefreshLayout.setRefreshing(false);

            }
        };
        // Each load replaces networkRequest, so onDestroy cancels through the most recent
        // instance.
        networkRequest = new NetworkRequest(responseListener, mContext);
        networkRequest.getData(requestURL);
    }

    /**
     * Marks the first listed profile whose name equals the event's username as online and
     * refreshes only that row.
     */
    private final Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Without a host activity there is no UI thread to post to, so the event is dropped.
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(() -> {
                String username;
                try {
                    // A payload that is not a JSONObject or has no "username" is logged and
                    // ignored.
                    JSONObject data = (JSONObject) args[0];
                    username = data.getString("username");
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                    return;
                }

                // i follows the adapter position of the profile being checked, which equals its
                // index in profileList.
                int i = 0;
                for(Profile mProfile : profileList) {
                    if (mProfile.getName().equals(username)) {
                        mProfile.setStatus("online");
                        adapter.notifyItemChanged(i);
                        // Stops at the first match, so a repeated username updates only its first
                        // row.
                        return;
                    }
                    i++;
                }
            });
        }
    };

    /**
     * Works like onUserJoined but sets the status to offline.
     */
    private final Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(() -> {
                String username;
                try {
                    JSONObject data = (JSONObject) args[0];
                    username = data.getString("username");
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                    return;
                }

                int i = 0;
                for(Profile mProfile : profileList) {
                    if (mProfile.getName().equals(username)) {
                        mProfile.setStatus("offline");
                        adapter.notifyItemChanged(i);
                        return;
                    }
                    i++;
                }
            });
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // mActivity stays null for a non-Activity context, which makes both socket handlers drop
        // their events.
        if (context instanceof Activity){
            mActivity =(Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        // These listeners are final fields, so the same instances registered in onCreateView are
        // the ones passed to off.
        mSocket.off("user joined", onUserJoined);
        mSocket.off("user left", onUserLeft);
        // Stops pending search requests so their callbacks do not reach the views after
        // destruction.
        if (networkRequest != null) networkRequest.cancelAllRequests();
        super.onDestroy();
    }
}
