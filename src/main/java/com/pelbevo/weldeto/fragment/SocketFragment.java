/*
 * Keeps a shared Socket.IO connection alive for the account screen and turns its server events
 * into in-app broadcasts and tab-counter updates on the hosting AccountActivity. onCreate takes
 * the socket from the application, attaches the session cookie to every transport request,
 * registers the event listeners and then reconnects. Each connect calls auth, which fetches the
 * account over HTTP, announces the user on the socket, stores the profile in shared preferences
 * and sets mUserID, the value the message and contact listeners use to skip the user's own events.
 * A disconnect schedules a delayed lost-connection dialog, and onDestroy unregisters everything
 * from the socket.
 */
package com.pelbevo.weldeto.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.AccountActivity;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.SocketApplication;

import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Headless fragment: it builds no view and exists only to tie the socket listeners to the
 * activity's lifecycle.
 */
public class SocketFragment extends Fragment {
    private Context mContext;
    private Activity mActivity;
    /**
     * Owned by SocketApplication rather than this fragment, so it outlives the fragment and every
     * listener added here must be removed in onDestroy.
     */
    private Socket mSocket;
    /**
     * Kept together with pendingRunnable so onDestroy can cancel a dialog that is still waiting to
     * appear.
     */
    private Handler handler;
    private Runnable pendingRunnable;
    /**
     * Stays null until auth succeeds. Because equals(null) returns false, no event is filtered out
     * as the user's own before then.
     */
    private String mUserID;
    private Sweetalert pDialog;

