/*
 * Stand-in for the Places SDK (Google's place server is not served here): the one display mode the
 * app asks for; the stand-in search screen always fills the screen.
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
