/*
 * Stand-in for the Places SDK (Google's place server is not served here): a place of the stand-in
 * city list, carrying its id and name, the only fields the app asks for.
 */
package com.google.android.libraries.places.api.model;

public final class Place {

    public enum Field {
        ID,
        NAME
    }

    private final String id;
    private final String name;

    public Place(String id, String name) {

        this.id = id;
        this.name = name;
    }

    public String getId() {

        return id;
    }

    public String getName() {

        return name;
    }

    // The stand-in search list shows each place by its name.
    @Override
    public String toString() {

        return name;
    }
}
