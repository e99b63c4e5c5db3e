/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): what an interstitial
 * reports while shown. The stand-in reports shown, then dismissed; it never fails to show.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
