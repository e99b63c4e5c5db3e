/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): the status handed to
 * OnInitializationCompleteListener. The app reads nothing from it.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
