/*
 * Lets the user pick one or more report reasons for a profile from a multi-choice list, posts them
 * to the server and shows the outcome. Checked positions are kept in mSelectedItems. Position 5
 * also opens a child details dialog, whose callbacks either store its text in mReport or uncheck
 * position 5 again. The confirm button's handler is attached in onResume, once the dialog exists,
 * and sends only when something is checked. sendReport turns the selection and optional text into
 * form fields and reacts to the JSON status in the reply.
 */
package com.pelbevo.weldeto.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.fragment.dialog.ActiveAccountDialogFragment;
import com.pelbevo.weldeto.fragment.dialog.ReportDetailsDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Implements the details dialog's listener so that ReportDetailsDialogFragment, shown through the
 * child fragment manager, can hand its text or its cancellation back here.
 */
public class ReportProfileDialogFragment extends DialogFragment implements
        ReportDetailsDialogFragment.OnFragmentInteractionListener {
    /**
     * Zero-based positions of the checked reasons, in the order they were checked, each listed
     * once.
     */
    private ArrayList<Integer> mSelectedItems;
    /**
     * Profile id read from the "id" argument and appended to the report URL; it stays null when no
     * arguments were given.
     */
    private String profileId;
    private NetworkRequest networkRequest;
    private Context mContext;
    /**
     * Free text from the details dialog, tied to position 5; it is cleared when the user unchecks
     * position 5.
     */
    private String mReport;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated with each dialog creation, so the selection starts empty.
        mSelectedItems = new ArrayList<>();  // Where we track the selected items
        Bundle bundle = getArguments();
        if (bundle != null) {
            profileId = bundle.getString("id");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The confirm button gets a null listener here because its real handler is set in
        // onResume.
        builder.setTitle(R.string.report_title)
                // Specify the list array, the items to be selected by default (null for none),
                // and the listener through which to receive callbacks when items are selected
                .setPositiveButton(R.string.report_confirm, null)
                .setNegativeButton(R.string.report_cancel, null)
                .setMultiChoiceItems(R.array.reports, null,
                        (dialog, which, isChecked) -> {
                            if (isChecked) {
                                // If the user checked the item, add it to the selected items
                                if (!mSelectedItems.contains(which)) {
                                    mSelectedItems.add(which);
                                    // Item 5 asks for a free-text description of the report
                                    if (which == 5) {
                                        FragmentManager fm = getChildFragmentManager();
                                        ReportDetailsDialogFragment reportDialog = new ReportDetailsDialogFragment();
                                        reportDialog.show(fm, "report");
                                    }
                                }
                            } else if (mSelectedItems.contains(which)) {
                                // Else, if the item is already in the array, remove it
                                mSelectedItems.remove(Integer.valueOf(which));
                                // Its description goes with item 5
                                if (which == 5) {
                                    mReport = null;
                                }
                            }
                        });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getButton returns the button only after the dialog has been shown, which has happened by
        // the time onResume runs.
        final AlertDialog dialog = (AlertDialog) getDialog();

        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the button's own click listener replaces AlertDialog's default dismiss-on-click,
        // so the dialog stays open while the request runs and closes only through the success
        // alert.
        button.setOnClickListener(v -> {
            // With nothing checked, the click does nothing.
            if (mSelectedItems.size() > 0) {
                sendReport(mReport, mSelectedItems, profileId);
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names; the caller passes those fields in.
     */
    private void sendReport(String mReport, ArrayList<Integer> mSelectedItems, String profileId) {
        String requestURL = "https://www.app-server.example/user/report/" + profileId;
        IResult responseListener = new IResult() {
            @Override
            public void notifySuccess(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    Sweetalert alert;
                    // Any reply whose "status" is not "success" is treated as a failure and its
                    // "reason" field is read.
                    if (obj.getString("status").equals("success")) {
                        alert = new Sweetalert(mContext, Sweetalert.SUCCESS_TYPE)
                                .setTitleText(obj.getString("swal_title"))
                                .setContentText(obj.getString("swal_msg"))
                                .showConfirmButton(true)
                                .setConfirmClickListener(sweetalert -> {
                                    sweetalert.dismiss();
                                    // Closing this fragment as well ends the report flow once the
                                    // user confirms the success message.
                                    ReportProfileDialogFragment.this.dismiss();
                                });
                        alert.show();
                    }
                    else {
                        // A pending account gets its own dialog instead of an error alert with the
                        // reason text.
                        if (obj.getString("reason").equals("pending_account")) {
                            DialogFragment activeDialog = new ActiveAccountDialogFragment();
                            activeDialog.show(getChildFragmentManager(), "reportDetailsDialog");
                        } else {
                            alert = new Sweetalert(mContext, Sweetalert.ERROR_TYPE)
                                    .setTitleText(getString(R.string.swal_error_title))
                                    .setContentText(obj.getString("reason"));
                            alert.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!"
                );            }
        };
        networkRequest = new NetworkRequest(responseListener, mContext);
        Map<String, String> params = new HashMap<>();
        // Without text, the "content" field is left out rather than sent empty.
        if (mReport != null) {
            params.put("content", mReport);
        }
        int i = 0;
        Iterator<Integer> it = mSelectedItems.iterator();
        while (it.hasNext()) {
            Integer value = it.next();
            // Positions are sent one-based under indexed keys; a selection of [2, 5] gives
            // report_type[0]=3 and report_type[1]=6.
            params.put("report_type["+i+"]", String.valueOf(value+1));
            i++;
        }
        Log.d("params", params.toString());
        networkRequest.postData(requestURL, params);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onDestroy() {
        // Cancels outstanding requests so the response listener does not run after the fragment is
        // gone.
        if (networkRequest != null) networkRequest.cancelAllRequests();
        super.onDestroy();
    }

    @Override
    public void onReportDetailsInputCompleted(String input) {
        Log.d("test", input);
        // Empty text counts as no details, so position 5 is unchecked in the list and dropped from
        // the selection.
        if (!input.isEmpty()) {
            mReport = input;
        } else {
            final AlertDialog dialog = (AlertDialog) getDialog();
            // setItemChecked changes only the check mark and does not go through the choice
            // listener, so mSelectedItems is updated by hand on the next line.
            dialog.getListView().setItemChecked(5,false);
            mSelectedItems.remove(Integer.valueOf(5));
        }

    }

    @Override
    public void onReportDetailsInputCanceled() {
        // Cancelling the details dialog undoes the check on position 5 in the same way as empty
        // text.
        final AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getListView().setItemChecked(5,false);
        mSelectedItems.remove(Integer.valueOf(5));
    }
}
