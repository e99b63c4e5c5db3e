/*
 * Wraps Volley string requests for the app's server. The constructor records the callback and the
 * context and reads the saved PHPSESSID value once. Each request from an instance sends that value
 * as its Cookie header. Requests are tagged with the context's class name and queued through
 * MySingleton, and cancelAllRequests cancels by that same tag. GET replies are checked for a
 * session-expired error before the callback sees them. POST sends the given map as form fields.
 */
package com.pelbevo.weldeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class NetworkRequest {

    private final Context mContext;
    private final IResult mResultCallback;
    /**
     * Read once at construction; a session stored later is seen only by instances built after
     * that.
     */
    private final String cookie;

    public NetworkRequest(IResult resultCallback, Context context) {

        mContext = context;
        mResultCallback = resultCallback;
        cookie = context.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE).getString("PHPSESSID", null);
    }

    // Make GET Request
    public void getData(String url) {

        if (cookie != null) {

            Log.d("COOKIE POST DATA", "session cookie present");
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {

                    try {
                        JSONObject json = new JSONObject(response);
                        // Only a reply whose "error" equals "session_expired" triggers the alert,
                        // and then mContext must be an Activity for the cast. A reply with no
                        // "error" key, such as {"status":"success"}, throws JSONException and is
                        // only logged.
                        if (json.get("error").equals("session_expired") && !((Activity) mContext).isFinishing()) {

                            // Session expired -- ask the user to log in again
                            new Sweetalert(mContext, Sweetalert.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("Your session has expired, please login!")
                                    .setConfirmText("Login")
                                    .showConfirmButton(true)
                                    .setConfirmClickListener(sweetAlertDialog -> {

                                        sweetAlertDialog.dismissWithAnimation();

                                        Intent intent = new Intent(mContext, MainActivity.class);
                                        // If MainActivity is already in the back stack, the
                                        // activities above it are closed and it is brought to the
                                        // front.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        mContext.startActivity(intent);

                                    }).show();
                        }
                    } catch (JSONException e) {
                        Log.e("", e.toString());
                    }

                    // The callback receives every GET response, including one that triggered the
                    // expiry alert.
                    if (mResultCallback != null) {

                        mResultCallback.notifySuccess(response);
                    }
                },
                error -> {

                    Log.d("error:", error.toString());

                    if (mResultCallback != null) {

                        mResultCallback.notifyError(error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("X-Requested-With", "XMLHttpRequest");
                // Sends the header-form cookie string saved by LoginActivity.
                params.put("Cookie", cookie);

                return params;
            }
        };

        // The tag is what cancelAllRequests matches on, so requests from every instance built with
        // the same context class are cancelled together.
        stringRequest.setTag(mContext.getClass().toString());
        MySingleton.getInstance(mContext).addToRequestQueue(stringRequest, mContext);
    }

    // Make POST Request
    public void postData(String url, final Map<String, String> stringRequestParams) {

        if (cookie != null) {

            Log.d("COOKIE POST DATA", "session cookie present");
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    if (mResultCallback != null) {

                        mResultCallback.notifySuccess(response);
                    }
                },
                error -> {

                    Log.d("error:", error.toString());
                    mResultCallback.notifyError(error);
                }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Cookie", cookie);

                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                // Volley encodes this map as the form body that matches the Content-Type header
                // set above.
                return stringRequestParams;
            }
        };

        stringRequest.setTag(mContext.getClass().toString());
        MySingleton.getInstance(mContext).addToRequestQueue(stringRequest, mContext);
    }

    public void cancelAllRequests() {

        RequestQueue requestQueue = MySingleton.getInstance(mContext).getRequestQueue(mContext);

        if (requestQueue != null) {

            // Cancels every queued request carrying this context's class tag.
            requestQueue.cancelAll(mContext.getClass().toString());
        }
    }
}
