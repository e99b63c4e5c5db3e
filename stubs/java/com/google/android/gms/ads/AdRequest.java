/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): a request carries
 * nothing, since the stand-in fills every one with a placeholder.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {

            return new AdRequest();
        }
    }
}
