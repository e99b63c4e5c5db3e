/*
 * Stand-in for the Places SDK (Google's place server is not served here): initialization only
 * records that it happened; the stand-in autocomplete needs no key.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {

        initialized = true;
    }

    public static boolean isInitialized() {

        return initialized;
    }
}
