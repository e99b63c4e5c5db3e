/*
 * Loads one pending contact request by the requester's id and shows their name, message, date and
 * thumbnail, then posts the user's accept or refuse answer for that id. The content stays hidden
 * behind the progress bar until every field of the reply has been set; a failed load shows an
 * error dialog whose confirm closes the screen. username and photo are overwritten from the loaded
 * reply, so an accept that follows the load hands the server's values to the conversation screen.
 * The load and the answer each replace networkRequest, so onDestroy cancels through whichever was
 * made last.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Shows one pending contact request and lets the user accept or refuse it. Opened with the
 * requester's user id and username as String extras "id" and "username". Accepting opens the new
 * conversation; both answers close the screen with RESULT_OK.
 */
public class ViewContactRequestActivity extends AppCompatActivity {

    /**
     * The activity itself, kept for the callbacks and dialogs that need a Context.
     */
    private Context mContext;
    /**
     * The requester's user id from the intent; it names the request both in the view URL and in
     * the accept and refuse URLs.
     */
    private String id;
    /**
     * Starts as the caller's extra and is replaced by the loaded value once the request is shown.
     */
    private String username;
    /**
     * The requester's thumbnail from the loaded request, handed to the conversation screen.
     */
    private String photo;
    /**
     * Replaced by answerRequest, so onDestroy cancels through the latest request.
     */
    private NetworkRequest networkRequest;
    /**
     * Created only in answerRequest; showAnswerError changes this dialog in place, so it runs only
     * after answerRequest has set it.
     */
    private Sweetalert pDialog;

    private ProgressBar progressBar;
    private View contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_contact_request);

        mContext = this;

        id = getIntent().getStringExtra("id");
        username = getIntent().getStringExtra("username");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The caller's username is shown at once; a successful load sets the title again.
            getSupportActionBar().setTitle(username);
        }

        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.request_content);

        Button acceptButton = findViewById(R.id.accept_button);
        // Both buttons go through answerRequest, which differs only in the URL and in whether a
        // conversation is opened.
        acceptButton.setOnClickListener(button -> answerRequest(true));

        Button refuseButton = findViewById(R.id.refuse_button);
        refuseButton.setOnClickListener(button -> answerRequest(false));

        // The request is fetched on every creation of the activity; nothing is restored from
        // savedInstanceState.
        loadRequest();
    }

    private void loadRequest() {

        // Hidden until the reply has been shown, so a partly filled request is never visible.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);

                    // A non-success status shows the load error and returns before any field or
                    // view is changed.
                    if (!json.getString("status").equals("success")) {

                        showLoadError();
                        return;
                    }

                    // Replaces the caller's username, so the title and the conversation extras use
                    // the server's value.
                    username = json.getString("username");
                    // Kept in the field because the accept path passes it to the conversation
                    // screen.
                    photo = json.getString("thumbnail");

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(username);
                    }

                    TextView usernameTextView = findViewById(R.id.name);
                    usernameTextView.setText(username);

                    TextView messageTextView = findViewById(R.id.message);
                    messageTextView.setText(json.getString("message"));

                    TextView dateTextView = findViewById(R.id.date);
                    dateTextView.setText(json.getString("date"));

                    ImageView thumbnail = findViewById(R.id.thumbnail);
                    GlideApp.with(ViewContactRequestActivity.this).load(photo).into(thumbnail);

                    // Reached only after every key was read; a missing key throws first and leaves
                    // the content hidden behind the error dialog.
                    progressBar.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    e.printStackTrace();
                    showLoadError();
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                showLoadError();
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);
        // A plain GET; the request is named only by the requester's id in the path.
        networkRequest.getData("https://www.appserver.example/mailbox/request/view/" + id);
    }

    /**
     * Accepting opens the conversation the server created; refusing only closes the screen.
     * RESULT_OK tells a caller that the request is gone from the pending list.
     */
    private void answerRequest(final boolean accept) {

        // Blocks the screen while the answer is posted; the same dialog becomes the error, or is
        // dismissed on success.
        pDialog = new Sweetalert(mContext, Sweetalert.PROGRESS_TYPE);
        pDialog.setTitleText(getString(R.string.swal_please_wait));
        pDialog.show();

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);

                    // Anything other than "success", or a reply without "status", ends in the
                    // answer error and keeps the screen open for another try.
                    if (json.getString("status").equals("success")) {

                        if (accept) {

                            // ViewConversationActivity reads the conversation id as a String.
                            // "position" is its row in the conversations list, which is echoed
                            // back only after a delete; -1 as this conversation has no row there.
                            Intent intent = new Intent(mContext, ViewConversationActivity.class);
                            // The server returns the id of the conversation created by accepting.
                            intent.putExtra("id", json.getString("conversation"));
                            intent.putExtra("username", username);
                            intent.putExtra("photo", photo);
                            intent.putExtra("position", -1);
                            // The conversation screen is started before this one finishes, so it
                            // opens on top and Back from it does not return here.
                            startActivity(intent);
                        }

                        // Set before finish so the caller receives RESULT_OK and can drop the
                        // request from its list.
                        setResult(RESULT_OK);
                        // Dismissed before finish so the dialog does not outlive the activity's
                        // window.
                        pDialog.dismiss();
                        finish();

                    } else {

                        showAnswerError();
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    showAnswerError();
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                showAnswerError();
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);

        // The answer is chosen only by the path; for example, a refusal of id 42 posts to the
        // refuse path ending in 42.
        String url = accept
                ? "https://www.appserver.example/mailbox/request/accept/" + id
                : "https://www.appserver.example/mailbox/request/refuse/" + id;

        // Nothing to send: the request is named by the URL.
        networkRequest.postData(url, new HashMap<>());
    }

    private void showAnswerError() {

        if (!isFinishing()) {
            // Turns the progress dialog into an error in place; the screen stays open so the user
            // can answer again.
            pDialog.setTitleText(getString(R.string.swal_error_title))
                    .setContentText(getString(R.string.view_contact_request_error_answer))
                    .changeAlertType(Sweetalert.ERROR_TYPE);
        }
    }

    /**
     * Nothing is shown once the activity is finishing. Confirming closes the screen, which has
     * nothing else to show.
     */
    private void showLoadError() {

        // The progress bar is hidden even when finishing, while the content stays hidden.
        progressBar.setVisibility(View.GONE);

        if (!isFinishing()) {
            new Sweetalert(mContext, Sweetalert.ERROR_TYPE)
                    .setTitleText(getString(R.string.swal_error_title))
                    .setContentText(getString(R.string.view_contact_request_error_load))
                    .showConfirmButton(true)
                    .setConfirmClickListener(sweetalert -> {
                        sweetalert.dismiss();
                        finish();
                    }).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // The field holds the last request made: the loader, or the answer once one has been sent.
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }

        super.onDestroy();
    }
}
