package com.pelbevo.weldeto.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelbevo.weldeto.R;

import java.util.Calendar;

/**
 * The host context must implement OnDateSetListener, otherwise onAttach throws.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    // Variables
    private Context mContext;

    // Listener
    private OnDateSetListener mListener;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Youngest selectable age is 18 years
        final int CHILD = -18;

        // Further 82 years back, so the oldest selectable age is 100 years
        final int ELDERLY = -82;

        Calendar calendar = Calendar.getInstance();
        // The first shift sets the latest selectable date, 18 years before today, which is also
        // the initial selection.
        calendar.add(Calendar.YEAR, CHILD);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);

        // Get maximum date
        long maxDate = calendar.getTimeInMillis();

        // Creates a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(mContext, R.style.DatePickerDialogTheme, this, year, month, day);

        // The second shift is applied on top of the first, giving a total of 100 years back for
        // the earliest date.
        calendar.add(Calendar.YEAR, ELDERLY);
        // Get minimum date
        long minDate = calendar.getTimeInMillis();


        dialog.getDatePicker().setMinDate(minDate);
        dialog.getDatePicker().setMaxDate(maxDate);

        // Return the DatePickerDialog
        return dialog;
    }

    // Listens for when a date is set
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Add one to month because the value starts at 0
        String date = String.format(getString(R.string.date_picker_result_value), String.valueOf(dayOfMonth),
                String.valueOf(month + 1), String.valueOf(year));


        // Pass the value when the date is set
        mListener.onDateSet(year, month, dayOfMonth, date);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;

        // This makes sure that the container implements our callback interface
        if (context instanceof OnDateSetListener) {
            mListener = (OnDateSetListener) context;
        } else {
            // Fails at attach time rather than when a date is later picked.
            throw new RuntimeException(context + " must implement OnDateSet");
        }
    }


    @Override
    public void onDetach() {
        mListener = null;

        super.onDetach();
    }


    public interface OnDateSetListener {
        /**
         * month is zero-based, as the DatePicker delivers it; only date is already formatted with
         * month + 1.
         */
        void onDateSet(int year, int month, int day, String date);
    }

}
