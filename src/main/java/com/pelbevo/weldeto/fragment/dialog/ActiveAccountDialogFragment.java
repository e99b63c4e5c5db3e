/*
 * Shows a dialog for an account that still needs activation, with two actions: asking the server
 * to send a new activation link, or opening the email settings dialog to change the address. A
 * click on the first button runs requestNewLink, which shows a progress alert and asks
 * NetworkRequest for the activation endpoint. The IResult callbacks then turn that same alert into
 * a success or error alert. The networkRequest field keeps the request object so onDestroy can
 * cancel pending calls.
 */
package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.fragment.EmailSettingsFragment;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class ActiveAccountDialogFragment extends DialogFragment {

    /**
     * Replaced each time requestNewLink runs, and null until the first request, which is why
     * onDestroy checks it before cancelling.
     */
    private NetworkRequest networkRequest;

    public ActiveAccountDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        // The parent is null because AlertDialog supplies the container through setView, so the
        // lint warning is suppressed.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_active_account, null);
        Button requestNewEmailToSendTokenButton = view.findViewById(R.id.button6);
        requestNewEmailToSendTokenButton.setOnClickListener(v -> requestNewLink());

        Button editEmail = view.findViewById(R.id.button7);
        // Uses the child fragment manager, so the email settings dialog is owned by this dialog
        // fragment rather than by the activity.
        editEmail.setOnClickListener(view1 -> new EmailSettingsFragment().show(this.getChildFragmentManager(), "editEmailSettings"));

        builder
                .setView(view)
                .setTitle(R.string.dialog_activate_account_title)
                .setPositiveButton(R.string.dialog_ok, null);
        return builder.create();
    }

    private void requestNewLink() {
        // Kept in a local that the listener captures, so the server's reply updates this one alert
        // instead of opening a new one.
        Sweetalert sweetAlertDialog = new Sweetalert(requireContext(), Sweetalert.PROGRESS_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.register_button_please_wait)).show();

        IResult resultListener = new IResult() {
            @Override
            public void notifySuccess(String response) {
                // The reply must be a JSON object with a "status" key. "success" shows the
                // server's swal_title and swal_msg, and any other status shows the generic error
                // title with the server's "message".
                try {
                    JSONObject decodedJSON = new JSONObject(response);
                    if (decodedJSON.getString("status").equals("success")) {
                        sweetAlertDialog.setTitleText(decodedJSON.getString("swal_title"));
                        sweetAlertDialog.setContentText(decodedJSON.getString("swal_msg"));
                        sweetAlertDialog.changeAlertType(Sweetalert.SUCCESS_TYPE);
                    } else {
                        sweetAlertDialog.setTitleText(getString(R.string.swal_error_title));
                        sweetAlertDialog.setContentText(decodedJSON.getString("message"));
                        sweetAlertDialog.changeAlertType(Sweetalert.ERROR_TYPE);
                    }
                } catch (JSONException e) {
                    sweetAlertDialog.setTitleText(getString(R.string.swal_error_title));
                    sweetAlertDialog.changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                // The VolleyError detail is not shown to the user, only the generic error title.
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                sweetAlertDialog.setTitleText(getString(R.string.swal_error_title));
                sweetAlertDialog.changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        networkRequest = new NetworkRequest(resultListener, getContext());
        networkRequest.getData("https://www.dating-site.example/account/activate");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with commitAllowingStateLoss, so showing the dialog after the host has saved its
        // state does not throw. The dialog is also added to the back stack. Any
        // IllegalStateException still raised is only logged, and the dialog is then not shown.
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", "Exception", e);
        }
    }

    @Override
    public void onDestroy() {
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }
        super.onDestroy();
    }
}
