/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): loadAds delivers as many
 * placeholder NativeAds as asked for, on the main thread after the call returns, as a real
 * asynchronous load does. It always fills, so the AdListener hears no failure.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;
    private boolean loading;

    private AdLoader(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {

        this.onNativeAdLoadedListener = onNativeAdLoadedListener;
    }

    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {

        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int i = 0; i < maxNumberOfAds; i++) {
                if (onNativeAdLoadedListener != null) {
                    onNativeAdLoadedListener.onNativeAdLoaded(new NativeAd());
                }
            }
            loading = false;
        });
    }

    public boolean isLoading() {

        return loading;
    }

    public static class Builder {

        private NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {

            onNativeAdLoadedListener = listener;
            return this;
        }

        // Not kept: the stand-in never fails, and failures are all the app listens for.
        public Builder withAdListener(AdListener listener) {

            return this;
        }

        public AdLoader build() {

            return new AdLoader(onNativeAdLoadedListener);
        }
    }
}
