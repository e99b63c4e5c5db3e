package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;

/**
 * Asks for the details of a report and hands the raw text to the report dialog that opened it
 * (its parent fragment) through OnFragmentInteractionListener.
 */
public class ReportDetailsDialogFragment extends DialogFragment {
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onReportDetailsInputCompleted(String input);

        void onReportDetailsInputCanceled();
    }

    public ReportDetailsDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogFragmentTheme);

        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_report_details, null);
        EditText detailsEditText = view.findViewById(R.id.report_details);

        builder
            .setView(view)
            .setTitle(R.string.report_details_title)
            .setPositiveButton(R.string.dialog_ok, (arg0, arg1) -> mListener.onReportDetailsInputCompleted(detailsEditText.getText().toString()))
            .setNegativeButton(R.string.dialog_cancel, (arg0, arg1) -> mListener.onReportDetailsInputCanceled());

        return builder.create();
    }

    /**
     * Back or a touch outside the dialog is a cancel too, so the reason that asked for details
     * does not stay checked without them.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.onReportDetailsInputCanceled();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The report dialog shows this one through its child fragment manager, so the listener is
        // the parent fragment. Fails fast when it doesn't implement the listener.
        if (getParentFragment() instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } else {
            throw new RuntimeException(getParentFragment() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mContext = null;
    }
}
