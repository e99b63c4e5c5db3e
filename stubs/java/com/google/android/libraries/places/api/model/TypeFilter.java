/*
 * Stand-in for the Places SDK (Google's place server is not served here): the one type filter the
 * app uses. Every place of the stand-in list is a city.
 */
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    CITIES
}
