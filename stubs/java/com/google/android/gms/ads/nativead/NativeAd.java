/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): a placeholder native ad
 * whose headline is "Ad"; it has no other assets, so their getters answer null.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }

    public String getHeadline() {

        return "Ad";
    }

    public String getBody() {

        return null;
    }

    public String getCallToAction() {

        return null;
    }

    public Image getIcon() {

        return null;
    }

    public String getPrice() {

        return null;
    }

    public String getStore() {

        return null;
    }

    public String getAdvertiser() {

        return null;
    }

    // A placeholder holds nothing to release.
    public void destroy() {
    }
}
