/*
 * Stand-in for the Places SDK (Google's place server is not served here): the inline city search
 * (text field and list) that reports the picked Place to its PlaceSelectionListener.
 */
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private CitySearchView searchView;
    private CharSequence text;
    private PlaceSelectionListener placeSelectionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        searchView = new CitySearchView(requireContext(), place -> {
            if (placeSelectionListener != null) {
                placeSelectionListener.onPlaceSelected(place);
            }
        });
        // Text set before the view exists is shown once it does.
        if (text != null) {
            searchView.setText(text);
        }
        return searchView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        searchView = null;
    }

    public void setText(CharSequence text) {

        this.text = text;
        if (searchView != null) {
            searchView.setText(text);
        }
    }

    // Every place of the stand-in list is a city carrying an id and a name, so the filter and the
    // fields leave nothing to choose.
    public void setTypeFilter(TypeFilter typeFilter) {
    }

    public void setPlaceFields(List<Place.Field> placeFields) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {

        placeSelectionListener = listener;
    }
}
