/*
 * Collects a deletion mode and the account password, then hands both to the host activity through
 * DeleteAccountListener. onCreateDialog builds the form: a dropdown filled from a string array,
 * and a password field. onResume replaces the positive button's click handler so that failed
 * checks keep the dialog open. onAttach and onDetach hold the context and activity that the
 * builder and the callback depend on.
 */
package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;
import com.google.android.material.textfield.TextInputLayout;

public class DeleteAccountDialogFragment extends DialogFragment {

    private Context mContext;
    private Activity mActivity;

    private EditText passwordEditText;
    private TextInputLayout passwordInputLayout;
    private TextInputLayout spinnerLayout;
    /**
     * Position of the picked dropdown item, or null until the user picks one.
     */
    private Integer selectedOption;

    public interface DeleteAccountListener {
        void onConfirmDialog(String password, String type);
    }

    public DeleteAccountDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.fragment_delete_account, null);

        ArrayAdapter<String> arrayAdapter =  new ArrayAdapter<>(getContext(), R.layout.list_item, getResources().getStringArray(R.array.delete_account_spinner));
        spinnerLayout = view.findViewById(R.id.menu);
        AutoCompleteTextView autoCompleteTextView = view.findViewById(R.id.spinner);
        autoCompleteTextView.setAdapter(arrayAdapter);

        // Only a click on a list item sets selectedOption.
        autoCompleteTextView.setOnItemClickListener((parent, itemView, position, id) -> {
            selectedOption = position;
        });

        passwordEditText = view.findViewById(R.id.passwordEditText);
        passwordInputLayout = view.findViewById(R.id.passwordInputLayout);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the password error as soon as the text changes, so an old message does
                // not stay.
                passwordInputLayout.setErrorEnabled(false);
            }
        });

        builder
            .setView(view)
            .setTitle(R.string.dialog_delete_account_title)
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
                spinnerLayout.setErrorEnabled(false);
                passwordInputLayout.setErrorEnabled(false);

                // The missing choice is checked first, so with both fields empty only the dropdown
                // error appears.
                if (selectedOption == null) {
                    spinnerLayout.setError("Please choose an option");
                    return;
                }

                String enteredPassword = passwordEditText.getEditableText().toString();

                String option;
                // Position 1, the second entry, sends "permanently". Any other position, for
                // example the first, sends "temporarily".
                if (selectedOption == 1) {
                    option = "permanently";
                } else {
                    option = "temporarily";
                }

                // An empty password shows the field error and keeps the dialog open. The password
                // is not otherwise checked here.
                if (!enteredPassword.isEmpty()) {
                    // The cast throws ClassCastException if the host activity does not implement
                    // DeleteAccountListener. If the fragment was attached to a context that is not
                    // an Activity, mActivity is null and the dialog closes without a callback.
                    DeleteAccountListener activity = (DeleteAccountListener) mActivity;
                    if (activity != null) {
                        activity.onConfirmDialog(enteredPassword, option);
                    }
                    dismiss();
                } else {
                    passwordInputLayout.setError(getString(R.string.dialog_delete_account_invalid_password));
                }
            });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is the AlertDialog builder's context, so onCreateDialog relies on onAttach
        // having run first.
        mContext = context;
        if (context instanceof Activity){
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        mActivity = null;
    }
}
