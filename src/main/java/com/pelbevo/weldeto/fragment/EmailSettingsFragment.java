/*
 * Loads the user's email address and four notification flags from the server into a dialog form,
 * lets the user edit them, and posts them back. onCreateDialog inflates the form, hooks a watcher
 * that clears the email error, and starts loadData, which fills the views and makes the form
 * container visible only when the reply parses. onResume replaces the positive button's click
 * handling so an invalid address keeps the dialog open; only a valid address reaches sendData.
 * Both requests are stored in the shared networkRequest field that onDestroy cancels through, and
 * every callback checks isAdded before showing or dismissing alerts.
 */
package com.pelbevo.weldeto.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class EmailSettingsFragment extends DialogFragment {
    // Views
    private EditText emailEditText;
    private TextInputLayout emailInputLayout;
    private CheckBox viewCheckBox;
    private CheckBox flashCheckBox;
    private CheckBox messageCheckBox;
    private CheckBox newsletterCheckBox;
    private LinearLayout layout;

    /**
     * Holds the latest request object; sendData overwrites the one made by loadData, so onDestroy
     * cancels through whichever was created last.
     */
    private NetworkRequest networkRequest;
    //Contexts
    private Context mContext;

    public EmailSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the parent when the view is
        // set on the builder.
        View layout = inflater.inflate(R.layout.fragment_email_settings, null);

        emailEditText = layout.findViewById(R.id.emailEditText);
        emailInputLayout = layout.findViewById(R.id.emailInputLayout);
        viewCheckBox = layout.findViewById(R.id.viewCheckBox);
        flashCheckBox = layout.findViewById(R.id.flashCheckBox);
        messageCheckBox = layout.findViewById(R.id.messageCheckBox);
        newsletterCheckBox = layout.findViewById(R.id.newsletterCheckBox);
        // The local variable named layout shadows the field, so this. is needed to store the inner
        // container that loadData later makes visible.
        this.layout = layout.findViewById(R.id.layout);

        // Checks when text change to remove errors set by invalid input
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the error, so the invalid-address message disappears as soon as
                // the user types again.
                emailInputLayout.setErrorEnabled(false);
            }
        });

        // Loads data into views
        loadData();

        // Inflate and set the layout for the dialog
        builder.setView(layout)
                // Add action buttons
                .setTitle(R.string.dialog_email_settings_title)
                .setPositiveButton(R.string.dialog_ok, null)
                .setNegativeButton(R.string.dialog_cancel, null);
        // The positive button gets a null listener here; its real handler is attached in onResume,
        // after the dialog exists on screen.
        return builder.create();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The positive button gets its own listener so the dialog does not dismiss itself if errors are present
        final AlertDialog dialog = (AlertDialog) getDialog();
        // getButton returns a button only once the dialog has been shown, which DialogFragment
        // does in onStart, before onResume.
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Setting the listener directly on the button replaces the dialog's own handling, so
        // pressing OK no longer dismisses; dismissal happens only from the success alert in
        // sendData.
        positiveButton.setOnClickListener(v -> {
            // Remove errors set by input
            emailInputLayout.setErrorEnabled(false);

            // Check if input is empty or is not valid
            if (TextUtils.isEmpty(emailEditText.getText()) || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                // Empty text or text that fails the platform email pattern, such as "name@", sets
                // the error and leaves the dialog open with no request sent.
                emailInputLayout.setError(getString(R.string.dialog_email_settings_invalid_address));
            } else {
                String email = emailEditText.getEditableText().toString();
                boolean checkedView = viewCheckBox.isChecked();
                boolean checkedFlash = flashCheckBox.isChecked();
                boolean checkedMessage = messageCheckBox.isChecked();
                boolean checkedNewsletter = newsletterCheckBox.isChecked();

                // Sends data to server
                sendData(email, checkedView, checkedFlash, checkedMessage, checkedNewsletter);
            }
        });
    }


    private void loadData() {
        // Sweet Alert loading dialog
        Sweetalert pDialog = new Sweetalert(mContext, Sweetalert.PROGRESS_TYPE);

        // The progress alert is shown only while the fragment is attached, since it needs
        // mContext.
        if (isAdded()) {
            pDialog.show();
        }

        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    // Get elements from JSON object
                    String email = object.getString("email");
                    // getBoolean throws JSONException when a key is missing or not a boolean,
                    // which sends the whole load to the error alert with no field partly applied
                    // beyond those already set.
                    boolean view = object.getBoolean("view");
                    boolean flash = object.getBoolean("flash");
                    boolean message = object.getBoolean("message");
                    boolean newsletter = object.getBoolean("newsletter");

                    // Checks the elements
                    emailEditText.setText(email);
                    viewCheckBox.setChecked(view);
                    flashCheckBox.setChecked(flash);
                    messageCheckBox.setChecked(message);
                    newsletterCheckBox.setChecked(newsletter);

                    // Dismisses loading dialog when data is loaded
                    if (isAdded()) {
                        pDialog.dismiss();
                    }

                    // Make layout visible
                    layout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();

                    // After detaching, mContext is null, so the error alert is skipped rather than
                    // built with no context.
                    if (isAdded()) {
                        pDialog.dismiss();

                        // Alert dialog that informs the user of the technical error
                        Sweetalert ErrorDialog = new Sweetalert(mContext, Sweetalert.ERROR_TYPE);
                        ErrorDialog.setTitleText("An error occurred")
                                .setContentText("A technical error occurred, please try again or contact us.")
                                .show();
                    }
                }
            }


            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (isAdded()) {
                    pDialog.dismiss();

                    // Alert dialog that informs the user of the technical error
                    Sweetalert ErrorDialog = new Sweetalert(mContext, Sweetalert.ERROR_TYPE);
                    ErrorDialog.setTitleText("An error occurred")
                            .setContentText("A technical error occurred, please try again or contact us.")
                            .show();
                }
            }
        };

        // A fresh NetworkRequest is made per call, bound to this callback, and kept in the field
        // for cancellation.
        networkRequest = new NetworkRequest(mResultCallback, mContext);

        networkRequest.getData("https://www.chatsite.example/account/edit-email-settings/apps");
    }


    /**
     * Takes boxed Booleans; the call in onResume passes primitives, which autobox, and each is
     * unboxed again by the if tests below.
     */
    private void sendData(String email, Boolean checkedView, Boolean checkedFlash, Boolean checkedMessage, Boolean checkedNewsletter) {
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                // When the fragment is no longer attached the reply is ignored entirely, since
                // every branch below needs mContext.
                if (isAdded()) {
                    try {
                        JSONObject object = new JSONObject(response);

                        // A reply with status "success" must also carry swal_title and swal_msg;
                        // any other status shows the server's reason field, and a missing field
                        // falls to the generic technical-error alert.
                        if (object.getString("status").equals("success")) {/* Alert dialog that confirms the email settings change */
                            Sweetalert SuccessDialog = new Sweetalert(mContext, Sweetalert.SUCCESS_TYPE);
                            SuccessDialog.showConfirmButton(true);
                            SuccessDialog.setTitleText(object.getString("swal_title"))
                                    .setContentText(object.getString("swal_msg"))
                                    .setConfirmClickListener(sDialog -> {
                                        // Closing the success alert also dismisses this settings
                                        // dialog, the only path that closes it after a valid
                                        // submit.
                                        sDialog.dismiss();

                                        // Dismiss dialog when button clicked
                                        EmailSettingsFragment.this.dismiss();
                                    }).show();
                        } else {
                            // Alert dialog that informs the user of the error
                            Sweetalert ErrorDialog = new Sweetalert(mContext, Sweetalert.ERROR_TYPE);
                            ErrorDialog.setTitleText("An error occurred")
                                    .setContentText(object.getString("reason"))
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Alert dialog that informs the user of the technical error
                        Sweetalert ErrorDialog = new Sweetalert(mContext, Sweetalert.ERROR_TYPE);
                        ErrorDialog.setTitleText("An error occurred")
                                .setContentText("A technical error occurred, please try again or contact us.")
                                .show();
                    }
                }
            }


            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (isAdded()) {
                    // Alert dialog that informs the user of the technical error
                    Sweetalert ErrorDialog = new Sweetalert(mContext, Sweetalert.ERROR_TYPE);
                    ErrorDialog.setTitleText("An error occurred")
                            .setContentText("A technical error occurred, please try again or contact us.")
                            .show();
                }
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);

        HashMap<String, String> toPost = new HashMap<>();

        toPost.put("email", email);

        // Unchecked boxes are left out of the post instead of being sent as off; with only view
        // checked the body is email plus view=on.
        if (checkedView) {
            toPost.put("view", "on");
        }
        if (checkedFlash) {
            toPost.put("flash", "on");
        }
        if (checkedMessage) {
            toPost.put("message", "on");
        }
        if (checkedNewsletter) {
            toPost.put("newsletter", "on");
        }

        // The post goes to a different path than the load, which reads from the same base with an
        // extra apps segment.
        networkRequest.postData("https://www.chatsite.example/account/edit-email-settings", toPost);
    }


    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param context Context
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored for the builder, the inflater-free alerts and both NetworkRequest objects.
        mContext = context;
    }


    /**
     * Called when the fragment is detached from its associated
     * Activity/Fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach, which is why each callback tests isAdded before using it.
        mContext = null;
    }


    @Override
    public void onDestroy() {
        // Cancel all volleyQueue requests
        if (networkRequest != null) {
            // Cancels through the most recently created request object; stays null if no request
            // was ever made.
            networkRequest.cancelAllRequests();
        }

        super.onDestroy();
    }
}
