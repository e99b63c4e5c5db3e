/*
 * Shows one conversation and keeps it current from three sources: a first full load from the
 * server, older pages fetched when the list is scrolled to the top, and newer messages fetched on
 * resume and pushed over a shared Socket.IO socket. All of these write into conversationMessages,
 * the list the adapter renders with the oldest row at index 0, and each change notifies the
 * adapter at the exact index it touched. Two message-id cursors, lastLoadedMessageId for the
 * oldest row and latestMessageId for the newest, decide what the paging calls ask the server for.
 * Sending posts the editor text, and for free accounts it first shows an interstitial ad whose
 * callbacks perform the send. The menu deletes the conversation, reports, blocks or unblocks the
 * other user, or opens their profile.
 */
package com.pelbevo.weldeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.pelbevo.weldeto.adapter.ConversationMessagesAdapter;
import com.pelbevo.weldeto.fragment.ReportProfileDialogFragment;
import com.pelbevo.weldeto.fragment.dialog.ActiveAccountDialogFragment;
import com.pelbevo.weldeto.listener.EndlessRecyclerOnScrollTopListener;
import com.pelbevo.weldeto.model.ConversationMessage;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class ViewConversationActivity extends AppCompatActivity {

    /**
     * Holds only the request object created last: every server call replaces it, so onStop and
     * onDestroy can cancel only through the most recent one.
     */
    private NetworkRequest networkRequest;

    /**
     * Rows rendered by the adapter, oldest first; besides real messages it can hold one temporary
     * "typing" row at typingPosition while the other user is typing.
     */
    private ArrayList<ConversationMessage> conversationMessages;
    private ConversationMessagesAdapter adapter;

    private LinearLayoutManager linearLayoutManager;

    /**
     * conversationId comes from the "id" extra and is put into every mailbox URL; receiverId is
     * known only after loadData succeeds and is used for report, block, unblock and view-profile.
     */
    private String conversationId;
    private String username;
    private String receiverId;
    /**
     * The other user's photo from the intent, used as the thumbnail of the typing row.
     */
    private String photo;
    /**
     * Oldest loaded message id, sent as the cursor by loadMessages; latestMessageId is the newest
     * one, sent by loadNewMessages.
     */
    private String lastLoadedMessageId;
    private String latestMessageId;
    /**
     * Decides which of the block and unblock menu items is visible; set by loadData and by a
     * successful block or unblock.
     */
    private Boolean isBlocked = false;
    /**
     * Read from preferences with "free" as default; "free" gets an interstitial before sending,
     * "premium" gets read or unread labels on socket messages and status updates.
     */
    private String userAccountType;

    private SharedPreferences preferences;

    private ImageButton sendButton;
    private EditText messageEditor;
    /**
     * isTyping is true exactly while the typing row is in the list, and typingPosition is its
     * index; the socket listeners and loadMessages must keep both in step with the list.
     */
    private Boolean isTyping = false;
    private int typingPosition;

    /**
     * Non-null only from a successful ad load until the ad is shown; the send button checks it to
     * choose between showing the ad and sending directly.
     */
    private InterstitialAd mInterstitialAd;


    /**
     * Index the caller passed in; it is handed back in the delete result so the caller can find
     * the row that was removed.
     */
    private int position;


    /**
     * The signed-in user's id, compared with a socket message's senderId to mark it as authored
     * here; userPhoto is shown on the send button while the editor is empty.
     */
    private String userId;
    private String userPhoto;

    private RecyclerView recyclerView;

    /**
     * Socket owned by the application object and shared with it; this activity only adds and
     * removes its own listeners.
     */
    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("com.pelbevo.weldeto",Context.MODE_PRIVATE);
        userAccountType = preferences.getString("accountType", "free");


        // If the application object is not a SocketApplication, the cast throws and the activity
        // is asked to finish.
        try {
            SocketApplication app = (SocketApplication) getApplication();
            mSocket = app.getSocket();

            // A socket that is not connected is closed and reopened, so the listeners below are
            // attached to a live connection.
            if (!mSocket.connected()) {
                mSocket.close();
                mSocket.open();
            }
            // Each of the four listeners is a final field, so the same instances can be passed to
            // off() in onDestroy to remove exactly these registrations.
            mSocket.on("new message", onNewMessage)
                    .on("typing", onTyping)
                    .on("stop typing", onStopTyping)
                    .on("update message status", onUpdateMessageStatus);
        } catch (ClassCastException e) {
            finish();
        }

        setContentView(R.layout.activity_view_conversation);

        setSupportActionBar(findViewById(R.id.toolbar));

        Intent intent = getIntent();

        username = intent.getStringExtra("username");
        photo = intent.getStringExtra("photo");


        if(getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(username);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        conversationMessages = new ArrayList<>();
        // receiverId is still null at this point. loadData hands the receiver id to the adapter through
        // setProfile once the server answers.
        adapter = new ConversationMessagesAdapter(this,conversationMessages,receiverId, username);

        recyclerView = findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        // Change animations are turned off so that onUpdateMessageStatus, which calls
        // notifyItemChanged on every row, redraws them in place without a cross-fade.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // When the list's bottom edge moves up, for example from 1800 to 1100 because the soft
        // keyboard opened, the view jumps to the last message; posting defers the scroll until
        // after the current layout pass.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Log.d("bottom", String.valueOf(bottom));
            Log.d("oldBottom", String.valueOf(oldBottom));
            if (bottom < oldBottom) {
                recyclerView.post(() -> recyclerView.scrollToPosition(conversationMessages.size() - 1));
            }
        });


        conversationId = intent.getStringExtra("id");
        position = intent.getIntExtra("position", 0);

        // The open conversation id is stored in preferences for as long as this screen lives;
        // onDestroy removes it.
        preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        preferences.edit().putString("openConversation", conversationId).apply();
        loadData(conversationId);



        //Send Button
        sendButton = findViewById(R.id.send);
        messageEditor = findViewById(R.id.messageEditor);

        // Empty text is ignored. For a free account with a loaded ad, only the ad is shown here
        // and the send happens in its dismissed or failed-to-show callback, which reads the editor
        // text at that later moment.
        sendButton.setOnClickListener(view -> {
            String message = messageEditor.getText().toString();
            if (!message.isEmpty()) {
                if (mInterstitialAd != null && userAccountType.equals("free")) {
                    mInterstitialAd.show(ViewConversationActivity.this);
                } else {
                    Log.d("ViewConversationAct", "NO ADS SEND MSG");
                    sendMessage(message);
                }
            }
        });

        // Loads one interstitial for this screen; until onAdLoaded runs, mInterstitialAd stays
        // null and sends go straight out.
        InterstitialAd.load(ViewConversationActivity.this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i("CONVER", "onAdLoaded");
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {

                        // The ad was closed, so the deferred send from the click handler is done
                        // now with whatever the editor holds.
                        sendMessage(messageEditor.getText().toString());

                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        sendMessage(messageEditor.getText().toString());
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i("CONVER", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });


        // Reads the signed-in user's id and photo; the photo, cropped to a circle, is the send
        // button's image while nothing is typed.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.pelbevo.weldeto",Context.MODE_PRIVATE);
        userId = preferences.getString("id", null);
        userPhoto = preferences.getString("photo", null);
        RequestOptions requestOptions = new RequestOptions()
                .transform(new CircleCrop());
        Glide.with(this)
                .load(userPhoto)
                .apply(requestOptions)
                .into(sendButton);

        // Emits "typing" once at the start of a burst of edits and "stop typing" 500 ms after the
        // last edit, so the other side sees an indicator without one event per key.
        messageEditor.addTextChangedListener(new TextWatcher() {

            // True between the "typing" emit and the delayed "stop typing"; it keeps the watcher
            // from emitting "typing" again mid-burst.
            Boolean isWriting = false;

            private final Handler handler = new Handler(Looper.getMainLooper());
            // Runs 500 ms after the last edit, ends the burst and lets the next insertion emit
            // "typing" again.
            private final Runnable workRunnable = new Runnable() {
                @Override
                public void run() {
                    isWriting = false;
                    mSocket.emit("stop typing", username);
                }
            };
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!isWriting) {
                    // after > 0 means characters are being inserted; an edit that only deletes
                    // text does not start a typing burst.
                    if (after > 0) {
                        JSONObject sendTyping = new JSONObject();
                        try {
                            sendTyping.put("receiver", username);
                            sendTyping.put("photo", userPhoto);
                            mSocket.emit("typing", sendTyping);
                        } catch (JSONException e) {
                            Log.e("JSON_EX", e.toString());
                        }
                        isWriting = true;
                    }
                }

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending stop and schedules a new one. Edits at
                // 0, 200 and 400 ms give a single "stop typing" at 900 ms.
                handler.removeCallbacks(workRunnable);
                handler.postDelayed(workRunnable, 500);

                // Any text turns the button into a send icon; an empty editor puts the user's
                // circular photo back.
                if (s.length() >= 1) {
                    sendButton.setImageResource(R.drawable.ic_send_white_24dp);
                    sendButton.setBackgroundResource(R.drawable.circle_send_button);
                } else {
                    RequestOptions requestOptions = new RequestOptions()
                            .transform(new CircleCrop());
                    Glide.with(getApplicationContext())
                            .load(userPhoto)
                            .apply(requestOptions)
                            .into(sendButton);
                }


            }
        });

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            // Asks for confirmation first; the same dialog then switches to a progress state and
            // is handed to deleteConversation, which turns it into the success or error message.
            case R.id.action_delete:
                new Sweetalert(ViewConversationActivity.this, Sweetalert.WARNING_TYPE)
                        .setTitleText(getString(R.string.conversation_delete_alert_title))
                        .setContentText(getString(R.string.conversation_delete_alert_message))
                        .setConfirmText(getString(R.string.conversation_delete_alert_confirm))
                        .showConfirmButton(true)
                        .setConfirmClickListener(sDialog -> {
                            sDialog.setTitleText(getString(R.string.swal_please_wait));
                            sDialog.changeAlertType(Sweetalert.PROGRESS_TYPE);
                            deleteConversation(sDialog);
                        })
                        .show();
                return true;
            case R.id.action_report_profile:
                // receiverId is passed as the "id" argument; it is filled in only after loadData
                // succeeds.
                Bundle args = new Bundle();
                args.putString("id", receiverId);
                FragmentManager fm = getSupportFragmentManager();
                ReportProfileDialogFragment reportProfileDialogFragment = new ReportProfileDialogFragment();
                reportProfileDialogFragment.setArguments(args);
                reportProfileDialogFragment.show(fm, "REPORT");
                return true;
            case R.id.action_block_profile:
                blockProfile();
                return true;
            case R.id.action_unblock_profile:
                unblockProfile();
                return true;
            case R.id.action_view_profile:
                // Opens the other user's profile with their id and username.
                Intent viewfriendprofile = new Intent(ViewConversationActivity.this, ViewProfileActivity.class);
                viewfriendprofile.putExtra("id", receiverId);
                viewfriendprofile.putExtra("username", username);
                startActivity(viewfriendprofile);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_menu, menu);
        return true;
    }

    /**
     * Exactly one of block and unblock is visible, chosen by isBlocked; code that changes
     * isBlocked calls invalidateOptionsMenu so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isBlocked) {
            menu.findItem(R.id.action_block_profile).setVisible(false);
            menu.findItem(R.id.action_unblock_profile).setVisible(true);
        } else {
            menu.findItem(R.id.action_block_profile).setVisible(true);
            menu.findItem(R.id.action_unblock_profile).setVisible(false);
        }
        return true;
    }

    /**
     * Fetches the whole conversation with a blocking progress dialog. On success it stores
     * receiverId and isBlocked, fills the list, scrolls to the bottom, attaches the top-scroll
     * paging listener and refreshes the menu. A non-success status, bad JSON or a network error
     * each turn the dialog into an error whose confirm button finishes the activity.
     */
    private void loadData(String conversationId) {
        final Sweetalert pDialog = new Sweetalert(ViewConversationActivity.this, Sweetalert.PROGRESS_TYPE);
        pDialog.setTitleText(getString(R.string.swal_loading_title))
                .setCancelable(false);

        // Showing a dialog on a finishing activity is skipped; the same isFinishing check guards
        // every dialog change below.
        if (!ViewConversationActivity.this.isFinishing()) {
            pDialog.show();
        }

        String url = "https://www.chat-backend.example/mailbox/read/" + conversationId;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getString("status").equals("success")) {

                        if (!ViewConversationActivity.this.isFinishing()) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }

                        receiverId = jsonObject.getString("receiver_id");

                        // The adapter gets the receiver id only now, because it is not known when
                        // the adapter is built.
                        adapter.setProfile(receiverId);

                        // blacklisted tells whether this user has blocked the other;
                        // invalidateOptionsMenu below applies it to the menu.
                        isBlocked = jsonObject.getBoolean("blacklisted");

                        JSONArray messages = jsonObject.getJSONArray("messages");

                        for (int i = 0; i < messages.length(); i++) {

                            JSONObject jsonObj = messages.getJSONObject(i);

                            String id = jsonObj.getString("id");
                            String content = jsonObj.getString("content");
                            String thumbnail = jsonObj.getString("thumbnail");
                            String date = jsonObj.getString("date");
                            String status = jsonObj.getString("status");

                            // The server's order is kept as is: element 0 becomes the cursor for
                            // loading older pages and the last element becomes the cursor for new
                            // ones. An empty "messages" array leaves both cursors null, so
                            // onResume will not fetch new messages until a socket message sets
                            // latestMessageId.
                            if (i == 0) {
                                lastLoadedMessageId = id;
                            }
                            if (i == messages.length() - 1) {
                                latestMessageId = id;
                            }

                            // isAuthor arrives as a string and counts as true only when it is
                            // exactly "true".
                            boolean isAuthor = jsonObj.getString("isAuthor").equals("true");

                            String statusStr;

                            // The literal string "null" means no status label, "unread" gives the
                            // unread label, and any other value gives the read label; the same
                            // mapping is used in loadMessages and loadNewMessages.
                            switch (status) {
                                case "null":
                                    statusStr = "";
                                    break;
                                case "unread":
                                    statusStr = getResources().getString(R.string.view_conversation_unread_message);
                                    break;
                                default:
                                    statusStr = getResources().getString(R.string.view_conversation_read_message);
                                    break;
                            }

                            ConversationMessage message = new ConversationMessage(id, isAuthor, content, date, thumbnail, statusStr);
                            conversationMessages.add(message);
                            adapter.notifyItemInserted(conversationMessages.indexOf(message));
                        }

                        // Starts the conversation at its newest message.
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        // The paging listener is added only after the first page has set
                        // lastLoadedMessageId, so scrolling to the top asks for messages older
                        // than that id.
                        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollTopListener(linearLayoutManager, 0) {
                            @Override
                            public void onLoadMore(int current_page) {
                                loadMessages();
                            }
                        });

                        invalidateOptionsMenu();
                    } else {
                        // The server answered but not with success, so the conversation cannot be
                        // opened; confirming closes the screen.
                        if (!ViewConversationActivity.this.isFinishing()) {
                            pDialog.setTitleText(getString(R.string.swal_error_title))
                                    .setContentText(getString(R.string.conversation_error_not_exist))
                                    .showConfirmButton(true)
                                    .setConfirmClickListener(sDialog -> {
                                        sDialog.dismiss();
                                        finish();
                                    })
                                    .changeAlertType(Sweetalert.ERROR_TYPE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (!ViewConversationActivity.this.isFinishing()) {
                        pDialog.setTitleText(getString(R.string.swal_error_title))
                                .setContentText(getString(R.string.conversation_error_load_data))
                                .showConfirmButton(true)
                                .setConfirmClickListener(sDialog -> {
                                    sDialog.dismiss();
                                    finish();
                                })
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (!ViewConversationActivity.this.isFinishing()) {
                    pDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.conversation_error_load_data))
                            .showConfirmButton(true)
                            .setConfirmClickListener(sDialog -> {
                                sDialog.dismiss();
                                finish();
                            })
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, ViewConversationActivity.this);
        networkRequest.getData(url);
    }

    /**
     * Fetches the page before lastLoadedMessageId and inserts it above the current rows. The array
     * is walked from last to first and each message is inserted at index 0, so the server's order
     * is kept. For [m7, m8, m9] it inserts m9, then m8, then m7, the list starts m7, m8, m9, and
     * m7 becomes the next cursor. Failures are only logged.
     */
    public void loadMessages() {
        String url = "https://www.chat-backend.example/mailbox/load-messages/" + conversationId + "/apps/" + lastLoadedMessageId;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // An empty page changes nothing, so the cursor stays and the next top scroll
                    // asks for the same range.
                    if (jsonArray.length() > 0) {
                        for (int i = jsonArray.length() - 1; i >= 0; i--) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            String id = jsonObj.getString("id");
                            String content = jsonObj.getString("content");
                            String thumbnail = jsonObj.getString("thumbnail");
                            String date = jsonObj.getString("date");
                            String status = jsonObj.getString("status");

                            if (i == 0) {
                                lastLoadedMessageId = id;
                            }
                            boolean isAuthor = jsonObj.getString("isAuthor").equals("true");

                            String statusStr;
                            switch (status) {
                                case "null":
                                    statusStr = "";
                                    break;
                                case "unread":
                                    statusStr = getResources().getString(R.string.view_conversation_unread_message);
                                    break;
                                default:
                                    statusStr = getResources().getString(R.string.view_conversation_read_message);
                                    break;
                            }

                            ConversationMessage message = new ConversationMessage(id, isAuthor, content, date, thumbnail, statusStr);
                            // Inserting at index 0 moves every existing row down by one.
                            conversationMessages.add(0, message);
                            adapter.notifyItemInserted(conversationMessages.indexOf(message));
                            // The typing row moves down with every row put above it.
                            if (isTyping) {
                                typingPosition++;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }

        };
        networkRequest = new NetworkRequest(mResultCallback, ViewConversationActivity.this);
        networkRequest.getData(url);
    }

    /**
     * Appends messages newer than latestMessageId and shows a progress dialog while it waits. It
     * is called from onResume once a newest id is known; on failure the dialog becomes an error
     * with a fixed English text.
     */
    public void loadNewMessages() {
        final Sweetalert sweetAlertDialog = new Sweetalert(ViewConversationActivity.this, Sweetalert.PROGRESS_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.conversation_update_title))
                .show();

        // latestMessageId is the newest message known here. Rows returned after it are appended in
        // array order, and the last one becomes the new cursor.
        String url = "https://www.chat-backend.example/mailbox/load-new-messages/" + conversationId + "/apps/" + latestMessageId;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    // The progress dialog is closed before parsing, so a parse failure turns a
                    // closed dialog into the error state.
                    if (!ViewConversationActivity.this.isFinishing()) {
                        if (sweetAlertDialog.isShowing()) {
                            sweetAlertDialog.dismiss();
                        }
                    }
                    JSONArray jsonArray = new JSONArray(result);

                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);

                            String id = jsonObj.getString("id");
                            String content = jsonObj.getString("content");
                            String thumbnail = jsonObj.getString("thumbnail");
                            String date = jsonObj.getString("date");
                            String status = jsonObj.getString("status");
                            boolean isAuthor = jsonObj.getString("isAuthor").equals("true");

                            // Only the last element becomes the new cursor; an empty array leaves
                            // latestMessageId as it was.
                            if (i == jsonArray.length() - 1) {
                                latestMessageId = id;
                            }

                            String statusStr;
                            switch (status) {
                                case "null":
                                    statusStr = "";
                                    break;
                                case "unread":
                                    statusStr = getResources().getString(R.string.view_conversation_unread_message);
                                    break;
                                default:
                                    statusStr = getResources().getString(R.string.view_conversation_read_message);
                                    break;
                            }

                            ConversationMessage message = new ConversationMessage(id, isAuthor, content, date, thumbnail, statusStr);

                            // Appending at size() keeps the rows oldest first, matching the order
                            // loadData used.
                            int index = conversationMessages.size();
                            conversationMessages.add(index, message);

                            adapter.notifyItemInserted(conversationMessages.indexOf(message));
                        }
                        // The view jumps to the bottom only when something was added.
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (!ViewConversationActivity.this.isFinishing()) {
                        sweetAlertDialog.setTitleText(getString(R.string.swal_error_title))
                                .setContentText("Unable to load new messages, please try to close and re-open the conversation.")
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (!ViewConversationActivity.this.isFinishing()) {
                    sweetAlertDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText("Unable to load new messages, please try to close and re-open the conversation.")
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

        };
        networkRequest = new NetworkRequest(mResultCallback, this);
        networkRequest.getData(url);
    }

    /**
     * Posts the text and the conversation id to the reply endpoint. On success it only clears the
     * editor; the list grows only through the loaders and the socket "new message" listener.
     */
    public void sendMessage(String message) {

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("status").equals("success")) {
                        messageEditor.getText().clear();
                    } else {
                        if (!ViewConversationActivity.this.isFinishing()) {
                            // "pending_account" opens the account-activation dialog; any other
                            // reason is shown to the user as text.
                            if (jsonObject.getString("reason").equals("pending_account")) {
                                DialogFragment activeAccountDialog = new ActiveAccountDialogFragment();

                                activeAccountDialog.show(getSupportFragmentManager(), "activeAccountDialog");
                            } else {
                                new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                                        .setTitleText(getString(R.string.swal_error_title))
                                        .setContentText(jsonObject.getString("reason"))
                                        .show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is reported as a failed send.
                    e.printStackTrace();

                    if (!ViewConversationActivity.this.isFinishing()) {
                        new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                                .setTitleText(getString(R.string.swal_error_title))
                                .setContentText(getString(R.string.conversation_error_send_message))
                                .show();
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (!ViewConversationActivity.this.isFinishing()) {
                    new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.error_send_message))
                            .show();
                }
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, ViewConversationActivity.this);

        HashMap<String, String> params = new HashMap<>();
        params.put("content", message);
        params.put("conversation", conversationId);

        String url = "https://www.chat-backend.example/mailbox/reply/apps";

        networkRequest.postData(url, params);
    }

    /**
     * Asks the server to delete this conversation and drives the confirm dialog it receives. On
     * success, its OK button returns RESULT_OK with status "deleted" and the original position,
     * then closes the screen; other outcomes turn the dialog into an error.
     */
    public void deleteConversation(final Sweetalert sDialog) {
        String url = "https://www.chat-backend.example/mailbox/delete/" + conversationId;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getString("status").equals("success")) {

                        if (!ViewConversationActivity.this.isFinishing()) {
                            // The dialog's earlier confirm listener started the delete, so it is
                            // cleared and replaced by one that returns the result.
                            sDialog.setTitleText(getString(R.string.conversation_delete_success_title))
                                    .setContentText(getString(R.string.conversation_delete_success_message))
                                    .setConfirmText("OK")
                                    .showConfirmButton(true)
                                    .setConfirmClickListener(null)
                                    .setConfirmClickListener(successDialog -> {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("status", "deleted");
                                        returnIntent.putExtra("position", position);
                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();
                                        successDialog.dismiss();
                                    })
                                    .changeAlertType(Sweetalert.SUCCESS_TYPE);
                        }
                    } else if (!ViewConversationActivity.this.isFinishing()) {
                        sDialog.setTitleText(getString(R.string.swal_error_title))
                                .setContentText(getString(R.string.error_send_message))
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (!ViewConversationActivity.this.isFinishing()) {
                        sDialog.setTitleText(getString(R.string.swal_error_title))
                                .setContentText(getString(R.string.error_send_message))
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                // A network error closes the progress dialog and opens a separate error dialog.
                if (!ViewConversationActivity.this.isFinishing()) {
                    sDialog.dismiss();
                    new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.error_send_message))
                            .show();
                }
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, this);
        networkRequest.getData(url);
    }

    /**
     * Posts the receiver id to the blacklist endpoint. On success it shows the title and message
     * the server sent, sets isBlocked and refreshes the menu; a bad JSON reply is only logged.
     */
    private void blockProfile() {
        String url = "https://www.chat-backend.example/user/blacklist/" + receiverId;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getString("status").equals("success")) {

                        if (!ViewConversationActivity.this.isFinishing()) {
                            new Sweetalert(ViewConversationActivity.this, Sweetalert.SUCCESS_TYPE)
                                    .setTitleText(jsonObject.getString("swal_title"))
                                    .setContentText(jsonObject.getString("swal_msg"))
                                    .show();

                            isBlocked = true;
                            invalidateOptionsMenu();
                        }
                    } else {
                        if (!ViewConversationActivity.this.isFinishing()) {
                            new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                                    .setTitleText(getString(R.string.swal_error_title))
                                    .setContentText(jsonObject.getString("reason"))
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (!ViewConversationActivity.this.isFinishing()) {
                    new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.action_block_profile_error))
                            .show();
                }
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, ViewConversationActivity.this);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", receiverId);

        networkRequest.postData(url, params);
    }

    /**
     * Mirror of blockProfile for the unblacklist endpoint; on success isBlocked goes back to false
     * so the menu shows the block item again.
     */
    private void unblockProfile() {
        String url = "https://www.chat-backend.example/user/unblacklist/" + receiverId;

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getString("status").equals("success")) {

                        if (!ViewConversationActivity.this.isFinishing()) {
                            new Sweetalert(ViewConversationActivity.this, Sweetalert.SUCCESS_TYPE)
                                    .setTitleText(jsonObject.getString("swal_title"))
                                    .setContentText(jsonObject.getString("swal_msg"))
                                    .show();

                            isBlocked = false;
                            invalidateOptionsMenu();
                        }
                    } else {
                        if (!ViewConversationActivity.this.isFinishing()) {
                            new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                                    .setTitleText(getString(R.string.swal_error_title))
                                    .setContentText(jsonObject.getString("reason"))
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (!ViewConversationActivity.this.isFinishing()) {
                    new Sweetalert(ViewConversationActivity.this, Sweetalert.ERROR_TYPE)
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.action_unblock_profile_error))
                            .show();
                }
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, ViewConversationActivity.this);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", receiverId);

        networkRequest.postData(url, params);
    }

    /**
     * Each return to the foreground catches up on messages missed while the screen was stopped,
     * using latestMessageId as the cursor.
     */
    @Override
    public void onResume() {
        super.onResume();

        // latestMessageId is set only by a load that returned messages or by a socket message. On
        // the first resume after onCreate it is still null, because loadData answers
        // asynchronously.
        if (latestMessageId != null) {
            loadNewMessages();
        }
    }

    /**
     * Cancels the most recent request so its callback does not update a stopped screen; onResume
     * fetches again on return.
     */
    @Override
    public void onStop() {
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }
        super.onStop();
    }

    /**
     * Removes the open-conversation mark and this screen's socket listeners, then cancels the last
     * request. The shared socket is not closed here.
     */
    @Override
    protected void onDestroy() {
        preferences.edit().remove("openConversation").apply();
        mSocket.off("new message", onNewMessage);
        mSocket.off("typing", onTyping);
        mSocket.off("stop typing", onStopTyping);
        mSocket.off("update message status", onUpdateMessageStatus);
        if (networkRequest != null) networkRequest.cancelAllRequests();
        super.onDestroy();
    }


    //SocketIO events
    private final Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ViewConversationActivity.this.runOnUiThread(() -> {
                try {
                    JSONObject data = (JSONObject) args[0];
                    Log.d("socket_new_message","new message");
                    String conversation = data.getString("conversation");
                    String id = data.getString("id");
                    String content = data.getString("content");
                    String thumbnail = data.getString("photo");
                    String date = data.getString("date");

                    // A message counts as authored here when its senderId matches the signed-in
                    // user's id.
                    boolean isAuthor = data.getString("senderId").equals(userId);

                    // Messages of other conversations on the shared socket are ignored.
                    if (conversation.equals(conversationId)) {
                        // A message from the other user means they have stopped typing, so the
                        // typing row is removed first and the new message takes the last place.
                        if (!isAuthor && isTyping) {
                            conversationMessages.remove(typingPosition);
                            adapter.notifyItemRemoved(typingPosition);

                            typingPosition = 0;
                            isTyping = false;
                        }

                        // Only premium accounts label new messages, starting as unread until a
                        // status update marks them read.
                        String statusStr = null;

                        if (userAccountType.equals("premium")) {
                            statusStr = getResources().getString(R.string.view_conversation_unread_message);
                        }

                        ConversationMessage message = new ConversationMessage(id, isAuthor, content, date, thumbnail, statusStr);

                        conversationMessages.add(message);
                        adapter.notifyItemInserted(conversationMessages.indexOf(message));
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);

                        // Only a message of the conversation shown moves the cursor used by
                        // loadNewMessages.
                        latestMessageId = id;
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };
    /**
     * When the other user (matched by username) starts typing, one "typing" row with id "0" and
     * their photo is appended and the view scrolls to it. isTyping keeps a second event from
     * adding a duplicate row.
     */
    private final Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ViewConversationActivity.this.runOnUiThread(() -> {
                Log.d("socket_typing","typing");
                String sender;
                try {
                    JSONObject data = (JSONObject) args[0];
                    sender = data.getString("sender");

                    String thumbnail = photo;

                    if (sender.equals(username)) {
                        if (!isTyping) {
                            ConversationMessage message = new ConversationMessage("0", false, "typing", "", thumbnail, "");
                            conversationMessages.add(message);
                            typingPosition = conversationMessages.indexOf(message);
                            Log.d("typing_position", String.valueOf(typingPosition));
                            adapter.notifyItemInserted(typingPosition);
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                            isTyping = true;
                        }
                    }
                } catch (JSONException | ClassCastException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };
    /**
     * The payload here is a plain sender string rather than a JSON object. A stop from the other
     * user removes the typing row if one is shown.
     */
    private final Emitter.Listener onStopTyping = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ViewConversationActivity.this.runOnUiThread(() -> {
                Log.d("socket_typing","stop typing");
                String sender = (String) args[0];
                if (sender != null) {
                    if (sender.equals(username)) {
                        if (isTyping) {
                            conversationMessages.remove(typingPosition);
                            adapter.notifyItemRemoved(typingPosition);

                            typingPosition = 0;
                            isTyping = false;
                        }
                    }
                }
            });
        }
    };

    /**
     * For premium accounts, an update marks every row read, including a typing row if present, and
     * refreshes each one by index; other account types ignore the event.
     */
    private final Emitter.Listener onUpdateMessageStatus = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ViewConversationActivity.this.runOnUiThread(() -> {
                Log.d("socket_typing","stop typing");

                if (userAccountType.equals("premium")) {
                    int i = 0;
                    for (ConversationMessage message: conversationMessages) {
                        message.setStatus("read");
                        adapter.notifyItemChanged(i);
                        i++;
                    }
                }
            });
        }
    };
}
