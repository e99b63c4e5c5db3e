/*
 * Shows the user's pending contact requests in a paged RecyclerView and mixes in ads for "free"
 * accounts. Requests, a banner AdView and NativeAd objects share one list, the contacts list
 * behind the adapter, so every adapter notification uses positions in that list. Pages are fetched
 * through NetworkRequest as the list scrolls, and a swipe refresh clears everything and starts
 * again at page 1. Socket listeners, registered in onCreateView, run on the UI thread to update
 * online status, add new requests and remove answered ones, and moveNativeExpressAds keeps native
 * ads at their recorded positions after a removal. onAttach must set mContext and mActivity before
 * onCreate and onCreateView use them, and onDestroy unregisters the listeners and releases the
 * ads.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.DividerItemDecoration;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.SocketApplication;
import com.pelbevo.weldeto.adapter.ContactRequestsAdapter;
import com.pelbevo.weldeto.listener.EndlessRecyclerOnScrollListener;
import com.pelbevo.weldeto.model.ContactRequest;
import com.pelbevo.weldeto.util.AdRequestGenerator;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment {
    private Activity mActivity;
    private Context mContext;
    /**
     * Backs the adapter and holds ContactRequest items, the banner AdView at index 0 when there is
     * one, and NativeAd items; an index in this list is also the adapter position.
     */
    private ArrayList<Object> contacts;
    private ContactRequestsAdapter adapter;
    private NetworkRequest networkRequest;
    private Socket mSocket;
    private AdView adView;
    private AdRequestGenerator adRequestGenerator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout linearLayout;
    private TextView noContentTextView;
    /**
     * Stays empty for accounts other than "free"; a refresh reassigns it, so it is not final.
     */
    private List<NativeAd> mNativeAds = new ArrayList<>();
    /**
     * Positions in contacts where native ads were inserted, recorded in ascending order;
     * moveNativeExpressAds reads them and may drop entries.
     */
    private final List<Integer> mNativeAdsPositions = new ArrayList<>();
    /**
     * Makes sure ads are inserted only once per page-1 cycle; a refresh or a new view resets it.
     */
    private boolean adsInserted = false;
    private String userAccountType;

    /**
     * Marks the first ContactRequest whose username matches as online and redraws that row; events
     * that arrive while the fragment has no activity are dropped.
     */
    private final Emitter.Listener onUserJoined = new Emitter.Listener() {
        public void call(final Object... args) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("socket", data.toString());
                    String username = data.getString("username");

                    // The index counts every item, ads included, so it matches the adapter
                    // position passed to notifyItemChanged.
                    int index = 0;
                    for (Object object : contacts) {
                        // The exact class check skips the banner and native ads, and the break
                        // stops at the first match.
                        if (object.getClass().equals(ContactRequest.class)) {
                            ContactRequest contactRequest = (ContactRequest) object;

                            if (contactRequest.getUsername().equals(username)) {
                                contactRequest.setUserStatus("online");
                                adapter.notifyItemChanged(index);
                                break;
                            }
                        }

                        index++;
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };
    
    /**
     * Same search as onUserJoined, but it marks the matching request offline.
     */
    private final Emitter.Listener onUserLeft = new Emitter.Listener() {
        public void call(final Object... args) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String username = data.getString("username");

                    int index = 0;
                    for (Object object : contacts) {
                        if (object.getClass().equals(ContactRequest.class)) {
                            ContactRequest contactRequest = (ContactRequest) object;

                            if (contactRequest.getUsername().equals(username)) {
                                contactRequest.setUserStatus("offline");
                                adapter.notifyItemChanged(index);
                                break;
                            }
                        }

                        index++;
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };
    
    /**
     * Builds a ContactRequest from the socket payload with an empty photo and appends it at the
     * end of the list, after any ads.
     */
    private final Emitter.Listener onNewContact = args -> {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject data = (JSONObject) args[0];
                String id = data.getString("id");
                String username = data.getString("sender");
                String message = data.getString("message");
                String date = data.getString("date");
                String thumbnail = data.getString("photo");
                String accountType = data.getString("user_account_type");
                String userAccountStatus = data.getString("user_account_status");
                String userStatus = data.getString("user_status");

                addContactRequest(id, username, message, date, thumbnail, "", accountType, userAccountStatus, userStatus);
            } catch (JSONException | ClassCastException e) {
                Log.d("socket", e.toString());
            }
        });
    };
    
    /**
     * Removes a request by its numeric id; removeContactRequest matches it against the string form
     * of each request's id.
     */
    private final Emitter.Listener onUpdatePendingRequest = args -> {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject data = (JSONObject) args[0];
                int id = data.getInt("id");

                removeContactRequest(id);
            } catch (JSONException | ClassCastException e) {
                Log.d("socket", e.toString());
            }
        });
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is already set here because onAttach runs before onCreate.
        adRequestGenerator = AdRequestGenerator.getInstance(mContext);
        contacts = new ArrayList<>();
        // The adapter and its list belong to the fragment instance, so they outlive views made
        // again from the back stack.
        adapter = new ContactRequestsAdapter(getContext(), contacts);

        SharedPreferences userDetails = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        userAccountType = userDetails.getString("accountType", "free");

        // Two native ads are requested only for "free" accounts; other accounts keep an empty
        // list, which also turns off ad repositioning.
        if (userAccountType.equals("free")) {
            mNativeAds = adRequestGenerator.getNativeAds(mContext, 2);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The cast needs the application object to be a SocketApplication; mActivity comes from
        // onAttach.
        SocketApplication socketApplication = (SocketApplication) mActivity.getApplication();
        mSocket = socketApplication.getSocket();
        mSocket.on("user joined", onUserJoined);
        mSocket.on("user left", onUserLeft);
        mSocket.on("new contact", onNewContact);
        mSocket.on("update pending request", onUpdatePendingRequest);

        View view = inflater.inflate(R.layout.fragment_contact, parent, false);

        // The banner is built and loaded here but is not added to the layout; insertAdsInMenuItems
        // puts it into the list as item 0.
        if (userAccountType.equals("free")) {
            adView = new AdView(mContext);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
            AdRequest adRequest = adRequestGenerator.generateNewRequest(mContext);
            adView.loadAd(adRequest);
        }

        linearLayout = view.findViewById(R.id.linearLayout);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // Each page number the scroll listener reports goes straight to loadContactRequests, which
        // appends that page.
        EndlessRecyclerOnScrollListener mScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int current_page) {
                    loadContactRequests(current_page);
                }
            };

        recyclerView.addOnScrollListener(mScrollListener);

        noContentTextView = view.findViewById(R.id.noContentTextView);
        // Stays hidden until page 1 comes back empty or removing a request leaves nothing to show.
        noContentTextView.setVisibility(View.GONE);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.colorPrimary));
        // Ads are released and refetched, and adsInserted is reset so they are placed again after page 1.
        // Removal is notified before clearing so the counts agree. The scroll listener is reset so
        // paging starts over.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            for (NativeAd ad : mNativeAds) {
                ad.destroy();
            }
            mNativeAds.clear();
            if (userAccountType.equals("free")) {
                mNativeAds = adRequestGenerator.getNativeAds(mContext, 2);
            }
            adsInserted = false;
            adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
            contacts.clear();
            loadContactRequests(1);
            mScrollListener.resetState();
        });

        // A view made again for this same fragment (back from the back stack) starts its list
        // over, so page 1 is not added twice.
        contacts.clear();
        adsInserted = false;
        loadContactRequests(1);

        return view;
    }

    /**
     * Appends a request pushed over the socket and hides the empty-state text and background,
     * since the list is no longer empty.
     */
    private void addContactRequest(final String id, final String username, final String message, final String date, final String thumbnail, final String photo, final String accountType, final String userAccountStatus, final String userStatus) {
        ContactRequest contactObj = new ContactRequest(id, username, message, date, thumbnail, photo, accountType, userAccountStatus, userStatus);
        contacts.add(contactObj);
        adapter.notifyItemInserted(contacts.indexOf(contactObj));
        noContentTextView.setVisibility(View.GONE);
        linearLayout.setBackgroundResource(0);
    }

    /**
     * Removes the first request whose id matches. The running index counts ads too, so it is the
     * adapter position, and any native ads after it are then shifted back.
     */
    private void removeContactRequest(int profileId) {
        int index = 0;
        String profileIdString = String.valueOf(profileId);

        for (Object item : contacts) {
            if (item instanceof ContactRequest) {
                ContactRequest contact = (ContactRequest) item;

                if (contact.getId().equals(profileIdString)) {
                    contacts.remove(index);
                    adapter.notifyItemRemoved(index);

                    moveNativeExpressAds(index);

                    // Premium lists hold no ads, so an empty list means no requests remain.
                    if (userAccountType.equals("premium")) {
                        if (contacts.size() == 0) {
                            noContentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Only the banner ad is left
                        if (contacts.size() == 1) {
                            adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
                            contacts.clear();
                            noContentTextView.setVisibility(View.VISIBLE);
                            linearLayout.setBackgroundResource(R.drawable.background_contact_fragment);
                        }
                    }

                    // Leaving the loop right after changing the list is required, because the
                    // for-each iterator would throw ConcurrentModificationException on its next
                    // step.
                    break;
                }
            }

            index++;
        }
    }


    /**
     * Puts the banner at position 0, then the first native ad at position 4 and each further one
     * adsFrequency positions later. For example, 10 requests plus the banner give size 11 and,
     * with 2 ads, a frequency of 11 / 2 + 3 = 8; the ads land at 4 and at 12, the end of the list,
     * which is then 13 long. With only 2 requests plus the banner, 4 is past the end, so no native
     * ad is placed.
     */
    private void insertAdsInMenuItems() {
        int index = 4;
        int adsFrequency;

        mNativeAdsPositions.clear();

        if (adView != null) {
            contacts.add(0, adView);
            adapter.notifyItemInserted(0);
        }

        // Without native ads only the banner is added, and later pages don't add it again.
        if (mNativeAds.size() == 0) {
            adsInserted = true;
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Integer division, computed after the banner was added, so the banner counts toward the
        // size.
        adsFrequency = contacts.size() / mNativeAds.size() + 3;

        for (NativeAd ad : mNativeAds) {
            // An index equal to the size is still allowed and appends the ad at the end.
            if (index > contacts.size()) {
                break;
            }

            contacts.add(index, ad);
            mNativeAdsPositions.add(index);
            adapter.notifyItemInserted(index);
            index = index + adsFrequency;
        }

        // Every row is redrawn, since the rows after each insertion have shifted.
        adapter.notifyItemRangeChanged(0,  adapter.getItemCount());
        adsInserted = true;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * After a request at removedContactPosition is removed, every native ad behind it has moved up
     * by one, and this swaps each one back to its recorded position. For example, with an ad
     * recorded at 4 and a removal at 2, the ad now sits at 3; adPosition is 4 - 1 = 3 and is
     * swapped back to 4 when the list is longer than 4 items, otherwise the ad is removed and its
     * position forgotten.
     */
    private void moveNativeExpressAds(int removedContactPosition) {
        int adPosition;

        // No ads were recorded, so nothing needs moving.
        if (mNativeAdsPositions.size() - 1 < 0) {
            return;
        }

        // A removal after the last recorded ad leaves every ad in place.
        if (removedContactPosition > mNativeAdsPositions.get(mNativeAdsPositions.size() - 1)) {
            return;
        }

        // Iterates over a copy, since an ad may be forgotten (removed from the list) on the way.
        for (int adIndex : new ArrayList<>(mNativeAdsPositions)) {
            // A recorded position of 0 is skipped, since that slot holds the banner.
            if (adIndex == 0) {
                continue;
            }

            // When the removal was at or after this ad, the slot just after it is checked instead.
            adPosition = adIndex + 1;

            if (removedContactPosition < adIndex) {
                adPosition = adIndex - 1;
            }

            if (adPosition < contacts.size()) {
                Object currentObject = contacts.get(adPosition);

                if (currentObject instanceof NativeAd) {
                    // Put the ad back at its position by swapping it with its neighbour
                    if (contacts.size() > adIndex) {
                        Collections.swap(contacts, adPosition, adIndex);
                        adapter.notifyItemMoved(adPosition, adIndex);
                    } else {
                        mNativeAdsPositions.remove(Integer.valueOf(adIndex));
                        contacts.remove(adPosition);
                        adapter.notifyItemRemoved(adPosition);
                    }
                }
            }
        }
    }

    /**
     * Requests one page of contact requests, appends each entry as a ContactRequest, and inserts
     * ads after the first non-empty page for "free" accounts. For free accounts the refresh
     * spinner is stopped by insertAdsInMenuItems, and for premium accounts by page 1 itself.
     */
    private void loadContactRequests(final int current_page) {
        final IResult mResultCallback;
        String URL;

        if (current_page == 1) {
            // Only page 1 shows the refresh spinner; later pages load quietly as the list scrolls.
            swipeRefreshLayout.setRefreshing(true);
        }

        URL = "https://www.service.example/mailbox/request?page=" + current_page;

        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONArray data = new JSONArray(response);

                    if (data.length() > 0) {
                        noContentTextView.setVisibility(View.GONE);
                        linearLayout.setBackgroundResource(0);

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            final String id = object.getString("id");
                            String username = object.getString("username");
                            String message = object.getString("message");
                            String date = object.getString("date");
                            String thumbnail = object.getString("thumbnail");
                            String accountType = object.getString("user_account_type");
                            String userAccountStatus = object.getString("user_account_status");
                            String userStatus = object.getString("user_status");

                            ContactRequest contactObj = new ContactRequest(id, username, message, date, thumbnail, "", accountType, userAccountStatus, userStatus);
                            contacts.add(contactObj);
                            adapter.notifyItemInserted(contacts.indexOf(contactObj));
                        }

                        if (userAccountType.equals("free") && !adsInserted) {
                            insertAdsInMenuItems();
                        }

                        if (userAccountType.equals("premium")) {
                            if (current_page == 1) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    } else if (data.length() == 0 && current_page == 1) {
                        noContentTextView.setVisibility(View.VISIBLE);
                        linearLayout.setBackgroundResource(R.drawable.background_contact_fragment);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        // A new NetworkRequest is made for each page and the field keeps only the latest one,
        // which onStop and onDestroy cancel.
        networkRequest = new NetworkRequest(mResultCallback, getActivity());
        networkRequest.getData(URL);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps the context that onCreate, onCreateView and the ad code depend on; mActivity is
        // set only when the host is an Activity.
        mContext = context;

        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onStop() {
        // Cancels the latest page request on stop.
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removing the same listener instances that were registered detaches only this fragment's
        // handlers from the shared socket.
        mSocket.off("user joined", onUserJoined);
        mSocket.off("user left", onUserLeft);
        mSocket.off("new contact", onNewContact);
        mSocket.off("update pending request", onUpdatePendingRequest);

        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }

        // Native ads and the banner are released together with the fragment.
        if (mNativeAds.size() > 0) {
            for (NativeAd ad : mNativeAds) {
                ad.destroy();
            }
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
