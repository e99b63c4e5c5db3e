/*
 * Shows the account's notifications in a paged, pull-to-refresh list and keeps that list current
 * from socket events. Pages come from loadNotifications, which the first view load, the refresh
 * gesture and the endless-scroll listener all call, and each parsed entry is appended to the
 * notifications list that backs the adapter. For a "free" account, a banner and the requested
 * native ads are mixed into that same list after page 1 arrives, and adsInserted records this so
 * that new entries and later pages place themselves around them. Socket listeners registered in
 * onCreate put new notifications at the top and change users' online status, and onDestroy removes
 * those listeners.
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
import com.pelbevo.weldeto.adapter.NotificationsAdapter;
import com.pelbevo.weldeto.listener.EndlessRecyclerOnScrollListener;
import com.pelbevo.weldeto.model.Notification;
import com.pelbevo.weldeto.util.AdRequestGenerator;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    private NotificationsAdapter adapter;
    /**
     * Mixes Notification entries with ad objects (the AdView banner and NativeAd items), so any
     * code that reads an entry must first check its type, as the status listeners do.
     */
    private ArrayList<Object> notifications;
    private RecyclerView mRecyclerView;
    private LinearLayout linearLayout;
    private TextView noContentTextView;

    private Context mContext;
    private Activity mActivity;

    private AdRequestGenerator adRequestGenerator;
    /**
     * Stays empty unless the account type is "free". It is released and refilled on refresh and
     * released again in onDestroy.
     */
    private List<NativeAd> mNativeAds = new ArrayList<>();

    private String userAccountType;
    /**
     * True once ads are in the current list. It makes addNotification insert below the banner and
     * keeps later pages from inserting ads a second time.
     */
    private boolean adsInserted = false;
    private AdView adView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Socket mSocket;
    /**
     * Holds only the latest request object, because each loadNotifications call replaces it.
     */
    private NetworkRequest networkRequest;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        adRequestGenerator = AdRequestGenerator.getInstance(mContext);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        // The account type is read once here and defaults to "free" when none is stored. Every ad
        // decision in this class compares against it.
        userAccountType = sharedPreferences.getString("accountType", "free");

        if (userAccountType.equals("free")){
            // Asks for three native ads up front so they can be spread through the first page when
            // it arrives.
            mNativeAds = adRequestGenerator.getNativeAds(mContext, 3);
            Log.d("NotificationF", mNativeAds.toString());
        }

        notifications = new ArrayList<>();
        adapter = new NotificationsAdapter(mContext, notifications);

        // mActivity is set in onAttach, which the fragment lifecycle runs before onCreate, so the
        // application lookup here has an activity.
        SocketApplication app = (SocketApplication) mActivity.getApplication();
        mSocket = app.getSocket();

        // Registered once per fragment instance, not per view. onDestroy removes them using these
        // same listener objects.
        mSocket.on("receive notification", onReceiveNotification);
        mSocket.on("user joined", onUserJoined);
        mSocket.on("user left", onUserLeft);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getContext();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        linearLayout = view.findViewById(R.id.linearLayout);

        // Only free accounts get a banner. It is built and loaded here, but it only enters the
        // list when insertAdsInMenuItems puts it at position 0.
        if (userAccountType.equals("free")){
            adView = new AdView(mContext);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            adView.loadAd(adRequestGenerator.generateNewRequest(mContext));
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), mLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // Appends whatever page number the scroll listener passes in to the end of the
                // list.
                loadNotifications(current_page);
            }
        };

        mRecyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);

        noContentTextView = view.findViewById(R.id.noContentTextView);
        noContentTextView.setVisibility(View.GONE);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.colorPrimary));
        // The old native ads are released, and adsInserted is reset so that reloading page 1 puts
        // the banner and native ads back. The paging listener is reset so scrolling starts again
        // from page 2.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            for (NativeAd ad : mNativeAds) {
                ad.destroy();
            }
            mNativeAds.clear();
            if (userAccountType.equals("free"))
                mNativeAds = adRequestGenerator.getNativeAds(mContext, 3);

            adsInserted = false;

            adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
            notifications.clear();
            loadNotifications(1);
            endlessRecyclerOnScrollListener.resetState();
        });

        // A view made again for this same fragment (back from the back stack) starts its list
        // over, so page 1 is not added twice.
        notifications.clear();
        adsInserted = false;
        loadNotifications(1);

        return view;
    }

    /**
     * Returns when the fragment has no activity. Otherwise it moves the work to the UI thread,
     * where the list and adapter are changed.
     */
    private final Emitter.Listener onReceiveNotification = args -> {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> {
            try {
                // If the payload is not a JSONObject or lacks any of these keys, control goes to
                // the catch below and the event is dropped after logging.
                JSONObject data = (JSONObject) args[0];
                String id = data.getString("id");
                String username = data.getString("username");
                String type = data.getString("type");
                String date = data.getString("date");
                String photo = data.getString("photo");
                String user_account_status = data.getString("user_account_status");
                String user_account_type = data.getString("user_account_type");
                String user_status = data.getString("user_status");

                addNotification(id, username, type, date, photo, user_account_type, user_account_status, user_status);
            } catch (JSONException | ClassCastException e) {
                Log.d("socket", e.toString());
            }
        });
    };

    /**
     * Marks every Notification from the named user as online. i counts every entry, ads included,
     * so it stays equal to the entry's position in notifications.
     */
    private final Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String username = data.getString("username");

                    int i = 0;

                    for (Object notification : notifications) {
                        if (notification instanceof Notification && ((Notification) notification).getUsername().equals(username)) {
                            ((Notification) notification).setStatus("online");
                            adapter.notifyItemChanged(i);
                        }
                        i++;
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };

    /**
     * Does the same as onUserJoined, but sets the matching users to offline.
     */
    private final Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (getActivity() == null)
                return;

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String username = data.getString("username");

                    int i = 0;

                    for (Object notification : notifications) {
                        if (notification instanceof Notification && ((Notification) notification).getUsername().equals(username)) {
                            ((Notification) notification).setStatus("offline");
                            adapter.notifyItemChanged(i);
                        }
                        i++;
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };

    /**
     * Puts a notification from the socket at the top of the list. Once ads are placed, index 0
     * holds the banner, so the new entry goes to index 1 to sit under it; otherwise it goes to
     * index 0.
     */
    private void addNotification(String id, String username, String type, String time, String photo, String user_account_type, String user_account_status, String user_status) {
        noContentTextView.setVisibility(View.GONE);

        Notification newNotification = new Notification(id, username, type, time, photo, user_account_type, user_account_status, user_status);

        // The offset is read before the insert. If the user had scrolled away from the top (offset
        // not 0), the list scrolls back so the new entry can be seen.
        int verticalScrollbarPosition = mRecyclerView.computeVerticalScrollOffset();

        if (userAccountType.equals("free") && adsInserted) {
            notifications.add(1, newNotification);
            adapter.notifyItemInserted(1);
        } else {
            notifications.add(0, newNotification);
            adapter.notifyItemInserted(0);
        }

        if (verticalScrollbarPosition != 0)
            mRecyclerView.smoothScrollToPosition(0);

        // Clears the empty-state background that loadNotifications sets when page 1 comes back
        // empty.
        linearLayout.setBackgroundResource(0);
    }

    /**
     * Runs after page 1 is appended. It puts the banner at position 0, spaces the native ads from
     * position 4 onward, and then stops the refresh spinner.
     */
    private void insertAdsInMenuItems() {
        if (adView != null) {
            notifications.add(0, adView);
            adapter.notifyItemInserted(0);
        }

        // With no native ads only the banner is added, and later pages don't add it again.
        if (mNativeAds.size() == 0) {
            adsInserted = true;
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The size check above keeps this from dividing by zero. Example: a banner plus 20
        // notifications gives size 21, and with 3 ads the offset is 21/3+1 = 8, so the ads go to
        // positions 4, 12 and 20 while the list grows to 22, 23 and 24.
        int offset = (notifications.size() / mNativeAds.size()) + 1;
        int index = 4;

        for (NativeAd ad : mNativeAds) {
            // Stops when the next slot is past the end. Example: a banner plus 4 notifications
            // (size 5) with 3 ads gives offset 2; ads go to 4 and then 6 (appended at the end),
            // after which 8 exceeds size 7 and the third ad is left out.
            if (index > notifications.size())
                break;

            notifications.add(index, ad);
            adapter.notifyItemInserted(index);
            index = index + offset;
        }

        // Rebinds every row, because the inserts above shifted the position of every entry after
        // them.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        adsInserted = true;
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Fetches one page and appends its entries to the end of the list. For page 1 it also shows
     * the refresh spinner until a result comes back.
     */
    private void loadNotifications(int page) {
        if (page == 1)
            swipeRefreshLayout.setRefreshing(true);

        String url = "https://www.service.example/account/notifications?page=" + page;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    if (jsonArray.length() > 0) {
                        noContentTextView.setVisibility(View.GONE);
                        linearLayout.setBackgroundResource(0);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.getString("id");
                            String username = jsonObject.getString("username");
                            String type = jsonObject.getString("type");
                            String time = jsonObject.getString("date");
                            // The page response names the image field "thumbnail", while the
                            // socket payload calls it "photo".
                            String photo = jsonObject.getString("thumbnail");
                            String user_account_status = jsonObject.getString("user_account_status");
                            String user_account_type = jsonObject.getString("user_account_type");
                            String user_status = jsonObject.getString("user_status");

                            Notification newNotification = new Notification(id, username, type, time, photo, user_account_type, user_account_status, user_status);
                            notifications.add(newNotification);

                            adapter.notifyItemInserted(notifications.indexOf(newNotification));
                        }

                        // Free accounts leave the spinner to insertAdsInMenuItems, which stops it
                        // after the ads are placed.
                        if (userAccountType.equals("premium") && page == 1)
                            swipeRefreshLayout.setRefreshing(false);

                        // Once the first non-empty page has set the flag, later pages only append
                        // entries.
                        if (userAccountType.equals("free") && !adsInserted)
                            insertAdsInMenuItems();
                    } else if (jsonArray.length() == 0 && page == 1) {
                        noContentTextView.setVisibility(View.VISIBLE);
                        linearLayout.setBackgroundResource(R.drawable.background_notification_fragment);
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

        networkRequest = new NetworkRequest(mResultCallback, getActivity());
        networkRequest.getData(url);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;

        if (context instanceof Activity) {
            // Kept so that onCreate can look up the application and its socket.
            this.mActivity = (Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        // Unhooks the socket so it stops calling into this fragment. It then cancels pending
        // requests and releases the ads.
        mSocket.off("receive notification", onReceiveNotification);
        mSocket.off("user joined", onUserJoined);
        mSocket.off("user left", onUserLeft);

        if (networkRequest != null)
            networkRequest.cancelAllRequests();

        if (mNativeAds.size() > 0) {
            for (NativeAd ad : mNativeAds) {
                ad.destroy();
            }
        }

        // adView exists only for free accounts, because onCreateView creates it only for them.
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }
}
