/*
 * Edits the replies for one question category, given by the intent extras "categoryID" and
 * "categoryTitle". loadData fetches the category's questions. For each one it adds a
 * ProfileQuestionReply with the current answer text and IDs to replies, and a Question with its
 * options and type to questions; both lists go to the adapter. Save builds one JSON object per
 * question from the reply IDs and passes the array to updateData, which posts it as a single
 * "replies" parameter. On a "success" status it returns RESULT_OK and finishes.
 */
package com.pelbevo.weldeto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.adapter.ProfileQuestionReplyAdapter;
import com.pelbevo.weldeto.model.ProfileQuestionReply;
import com.pelbevo.weldeto.model.Question;
import com.pelbevo.weldeto.model.QuestionReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class EditProfileReplyActivity extends AppCompatActivity {

    private static final String TAG = "EditProfileReply";

    private ProgressBar progressBar;
    /**
     * Built in the same order as questions. Replies are matched to questions by id when saving.
     */
    private List<ProfileQuestionReply> replies;
    private List<Question> questions;
    private ProfileQuestionReplyAdapter profileQuestionReplyAdapter;
    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_reply);

        // Stretches the window to fill the screen in both width and height.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        progressBar = findViewById(R.id.progressBar);

        Intent intent = getIntent();
        // If the extra is missing, this is null, and the URL in loadData then contains the text
        // "null".
        String categoryID = intent.getStringExtra("categoryID");
        String categoryTitle = intent.getStringExtra("categoryTitle");
        setTitle(categoryTitle);

        replies = new ArrayList<>();
        questions = new ArrayList<>();

        profileQuestionReplyAdapter = new ProfileQuestionReplyAdapter(this, replies, questions);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(profileQuestionReplyAdapter);

        // Cancel button
        Button cancelButton = findViewById(R.id.cancelButton);
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        cancelButton.setOnClickListener(view -> finish());

        // Apply button
        Button applyButton = findViewById(R.id.saveButton);
        applyButton.setOnClickListener(view -> {
            // Save data
            JSONArray dataToExport = new JSONArray();

            // For every question, this scans all replies for the one with the same id. The key is
            // that id as text. For example, question 12 with reply IDs [3] gives {"12":3}, and
            // with [3,5] it gives {"12":[3,5]}.
            for (Question question : questions) {
                JSONObject update = new JSONObject();
                for (ProfileQuestionReply reply : replies) {
                    if (reply.getId() == question.getId()) {
                        String fieldName = String.valueOf(reply.getId());

                        ArrayList<Integer> replyIDs = reply.getReplyValues();
                        // A reply with no IDs adds no key, so its question exports as an empty
                        // object {}.
                        if (replyIDs.size() > 0) {
                            if (replyIDs.size() > 1) {
                                JSONArray replyIDSJSONArray = new JSONArray();
                                for (Integer replyID : replyIDs) {
                                    replyIDSJSONArray.put(replyID);
                                }
                                try {
                                    update.put(fieldName, replyIDSJSONArray);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Integer replyID = replyIDs.get(0);
                                try {
                                    update.put(fieldName,  replyID);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Added even when empty, so the array has exactly one entry per question, in the
                // order of questions.
                dataToExport.put(update);
            }

            // Upload Data
            this.updateData(dataToExport);
        });

        // Load data from server
        loadData(categoryID);

    }

    /**
     * Load data from server
     */
    private void loadData(String categoryID) {

        // Load info
        final String url = "https://www.dating-app.example/account/edit-replies/" + categoryID + "/apps";

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                // Hide loading
                EditProfileReplyActivity.this.progressBar.setVisibility(View.GONE);

                try {
                    // Loop on questions
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Question
                        JSONObject obj = jsonArray.getJSONObject(i);
                        int id = obj.getInt("id");
                        String name = obj.getString("title");
                        String type = obj.getString("type");

                        // Replies
                        JSONArray reply = obj.getJSONArray("reply");
                        StringBuilder replyName = new StringBuilder();
                        ArrayList<Integer> replyIDs = new ArrayList<>();

                        // An empty reply array falls to the "not completed" text, and replyIDs
                        // stays empty.
                        if (reply.length() > 0) {

                            // The values are joined by ", ", so "A" and "B" display as "A, B".
                            if (reply.length() > 1) {
                                for (int j = 0; j < reply.length(); j++) {
                                    JSONObject replyObject = reply.getJSONObject(j);
                                    replyName.append(j > 0 ? ", " : "").append(replyObject.getString("value"));
                                    replyIDs.add(replyObject.getInt("id"));
                                }
                            } else {
                                JSONObject replyObject = reply.getJSONObject(0);
                                // A single reply uses its value as it is, with no separator.
                                replyName = new StringBuilder(replyObject.getString("value"));
                                replyIDs.add(replyObject.getInt("id"));
                            }

                        } else {
                            replyName = new StringBuilder(getString(R.string.profile_question_reply_not_completed));
                        }

                        // The answer shown for a question, plus the IDs that the save step reads
                        // back through getReplyValues.
                        ProfileQuestionReply questionReply = new ProfileQuestionReply(id, name, replyName.toString(), replyIDs);
                        replies.add(questionReply);

                        // Question options
                        ArrayList<QuestionReply> questionReplies = new ArrayList<>();
                        JSONArray options = obj.getJSONArray("options");

                        for (int j = 0; j < options.length(); j++) {
                            JSONObject optionObject = options.getJSONObject(j);
                            int optionID = optionObject.getInt("id");
                            String optionValue = optionObject.getString("value");
                            questionReplies.add(new QuestionReply(optionID, optionValue));
                        }

                        Question question = new Question(id, name, questionReplies, type);
                        questions.add(question);
                        // The adapter is notified once per question, after the question has been
                        // appended, at its new last position.
                        EditProfileReplyActivity.this.profileQuestionReplyAdapter.notifyItemInserted(questions.size() - 1);
                    }

                } catch (JSONException error) {
                    // Questions parsed before the error remain shown.
                    Log.e(TAG, error.toString());
                }

            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d(TAG, "Volley JSON postThat didn't work!");
                // Hide loading
                EditProfileReplyActivity.this.progressBar.setVisibility(View.GONE);
            }
        };


        networkRequest = new NetworkRequest(mResultCallback, this);
        networkRequest.getData(url);
    }

    /**
     * Save data
     */
    private void updateData(JSONArray dataToExport) {

        // Show progressbar
        Sweetalert pDialog = new Sweetalert(this, Sweetalert.PROGRESS_TYPE);
        // The title is fixed English text, unlike the string resources used for the error alert.
        pDialog.setTitleText("Saving...");
        pDialog.show();

        // Save data
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");

                    if (status.equals("success")) {

                        // Dismissing is skipped if the activity is already finishing or the alert
                        // is no longer showing.
                        if (!EditProfileReplyActivity.this.isFinishing() && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        Intent returnIntent = new Intent();
                        // RESULT_OK tells the calling activity that the replies were saved. The
                        // intent carries no extras.
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        pDialog
                                .setTitleText(getString(R.string.swal_error_title))
                                .setContentText(jobj.getString("message"))
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    pDialog
                            .setTitleText(getString(R.string.swal_error_title))
                            .setContentText("Unable to save data, check your connexion and try again")
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                pDialog
                        .setTitleText(getString(R.string.swal_error_title))
                        .setContentText("Unable to save data, check your connexion and try again")
                        .changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, this);
        HashMap<String, String> params = new HashMap<String, String>();
        // The whole array is serialized into one form field instead of one field per question.
        params.put("replies", dataToExport.toString());

        // Logs the exact payload being posted.
        Log.d(TAG, dataToExport.toString());

        networkRequest.postData("https://www.dating-app.example/account/update-replies", params);
    }

    /** Free requests when activity is closed
     */
    @Override
    public void onDestroy() {
        // Cancels through the request started last, which is the save if one was started,
        // otherwise the load.
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }
        super.onDestroy();
    }
}
