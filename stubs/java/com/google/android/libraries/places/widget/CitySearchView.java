/*
 * Stand-in for the Places SDK (Google's place server is not served here): the search shared by the
 * stand-in AutocompleteActivity and AutocompleteSupportFragment - a text field over the list of
 * the cities (read from cities.txt next to this package) whose names contain the typed text.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.libraries.places.api.model.Place;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class CitySearchView extends LinearLayout {

    interface OnCityPickedListener {
        void onCityPicked(Place place);
    }

    private static List<Place> cities;

    private final EditText searchField;
    private final ArrayAdapter<Place> adapter;

    CitySearchView(Context context, OnCityPickedListener listener) {
        super(context);

        setOrientation(VERTICAL);

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint("Search a city");
        addView(searchField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> listener.onCityPicked(adapter.getItem(position)));
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        filter("");
    }

    void setText(CharSequence text) {

        searchField.setText(text);
    }

    private void filter(String text) {

        String typed = text.toLowerCase(Locale.ROOT);
        adapter.clear();
        for (Place city : getCities()) {
            if (city.getName().toLowerCase(Locale.ROOT).contains(typed)) {
                adapter.add(city);
            }
        }
    }

    // Read once per process; lines are "placeId|Name", lines starting with # are comments.
    private static synchronized List<Place> getCities() {

        if (cities == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = CitySearchView.class.getResourceAsStream("/com/google/android/libraries/places/cities.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split("\\|", 2);
                    list.add(new Place(parts[0], parts[1]));
                }
            } catch (IOException e) {
                // A failed read throws from here, out of the view's constructor or a keystroke,
                // instead of reaching the app as an error Status or through onError, which is how
                // the SDK reports its failures.
                throw new UncheckedIOException(e);
            }
            cities = list;
        }
        return cities;
    }
}
