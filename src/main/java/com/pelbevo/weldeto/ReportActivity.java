/*
 * Lets the user send a text report about the item whose identifier arrives in the launching
 * intent's "id" extra. onCreate reads that identifier and wires up the toolbar and the send
 * button. The button hands the typed text to sendReport, which posts it as the "content" field
 * through NetworkRequest and handles the JSON reply in a callback. A "success" status shows the
 * server's title and message and closes the screen once confirmed. Any other status shows the
 * server's reason. The most recent request helper stays in a field so that onDestroy can cancel
 * its pending requests.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class ReportActivity extends AppCompatActivity {

    /**
     * The callbacks use this to build their dialogs after the network reply arrives.
     */
    private Context mContext;
    /**
     * Replaced on every send, so onDestroy cancels through whichever instance was created last.
     */
    private NetworkRequest networkRequest;
    private String id;
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        mContext = this;

        id = getIntent().getStringExtra("id");
        // Setup below still runs when the extra is missing, and the screen closes only when the
        // user confirms the error dialog.
        if (id == null && !this.isFinishing()) {
            new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText(getString(R.string.swal_error_title)).showConfirmButton(true)
                    .setConfirmClickListener(sweetalert -> {
                        finish();
                        sweetalert.dismiss();
                    }).show();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        message = findViewById(R.id.message);

        ImageButton sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> {
            String content = message.getText().toString();
            // Empty text is ignored with no feedback, but whitespace-only text is sent because
            // nothing trims it.
            if (!content.isEmpty()) {
                sendReport(content, id);
            }
        });
    }

    private void sendReport(String content, String id) {
        // The identifier becomes the last path segment, so an id of "42" posts to
        // ".../user/report/42".
        String url = "https://www.social-app.example/user/report/" + id;
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // The reply can arrive after the user has left the screen, and no dialog is
                    // built on a finishing activity.
                    if (!isFinishing()) {
                        if (responseJSON.getString("status").equals("success")) {
                            new Sweetalert(mContext, Sweetalert.SUCCESS_TYPE).setTitleText(responseJSON.getString("swal_title"))
                                    .setContentText(responseJSON.getString("swal_msg")).showConfirmButton(true)
                                    .setConfirmClickListener(sweetalert -> {
                                        // The field is cleared before finish so the sent text does
                                        // not linger in the input.
                                        message.getText().clear();
                                        finish();
                                        sweetalert.dismiss();
                                    }).show();
                        } else {
                            new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText(getString(R.string.swal_error_title))
                                    .setContentText(responseJSON.getString("reason")).show();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks "status", "swal_title", "swal_msg" or
                    // "reason" is reported as a failed send.
                    e.printStackTrace();
                    if (!isFinishing()) {
                        new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText(getString(R.string.swal_error_title))
                                .setContentText(getString(R.string.error_send_message)).show();
                    }
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                // Transport failures are only logged, and the user sees no dialog for them.
                Log.d("VOLLEY", "Volley JSON post" + "That didn't work!");
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, mContext);
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        networkRequest.postData(url, params);
    }

    @Override
    public void onDestroy() {
        // Still null if no report was ever sent.
        if (networkRequest != null) networkRequest.cancelAllRequests();
        super.onDestroy();
    }
}
