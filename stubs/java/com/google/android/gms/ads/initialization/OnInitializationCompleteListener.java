/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): called once
 * MobileAds.initialize has completed.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