    private final Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket events arrive off the main thread and may come after the fragment has
            // detached, so a null activity drops the event instead of posting to the UI.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                Log.d("debug", "receive message");
                JSONObject data;
                String photo;
                String content;
                String conversation;
                String sender;
                String senderId;
                try {
                    // The server payload is expected as a JSONObject in the first argument; a
                    // missing key throws JSONException, which is only logged.
                    data = (JSONObject) args[0];
                    photo = data.getString("photo");
                    content = data.getString("content");
                    conversation = data.getString("conversation");
                    sender = data.getString("sender");
                    senderId = data.getString("senderId");

                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
                    // Holds the id of the conversation currently on screen, or null when none is
                    // open.
                    String currentConversation = sharedPreferences.getString("openConversation", null);
                    // Notifies only for other conversations and other senders. For example, with
                    // conversation "c1" open, a message for "c2" from another user is broadcast,
                    // while one for "c1" is not. With nothing open, currentConversation is null
                    // and every message from someone else is broadcast.
                    if (!conversation.equals(currentConversation) && !senderId.equals(mUserID)) {
                        Intent intent = new Intent();
                        intent.setAction("com.pelbevo.weldeto.NOTIFY_MESSAGE");
                        // Setting the package keeps the broadcast inside this app, so only its own
                        // receivers get the notification.
                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("id", conversation);
                        intent.putExtra("sender", sender);
                        intent.putExtra("message", content);
                        intent.putExtra("thumbnail", photo);
                        mContext.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    Log.d("socket", e.toString());
                }

            });
        }
    };

    private final Emitter.Listener onNewContact = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                Log.d("debug", "receive contact request");
                JSONObject data;
                String photo;
                String id;
                String sender;
                try {
                    data = (JSONObject) args[0];
                    photo = data.getString("photo");
                    id = data.getString("id");
                    sender = data.getString("sender");

                    // Only the id is compared with mUserID here, so a contact event whose id
                    // matches the signed-in user is ignored.
                    if (!id.equals(mUserID)) {
                        Intent intent = new Intent();
                        intent.setAction("com.pelbevo.weldeto.NOTIFY_REQUEST");
                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("id", id);
                        intent.putExtra("sender", sender);
                        intent.putExtra("thumbnail", photo);
                        mContext.sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    Log.d("socket", e.toString());
                }
            });
        }
    };

    private final Emitter.Listener onReceiveNotification = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if ((getActivity() == null)) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                Log.d("debug", "receive notification");
                JSONObject data;

                try {
                    data = (JSONObject) args[0];
                    Log.d("notification content", data.toString());
                    String author = data.getString("author");
                    String type = data.getString("type");
                    String photo = data.getString("photo");
                    String id = data.getString("id");

                    int icon, color;
                    String title;
                    String message;

                    // Any type other than "flash" falls through to the visit title, text, blue
                    // colour and eye icon, so an unknown type still shows as a visit.
                    if (type.equals("flash")) {
                        title = getString(R.string.notification_new_flash_title);
                        // The subtitle string is a format pattern with the author's name filled
                        // in.
                        message = String.format(getString(R.string.notification_new_flash_subtitle) , author);
                        color = ContextCompat.getColor(mContext, android.R.color.holo_red_light);
                        icon = R.drawable.ic_flash_on_white_24dp;
                    } else {
                        title = getString(R.string.notification_new_visit_title);
                        message = String.format(getString(R.string.notification_new_visit_subtitle), author);
                        color = ContextCompat.getColor(mContext, android.R.color.holo_blue_light);
                        icon = R.drawable.ic_remove_red_eye_white_24dp;
                    }

                    Intent intent = new Intent();
                    intent.setAction("com.pelbevo.weldeto.NOTIFY_ACTION");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("thumbnail", photo);
                    intent.putExtra("id", id);
                    // The colour is sent as a resolved ARGB int, and the icon as a drawable
                    // resource id, so the receiver needs no lookup of its own.
                    intent.putExtra("color", color);
                    intent.putExtra("icon", icon);
                    intent.putExtra("username", author);
                    mContext.sendBroadcast(intent);

                } catch (JSONException e) {
                    Log.e("JSON ERROR", e.toString());
                }
            });
        }
    };

    private final Emitter.Listener onUpdatePendingRequest = args -> {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            JSONObject data;
            try {
                data = (JSONObject) args[0];
                // The cast assumes the host is AccountActivity; any other host would throw
                // ClassCastException on the UI thread.
                AccountActivity accountActivity = (AccountActivity) getActivity();
                if (accountActivity !=null) {
                    // The server sends the new total in "value", and it replaces the tab's count
                    // outright instead of adding to it.
                    accountActivity.updateTabCounter(R.id.tab_requests, data.getInt("value"));
                }
            } catch (JSONException e) {
                Log.e("JSON ERROR", e.toString());
            }
        });
    };

    /**
     * Also registered for "delete conversation", so that event's "value" resets the messages tab
     * count as well.
     */
    private final Emitter.Listener onUpdateUnreadMessage = args -> {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            JSONObject data;
            try {
                data = (JSONObject) args[0];
                AccountActivity accountActivity = (AccountActivity) getActivity();
                if (accountActivity !=null) {
                    accountActivity.updateTabCounter(R.id.tab_messages, data.getInt("value"));
                }
            } catch (JSONException e) {
                Log.e("JSON ERROR", e.toString());
            }
        });
    };

    private final Emitter.Listener onUpdateUnreadNotification = args -> {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            JSONObject data;
            try {
                data = (JSONObject) args[0];
                AccountActivity accountActivity = (AccountActivity) getActivity();
                if (accountActivity !=null) {
                    accountActivity.updateTabCounter(R.id.tab_notifications, data.getInt("value"));
                }
            } catch (JSONException e) {
                Log.e("JSON ERROR", e.toString());
            }
        });
    };

    /**
     * The session id passed here later becomes the Cookie header value. Because a trailing ";" is
     * appended, "sid=abc" is sent as "sid=abc;".
     */
    public static SocketFragment newInstance(String sessionID) {
        SocketFragment fragment = new SocketFragment();

        Bundle bundle = new Bundle();
        bundle.putString("sessionId", sessionID);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext and mActivity come from onAttach, which the fragment lifecycle runs before
        // onCreate.
        pDialog = new Sweetalert(mContext, Sweetalert.PROGRESS_TYPE);
        SocketApplication app = (SocketApplication) mActivity.getApplication();
        mSocket = app.getSocket();
        Bundle bundle = getArguments();
        // Expects the arguments bundle set by newInstance; the default constructor alone leaves
        // getArguments without it.
        String sessionID = bundle.getString("sessionId", null);

        // Fires each time the manager creates a transport, so the cookie is added on every
        // reconnect as well as on the first connection.
        mSocket.io().on(Manager.EVENT_TRANSPORT, args -> {
            Transport transport = (Transport)args[0];

            transport.on(Transport.EVENT_REQUEST_HEADERS, headerArgs -> {
                @SuppressWarnings("unchecked")
                Map<String, List<String>> headers = (Map<String, List<String>>)headerArgs[0];
                // modify request headers
                headers.put("Cookie", Collections.singletonList(sessionID + ";"));
            }).on(Transport.EVENT_ERROR, errorArgs -> {
                // Transport errors are only printed, with their cause, and the socket library's
                // own reconnection is left to recover.
                Exception e = (Exception) errorArgs[0];
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            });
        });

        mSocket.on("receive notification", onReceiveNotification);
        mSocket.on("new message", onNewMessage);
        mSocket.on("new contact", onNewContact);
        mSocket.on("update pending request", onUpdatePendingRequest);
        mSocket.on("update unread message", onUpdateUnreadMessage);
        mSocket.on("update unread notification", onUpdateUnreadNotification);
        mSocket.on("delete conversation", onUpdateUnreadMessage);

        mSocket
                .on(Socket.EVENT_CONNECT, args -> {
                    Log.d("Socket Event", "CONNECT");
                    // Authenticating on every connect, including each reconnect, registers the
                    // user on the new connection again and refreshes the stored profile.
                    auth();
                })
                .on(Socket.EVENT_DISCONNECT, args -> {
                    // The disconnect callback runs off the UI thread, and the dialog must be built
                    // on the main thread.
                    mActivity.runOnUiThread(this::displayLostConnexionDialog);
                });

        // Closing before connecting starts a fresh connection, so its transport is created only
        // after the header listener above exists.
        mSocket.close();
        mSocket.connect();
    }

    private void auth() {
        String url = "https://www.weldeto.example/account/auth";

        // The request depends on the HTTP session, since the same session id is used as the socket
        // cookie; the socket itself carries no credentials.
        IResult mResultCallback = new IResult() {
            public void notifySuccess(String response) {
                Log.d("LOGIN RSP", response);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("status");
                    // Any other status leaves the preferences, counters and mUserID as they were,
                    // without an error shown.
                    if(status.equals("success")){
                        AccountActivity accountActivity = (AccountActivity) getActivity();

                        // Sent only after the server confirms the session, so the server links
                        // this connection to the username it returned.
                        mSocket.emit("connect user", responseJson.getString("username"));

                        final String accountType = responseJson.getString("account_type");
                        final String accountStatus = responseJson.getString("account_status");
                        final boolean isInvisible = responseJson.getBoolean("is_invisible");
                        final boolean isPremium = accountType.equals("premium");

                        // Each field is written with its own apply, so readers may briefly see a
                        // mix of old and new values.
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean("isInvisible", isInvisible).apply();
                        sharedPreferences.edit().putBoolean("isPremium", isPremium).apply();
                        sharedPreferences.edit().putString("accountType", accountType).apply();
                        sharedPreferences.edit().putString("accountStatus", accountStatus).apply();

                        sharedPreferences.edit().putString("username", responseJson.getString("username")).apply();
                        sharedPreferences.edit().putString("photo", responseJson.getString("photo")).apply();
                        sharedPreferences.edit().putString("id", responseJson.getString("id")).apply();
                        sharedPreferences.edit().putString("birthdate", responseJson.getString("birthdate")).apply();
                        sharedPreferences.edit().putString("city", responseJson.getString("city")).apply();
                        sharedPreferences.edit().putString("cityName", responseJson.getString("city_name")).apply();
                        sharedPreferences.edit().putString("searchMinAge", responseJson.getString("search_min_age")).apply();
                        sharedPreferences.edit().putString("searchMaxAge", responseJson.getString("search_max_age")).apply();
                        sharedPreferences.edit().putInt("searchType", responseJson.getInt("search_type")).apply();
                        sharedPreferences.edit().putInt("gender", responseJson.getInt("gender")).apply();
                        // Once set, the message and contact listeners begin skipping the user's
                        // own events.
                        mUserID = responseJson.getString("id");

                        Log.d("searchMaxAge", sharedPreferences.getString("searchMaxAge", "BUG"));

                        // A successful auth means the connection is back, so a lost-connection
                        // dialog still showing is closed.
                        hideLostConnexionDialog();
                        if (accountActivity != null) {
                            accountActivity.updateProfilePicture(responseJson.getString("photo"));
                            accountActivity.updateProfileData(responseJson.getString("username"));
                            // The counts arrive as JSON strings and are parsed to int before the
                            // tabs are updated.
                            accountActivity.updateTabCounter(R.id.tab_requests, Integer.parseInt(responseJson.getString("pending_request")));
                            accountActivity.updateTabCounter(R.id.tab_messages, Integer.parseInt(responseJson.getString("unread_message")));
                            accountActivity.updateTabCounter(R.id.tab_notifications, Integer.parseInt(responseJson.getString("unread_notification")));
                            accountActivity.updateNavigationDrawer();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }
        };

        // The request runs asynchronously through NetworkRequest, and the result comes back
        // through the callback above.
        NetworkRequest mNetworkHelper = new NetworkRequest(mResultCallback, getContext());
        mNetworkHelper.getData(url);
    }

    private void hideLostConnexionDialog() {
        // Dismissing while detached would touch a window that is gone, so the isAdded check guards
        // it.
        if(pDialog.isShowing() && isAdded()) {
            pDialog.dismiss();
        }
    }

    private void displayLostConnexionDialog() {
        // If the dialog is already visible, no second timer is scheduled.
        if(!pDialog.isShowing()) {
            handler = new Handler();
            // The check runs when the timer fires, not when it is scheduled. A connection restored
            // within the 5000 ms delay therefore never shows the dialog, and neither does one
            // detached from its activity.
            pendingRunnable = () -> {
                if(isAdded() && !mSocket.connected()) {
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText(getString(R.string.socket_swal_connexion_title));
                    pDialog.setContentText(getString(R.string.socket_swal_connexion_text));
                    // Not cancelable, so the user cannot dismiss it; it closes through
                    // hideLostConnexionDialog after auth succeeds, or in onDestroy.
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            };
            handler.postDelayed(pendingRunnable, 5000);
        }
    }

    // Mandatory empty constructor
    // for the fragment manager to instantiate the
    // fragment (e.g. upon screen orientation changes).
    public SocketFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // mActivity is set only for an Activity context; onCreate and the disconnect listener
        // depend on it.
        if(context instanceof Activity){
            this.mActivity =(Activity) context;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending timer stops it from showing a dialog for a fragment that is being
        // destroyed.
        if (pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);

        // The lost-connection dialog goes with its window.
        if (pDialog.isShowing())
            pDialog.dismiss();

        // The socket belongs to the application, so without these calls its listeners would keep
        // calling into this destroyed fragment. Each named listener is removed with the same
        // instance that was registered.
        mSocket.off(Socket.EVENT_CONNECT);
        mSocket.off("reconnect");
        mSocket.off(Socket.EVENT_DISCONNECT);
        mSocket.off("receive notification", onReceiveNotification);
        mSocket.off("new message", onNewMessage);
        mSocket.off("new contact", onNewContact);
        mSocket.off("update pending request", onUpdatePendingRequest);
        mSocket.off("update unread message", onUpdateUnreadMessage);
        mSocket.off("update unread notification", onUpdateUnreadNotification);
        mSocket.off("delete conversation", onUpdateUnreadMessage);
        super.onDestroy();
    }
}
