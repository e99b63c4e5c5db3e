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
import com.pelbevo.weldeto.adapter.ConversationsAdapter;
import com.pelbevo.weldeto.listener.EndlessRecyclerOnScrollListener;
import com.pelbevo.weldeto.model.Conversation;
import com.pelbevo.weldeto.util.AdRequestGenerator;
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

/**
 * Shows the user's conversations in one list that mixes three row types: Conversation, the banner
 * AdView and NativeAd. The adapter is built over this same list, so every change to the list has
 * to be paired with a matching adapter notify call.
 */
public class ConversationsFragment extends Fragment {
    // Variables
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noContentTextView;
    private LinearLayout linearLayout;
    private ConversationsAdapter adapter;
    /**
     * Holds Conversation, AdView and NativeAd objects. Every lookup by id or username checks
     * instanceof Conversation before casting.
     */
    private ArrayList<Object> conversations;
    private String userAccountType;
    // Socket
    private Socket mSocket;
    //Contexts
    private Context mContext;
    private Activity mActivity;
    // Network
    private NetworkRequest networkRequest;
    // Ads
    private AdView adView;
    private AdRequestGenerator adRequestGenerator;
    private List<NativeAd> mNativeAds = new ArrayList<>();
    /**
     * Indexes at which native ads were inserted, in ascending order. moveNativeExpressAds reads
     * them to put ads back after a row is removed.
     */
    private final List<Integer> mNativeAdsPositions = new ArrayList<>();
    /**
     * Makes sure ads are inserted only once per load cycle. Pull-to-refresh resets it to false so
     * they are inserted again after page 1.
     */
    private boolean adsInserted = false;


    public ConversationsFragment() {
        // Required empty public constructor
    }


    /**
     * Uses mContext, which onAttach sets before this runs. The list is created once here and never
     * replaced, because the adapter keeps the same reference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        conversations = new ArrayList<>();
        adapter = new ConversationsAdapter(getContext(), conversations);

        // Get instance of the AdRequestGenerator
        adRequestGenerator = AdRequestGenerator.getInstance(mContext);

        // Get the user account type
        SharedPreferences sharedPref = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        // With no stored account type the user is treated as "free", so ads are requested.
        userAccountType = sharedPref.getString("accountType", "free");

        if (userAccountType.equals("free")) {
            // Generate native ads for free users
            mNativeAds = adRequestGenerator.getNativeAds(mContext, 2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mActivity is set in onAttach only when the context is an Activity.
        SocketApplication app = (SocketApplication) mActivity.getApplication();
        mSocket = app.getSocket();

        // Check socket connection
        if (mSocket.connected()) {
            Log.d("socket conversation", "connected");
        }

        // Socket listener for new messages
        mSocket.on("new message", onNewMessage);

        // Socket listener for user in conversation joins
        mSocket.on("user joined", onUserJoined);

        // Socket listener for user in conversation left
        mSocket.on("user left", onUserLeft);

        // Socket listener to remove conversation badge
        mSocket.on("update unread message", onUpdateUnreadMessage);

        // Socket listener to remove deleted conversation
        mSocket.on("delete conversation", onDeleteConversation);

        View view = inflater.inflate(R.layout.fragment_conversation, container, false);

        // Sets LinearLayout with background
        linearLayout = view.findViewById(R.id.linearLayout);

        // Only the banner is created here. insertAdsInMenuItems places it at index 0 of the list.
        if (userAccountType.equals("free")) {
            // Create Ads Banner
            adView = new AdView(mContext);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            // Request for Banner Ads
            adView.loadAd(adRequestGenerator.generateNewRequest(mContext));
        }

        // Set LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());

        // Instantiate a RecyclerView
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Add line to separate items in the list
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // Initiate the EndlessRecyclerOnScroll listener
        EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // Loads further pages as the user scrolls; page 1 is loaded directly at the end of
                // this method.
                loadConversations(current_page);
            }
        };

        recyclerView.addOnScrollListener(endlessRecyclerOnScrollListener);

        /* TextView to inform the user that he has no conversations */
        noContentTextView = view.findViewById(R.id.noContentTextView);
        noContentTextView.setVisibility(View.GONE);

