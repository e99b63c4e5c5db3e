/*
 * Lets the user edit a free-text description and passes the edited text to the host through
 * EditDescriptionDialogListener when OK is tapped. The starting text comes from the "description"
 * argument that newInstance stores. The attached context is kept both for the builder and as the
 * callback target.
 */
package com.pelbevo.weldeto.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;

public class EditDescriptionDialogFragment extends DialogFragment {
    private Context mContext;

    private EditText description;

    public interface EditDescriptionDialogListener {
        void updateDescription(String description);
    }

    public EditDescriptionDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_edit_description, null);
        description = view.findViewById(R.id.description);

        // This local holds the argument text and shadows the EditText field of the same name,
        // hence the this.description below.
        String description = null;
        if (getArguments() != null) {
            description = getArguments().getString("description", null);
        }

        // The literal string "null" is treated like a missing description. An argument of "null"
        // leaves the field empty rather than showing the word.
        if (description != null && !description.equals("null")) {
            this.description.setText(description);
        }

        builder
            .setView(view)
            .setTitle(getString(R.string.edit_description_dialog_title))
            .setPositiveButton(R.string.dialog_ok, (arg0, arg1) -> {
                // The attached context must implement EditDescriptionDialogListener, or this cast
                // throws ClassCastException when OK is tapped.
                EditDescriptionDialogFragment.EditDescriptionDialogListener activity = (EditDescriptionDialogFragment.EditDescriptionDialogListener) mContext;
                activity.updateDescription(this.description.getText().toString());
                dismiss();
            })
            .setNegativeButton(R.string.dialog_cancel, (arg0, arg1) -> {
            });

        return builder.create();
    }

    /**
     * The text goes into the arguments Bundle so it is still there if the fragment is recreated. A
     * null description is stored as null and later leaves the field empty.
     */
    public static EditDescriptionDialogFragment newInstance(String description) {
        EditDescriptionDialogFragment dialog = new EditDescriptionDialogFragment();
        Bundle args = new Bundle();

        args.putString("description", description);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
