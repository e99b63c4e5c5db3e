/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the one banner size the
 * app uses. The stand-in banner looks the same at any size.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
