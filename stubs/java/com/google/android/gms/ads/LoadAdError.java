/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the error of a failed
 * load. The stand-in always fills, so it makes none.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