        // SwipeRefreshLayout - the view that responds to swipe to refresh
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // Sets the loading circle color
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.colorPrimary));
        // Order matters: the ads are regenerated and adsInserted is reset before page 1 is
        // reloaded. The removal is notified while the adapter still reports the old count, and
        // only then is the list cleared.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Releases and removes native ads
            for (NativeAd nativeAd : mNativeAds) {
                nativeAd.destroy();
            }
            mNativeAds.clear();

            if (userAccountType.equals("free")) {
                // Generate native ads for free users
                mNativeAds = adRequestGenerator.getNativeAds(mContext, 2);
            }

            // Resets the adsInserted variable
            adsInserted = false;

            // Remove previous adapter items
            adapter.notifyItemRangeRemoved(0, adapter.getItemCount());

            // Clears the list of conversations
            conversations.clear();

            loadConversations(1);
            // Resets the scroll listener's paging state so that scrolling after the refresh asks
            // for page 2 again.
            endlessRecyclerOnScrollListener.resetState();
        });

        // A view made again for this same fragment (back from the back stack) starts its list
        // over, so page 1 is not added twice.
        conversations.clear();
        adsInserted = false;

        // Load conversations
        loadConversations(1);

        // Return the layout view for the fragment
        return view;
    }


    /**
     * Removes the row whose id matches. The int id is compared as a string against Conversation
     * ids. Only the first match is removed.
     */
    private void removeConversation(int id) {
        String conversationId = String.valueOf(id);

        for (int i = 0; i < conversations.size(); i++) {
            Object object = conversations.get(i);

            // Checks if the object is a conversation type
            if (object instanceof Conversation) {
                // Casts the object to a <Conversation> object
                Conversation conversation = (Conversation) conversations.get(i);
                if (conversation.getId().equals(conversationId)) {
                    // Removes selected conversation
                    adapter.notifyItemRemoved(i);
                    conversations.remove(i);

                    // Moves and shows ads from its new current position
                    moveNativeExpressAds(i);

                    if (userAccountType.equals("premium")) {
                        // User is consider premium
                        if (conversations.size() == 0) {
                            // Informs the user that the conversations array is empty
                            noContentTextView.setVisibility(View.VISIBLE);
                            linearLayout.setBackgroundResource(0);
                        }
                    } else {
                        // User is consider free
                        // Array have 1 item which is the adView item
                        if (conversations.size() == 1) {
                            // Remove previous adapter items
                            adapter.notifyItemRangeRemoved(0, adapter.getItemCount());

                            // Clears the list of conversations
                            conversations.clear();

                            // Informs the user that the conversations array is empty
                            noContentTextView.setVisibility(View.VISIBLE);
                            linearLayout.setBackgroundResource(R.drawable.background_conversation_fragment);
                        }
                    }

                    break;
                }
            }
        }
    }


    /**
     * Clears the unread count of the first conversation with this id, compared as a string.
     */
    private void removeConversationBadge(int id) {
        String conversationId = String.valueOf(id);

        for (int i = 0; i < conversations.size(); i++) {
            Object object = conversations.get(i);

            // Checks if the object is a conversation type
            if (object instanceof Conversation) {
                // Casts the object to a <Conversation> object
                Conversation conversation = (Conversation) conversations.get(i);

                if (conversation.getId().equals(conversationId)) {
                    // Sets unread message value to 0
                    conversation.setUnreadMessages("0");

                    // Update the adapter
                    adapter.notifyItemChanged(i);

                    // Stops from looping through the loop
                    break;
                }
            }
        }
    }


    /**
     * Updates the last message and date of a conversation and moves it to the top: index 0, or 1
     * below the banner. Native ads keep their recorded positions.
     */
    private void updateConversation(String conversationId, String message, String date) {
        for (int i = 0; i < conversations.size(); i++) {
            Object object = conversations.get(i);

            // Checks if the object is a conversation type
            if (object instanceof Conversation) {
                // Casts the object to a <Conversation> object
                Conversation conversation = (Conversation) conversations.get(i);
                if (conversation.getId().equals(conversationId)) {
                    // Change the message and date value of conversation
                    conversation.setMessage(message);
                    conversation.setDate(date);

                    Log.d("CONVERSATION", String.valueOf(i));

                    // Update the adapter
                    adapter.notifyItemChanged(i);

                    int top = conversations.get(0) instanceof AdView ? 1 : 0;
                    if (i != top) {
                        // Swap position of conversation
                        int currentPos = i;
                        int previousPos;

                        adapter.notifyItemMoved(i, top);

                        // Swap position of conversation
                        while (currentPos > top) {
                            previousPos = currentPos - 1;
                            // An ad stays in place: the conversation above it moves past it.
                            if (conversations.get(previousPos) instanceof NativeAd) {
                                adapter.notifyItemMoved(previousPos + 1, previousPos);
                                previousPos--;
                            }
                            Collections.swap(conversations, currentPos, previousPos);
                            currentPos = previousPos;
                        }
                    }
                    break;
                }
            }
        }
    }


    /**
     * Puts the banner at index 0 and then spaces native ads through the list, recording where each
     * one went.
     */
    private void insertAdsInMenuItems() {
        // Empties the list so that we can insert native ad again
        mNativeAdsPositions.clear();

        // Insert the ad at the top in the list of items
        if (adView != null) {
            conversations.add(0, adView);
            adapter.notifyItemInserted(0);
        }

        // With no native ads only the banner is added, and later pages don't add it again.
        if (mNativeAds.size() == 0) {
            adsInserted = true;
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // We want to add the nativeAds in a interval of every "offset", starting from index=4
        // " (conversations.size() / mNativeAds.size()) " will give us the number of item per ad we want to insert
        // " + 3 " to skip the first conversations item to prevent an ad from being between the first and second item
        int offset = (conversations.size() / mNativeAds.size()) + 3;

        int index = 4;
        // Insert NativeAd inside the list of items in a interval of every "offset"
        for (NativeAd nativeAd : mNativeAds) {
            // List.add accepts an index equal to the size, which appends; an index above the size
            // would throw, so the loop stops there.
            if (index > conversations.size()) {
                break;
            }

            conversations.add(index, nativeAd);
            // Later ads are always inserted after earlier ones, so the positions recorded earlier
            // stay valid.
            mNativeAdsPositions.add(index);

            adapter.notifyItemInserted(index);

            index = index + offset;
        }

        // Informs the adapter of a change to all the items of the list
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());

        adsInserted = true;

        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Called after a row at position was removed. Each ad that slid by one is swapped back to its
     * recorded index, so the spacing between ads is kept. Example: an ad recorded at 4 with the
     * row at 2 removed now sits at 3; swapping 3 and 4 returns it to 4.
     */
    private void moveNativeExpressAds(int position) {
        int last = mNativeAdsPositions.size() - 1;

        // Stops method if there are no ad in the list
        if (last < 0) {
            return;
        }

        // Stops method when position of the selected conversation is greater than the last ad item in the list of conversations
        if (position > mNativeAdsPositions.get(last)) {
            return;
        }

        // Iterates over a copy, since an ad may be removed from the list on the way.
        for (Integer adPosition : new ArrayList<>(mNativeAdsPositions)) {
            // insertAdsInMenuItems never records 0, since the first native ad goes to index 4.
            if (adPosition != 0) {
                int oldPosition;

                // Old position of ad
                if (position < adPosition) {
                    oldPosition = adPosition - 1;
                } else {
                    oldPosition = adPosition + 1;
                }


                if (oldPosition < conversations.size()) {
                    // Checks to see if what we are moving from is a NativeExpress ad item
                    if (conversations.get(oldPosition) instanceof NativeAd) {
                        // Moves ad item to the new position
                        if (conversations.size() > adPosition) {
                            // Checks if item exits in the list of items

                            // Swap positions of ad
                            Collections.swap(conversations, oldPosition, adPosition);

                            // Updates adapter
                            adapter.notifyItemMoved(oldPosition, adPosition);
                        } else {
                            // Removes the ad
                            mNativeAdsPositions.remove(adPosition);
                            conversations.remove(oldPosition);

                            adapter.notifyItemRemoved(oldPosition);
                        }
                    }
                }
            }
        }
    }


    /**
     * Fetches one page and appends its conversations to the list. Page 1 also drives the refresh
     * spinner and the empty state.
     */
    private void loadConversations(int current_page) {
        // Shows the refresh animation when loading the first page
        if (current_page == 1) {
            swipeRefreshLayout.setRefreshing(true);
        }

        String url = "https://www.chatsite.example/mailbox?page=" + current_page;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                // Stops swipe-to-refresh animation
                swipeRefreshLayout.setRefreshing(false);

                try {
                    // Convert JSON string to JSON Array
                    JSONArray jsonArray = new JSONArray(response);
                    // Check if JSON Array is greater than 0
                    if (jsonArray.length() > 0) {
                        // Disable background image of LinearLayout
                        noContentTextView.setVisibility(View.GONE); // Hides TextView
                        linearLayout.setBackgroundResource(0);

                        // Loops through each conversation and adds each item into a list
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A missing key throws JSONException and ends the loop. Conversations
                            // parsed before that point stay in the list.
                            JSONObject object = jsonArray.getJSONObject(i);
                            String conversationId = object.getString("id");
                            String username = object.getString("username");
                            String message = object.getString("message");
                            String date = object.getString("date");
                            String profilePhoto = object.getString("thumbnail");
                            String unreadMessage = object.getString("unread_messages");
                            String accountType = object.getString("account_type");
                            String accountStatus = object.getString("account_status");
                            String userStatus = object.getString("user_status");

                            // Creates the conversation
                            Conversation conversation =
                                    new Conversation(conversationId, username, message, date, profilePhoto, unreadMessage, accountType, accountStatus, userStatus);

                            // Insert single conversation
                            conversations.add(conversation);

                            // Informs the adapter that a new item has been inserted
                            adapter.notifyItemInserted(conversations.indexOf(conversation));
                        }

                        // Ads are inserted after the first non-empty page only, with adsInserted
                        // blocking later pages.
                        if (userAccountType.equals("free") && !adsInserted) {
                            // Inserts AdView & NativeAd Banner
                            insertAdsInMenuItems();
                        }

                        if (userAccountType.equals("premium") && current_page == 1) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    } else if (jsonArray.length() == 0) {
                        // An empty page after page 1 just means there are no more conversations,
                        // so nothing changes on screen.
                        if (current_page == 1) {
                            // Inform user
                            noContentTextView.setVisibility(View.VISIBLE);
                            linearLayout.setBackgroundResource(R.drawable.background_conversation_fragment);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Reached on success, on an empty page and on a JSON error, so the spinner always
                // stops.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                swipeRefreshLayout.setRefreshing(false);
            }
        };

        // A new request object is created per page. The field keeps only the latest one, and
        // onDestroy cancels through it.
        networkRequest = new NetworkRequest(mResultCallback, getActivity());
        networkRequest.getData(url);
    }


    /**
     * Socket events are applied on the UI thread because they change the list and notify the
     * adapter. They are dropped while the fragment has no activity. A payload that is not a
     * JSONObject, or that lacks a key, is only logged.
     */
    private final Emitter.Listener onNewMessage = args -> {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject data = (JSONObject) args[0];
                String conversationId = data.getString("conversation");
                String message = data.getString("content");
                String date = data.getString("date");

                // Update the conversation
                updateConversation(conversationId, message, date);
            } catch (JSONException | ClassCastException e) {
                // Logs the error
                Log.d("socket", e.toString());
            }

        });
    };


    private final Emitter.Listener onUserJoined = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String username = data.getString("username");

                    for (int i = 0; i < conversations.size(); i++) {
                        Object object = conversations.get(i);

                        // Checks if the object is a conversation type
                        if (object instanceof Conversation) {
                            // Casts the object to a <Conversation> object
                            Conversation conversation = (Conversation) conversations.get(i);
                            // Matches by username; only the first matching conversation is
                            // updated.
                            if (conversation.getUsername().equals(username)) {
                                conversation.setUserStatus("online");
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }

                } catch (JSONException | ClassCastException ignored) {

                }
            });
        }
    };


    private final Emitter.Listener onUserLeft = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    String username = data.getString("username");

                    for (int i = 0; i < conversations.size(); i++) {
                        Object object = conversations.get(i);

                        // Checks if the object is a conversation type
                        if (object instanceof Conversation) {
                            // Casts the object to a <Conversation> object
                            Conversation conversation = (Conversation) conversations.get(i);
                            if (conversation.getUsername().equals(username)) {
                                conversation.setUserStatus("offline");
                                adapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    }
                } catch (JSONException | ClassCastException ignored) {

                }
            });
        }
    };


    private final Emitter.Listener onUpdateUnreadMessage = args -> {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject data = (JSONObject) args[0];
                // The id arrives as an int and is turned into a string for comparison inside
                // removeConversationBadge.
                int conversationId = data.getInt("id");

                // Removes the badge on the conversation
                removeConversationBadge(conversationId);
            } catch (JSONException | ClassCastException e) {
                // Logs the error
                Log.d("socket", e.toString());
            }

        });
    };


    private final Emitter.Listener onDeleteConversation = args -> {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                JSONObject data = (JSONObject) args[0];
                int conversationId = data.getInt("id");

                // Removes the conversation from array
                removeConversation(conversationId);
            } catch (JSONException | ClassCastException e) {
                // Logs the error
                Log.d("socket", e.toString());
            }

        });
    };


    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onCreate reads mContext, so it must be set here, which runs first.
        mContext = context;

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }


    @Override
    public void onDestroy() {
        // These calls use the same instances registered in onCreateView. Removing them stops
        // events reaching a destroyed fragment.
        mSocket.off("new message", onNewMessage);
        mSocket.off("user joined", onUserJoined);
        mSocket.off("user left", onUserLeft);
        mSocket.off("update unread message", onUpdateUnreadMessage);
        mSocket.off("delete conversation", onDeleteConversation);

        // Cancel all volleyQueue requests
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }

        // Releases the banner
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

}
