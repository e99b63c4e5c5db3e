/*
 * Collects the current password, a new password and its confirmation, checks them locally, and
 * sends all three to the host through EditPasswordListener. Each input is a TextView paired with a
 * TextInputLayout that shows its error. A watcher on every input clears that input's error when
 * its text changes. The positive button is rewired in onResume, so failed checks keep the dialog
 * open and only a passing form reaches the listener and closes the dialog.
 */
package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;
import com.google.android.material.textfield.TextInputLayout;

public class EditPasswordDialogFragment extends DialogFragment {

    private Context mContext;

    /**
     * Each TextView below is paired with the TextInputLayout after it, which displays that input's
     * error.
     */
    private TextView currentPasswordTextView;
    private TextInputLayout currentPasswordLayout;

    private TextView newPasswordTextView;
    private TextInputLayout newPasswordLayout;

    private TextView confirmPasswordTextView;
    private TextInputLayout confirmPasswordLayout;

    public interface EditPasswordListener {
        void onConfirmDialog(String password, String newPassword, String confirmNewPassword);
    }

    public EditPasswordDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.fragment_edit_password, null);

        currentPasswordTextView = view.findViewById(R.id.currentPassword);
        currentPasswordLayout = view.findViewById(R.id.currentPasswordLayout);
        currentPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Editing an input clears only its own error. Errors on the other inputs remain
                // until the next OK press.
                currentPasswordLayout.setErrorEnabled(false);
            }
        });

        newPasswordTextView = view.findViewById(R.id.newPassword);
        newPasswordLayout = view.findViewById(R.id.newPasswordLayout);
        newPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule for the new password: only its own error is cleared.
                newPasswordLayout.setErrorEnabled(false);
            }
        });

        confirmPasswordTextView = view.findViewById(R.id.confirmPassword);
        confirmPasswordLayout = view.findViewById(R.id.confirmPasswordLayout);
        confirmPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rule for the confirmation: only its own error is cleared.
                confirmPasswordLayout.setErrorEnabled(false);
            }
        });

        // These empty listeners only create the buttons. The positive one is replaced in onResume
        // because AlertDialog's default handler always dismisses.
        builder
            .setView(view)
            .setTitle(R.string.dialog_edit_password_title)
            .setPositiveButton(R.string.dialog_ok, (arg0, arg1) -> {
            })
            .setNegativeButton(R.string.dialog_cancel, (arg0, arg1) -> {
            });

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AlertDialog) getDialog())
            .getButton(Dialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                // Resets all three errors first, so only the error from this press is visible.
                currentPasswordLayout.setErrorEnabled(false);
                newPasswordLayout.setErrorEnabled(false);
                confirmPasswordLayout.setErrorEnabled(false);

                String currentPassword = currentPasswordTextView.getText().toString();
                String newPassword = newPasswordTextView.getText().toString();
                String confirmPassword = confirmPasswordTextView.getText().toString();

                // Checks run in order and stop at the first failure, so at most one error shows.
                // For example, current "a", new "abc" and confirm "abd" pass the empty checks but
                // fail the equality check, so the mismatch error lands on the confirmation field.
                if (TextUtils.isEmpty(currentPassword)) {
                    currentPasswordLayout.setError(getString(R.string.dialog_edit_password_empty_current_password));
                } else if (TextUtils.isEmpty(newPassword)) {
                    newPasswordLayout.setError(getString(R.string.dialog_edit_password_empty_new_password));
                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordLayout.setError(getString(R.string.dialog_edit_password_empty_confirm_password));
                } else if (!newPassword.equals(confirmPassword)) {
                    confirmPasswordLayout.setError(getString(R.string.dialog_edit_password_no_identical_password));
                } else {
                    // The attached context must implement EditPasswordListener, or this cast
                    // throws ClassCastException.
                    EditPasswordListener activity = (EditPasswordListener) mContext;
                    // The confirmation is passed along even though it equals newPassword at this
                    // point.
                    activity.onConfirmDialog(currentPassword, newPassword, confirmPassword);
                    dismiss();
                }
            });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The same context serves as the builder context and as the callback target.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
