/*
 * Asks for an email address and passes the typed text to the host through
 * OnFragmentInteractionListener when OK is tapped. onAttach refuses any host that does not
 * implement the interface, so the listener is set whenever the dialog is built.
 */
package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;

public class LostPasswordDialogFragment extends DialogFragment {
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onLostPasswordInputCompleted(String input);
    }

    public LostPasswordDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogFragmentTheme);
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
        });
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
        });

        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.dialog_lost_password, null);
        EditText emailEditText = view.findViewById(R.id.email);

        builder
            .setView(view)
            .setTitle(R.string.login_lost_password)
            .setPositiveButton(R.string.dialog_ok, (arg0, arg1) -> mListener.onLostPasswordInputCompleted(emailEditText.getText().toString()))
            .setNegativeButton(R.string.dialog_cancel, (arg0, arg1) -> {
            });

        return builder.create();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // A host without the interface throws a RuntimeException at attach time, rather than
        // failing later on the OK tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the dialog holds no reference to the host after it is gone.
        mListener = null;
        mContext = null;
    }
}
