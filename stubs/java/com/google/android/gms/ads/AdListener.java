/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the listener the app
 * gives AdLoader. The stand-in always fills, so onAdFailedToLoad is not called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
