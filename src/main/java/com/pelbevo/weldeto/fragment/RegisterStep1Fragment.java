/*
 * Collects the first registration step through two pairs of buttons that each act like a radio
 * group. Touching one button marks it pressed in the primary color, resets its partner to white,
 * stores 1 or 2 in gender or search, and reports both values to the host through updateFormData.
 * The host activity must implement OnFragmentInteractionListener, or attaching throws.
 */
package com.pelbevo.weldeto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelbevo.weldeto.R;

public class RegisterStep1Fragment extends Fragment {
    /**
     * 1 for the man button and 2 for woman. It starts at 1 to match man being shown pressed.
     */
    private int gender = 1;
    /**
     * 1 for searchMan and 2 for searchWoman. It starts at 2 to match searchWoman being shown
     * pressed.
     */
    private int search = 2;
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    public RegisterStep1Fragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step1, container, false);

        Button man = view.findViewById(R.id.man);
        Button woman = view.findViewById(R.id.woman);
        Button searchMan = view.findViewById(R.id.searchMan);
        Button searchWoman = view.findViewById(R.id.searchWoman);

        // The starting selection is not reported here, so the host only receives values after the
        // first touch. mContext comes from onAttach, which runs before onCreateView.
        man.setPressed(true);
        man.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

        // Returning true consumes the touch, so the button's own touch handling never runs and the
        // pressed state set here stays.
        man.setOnTouchListener((v, event) -> {
            v.performClick();
            man.setPressed(true);
            man.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            woman.setPressed(false);
            woman.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            gender = 1;
            updateFormData();
            return true;
        });

        woman.setOnTouchListener((v, event) -> {
            man.setPressed(false);
            man.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            woman.setPressed(true);
            woman.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            gender = 2;
            updateFormData();
            return true;
        });

        searchWoman.setPressed(true);
        searchWoman.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

        searchMan.setOnTouchListener((v, event) -> {
            searchMan.setPressed(true);
            searchMan.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            searchWoman.setPressed(false);
            searchWoman.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            search = 1;
            updateFormData();
            return true;
        });

        searchWoman.setOnTouchListener((v, event) -> {
            searchMan.setPressed(false);
            searchMan.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            searchWoman.setPressed(true);
            searchWoman.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            search = 2;
            updateFormData();
            return true;
        });

        return view;
    }

    /**
     * Sends both current values together, so the host always gets the whole state of the step. It
     * does nothing while the fragment is detached.
     */
    private void updateFormData(){
        if (mListener != null) {
            mListener.onStep1FragmentInteraction(gender, search);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;

        // Throws at attach time instead of failing later on the first touch.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host keeps updateFormData from calling into an activity this fragment has
        // left.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onStep1FragmentInteraction(int gender, int search);
    }
}
