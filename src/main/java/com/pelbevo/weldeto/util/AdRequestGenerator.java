/*
 * Keeps one shared instance that starts the Mobile Ads SDK and holds a static pool of preloaded
 * native ads. Creating the instance calls MobileAds.initialize, whose completion callback starts
 * the first load; getNativeAds hands out ads from the pool's front and then asks for more. Each
 * load, when fewer than two ads are pooled, requests enough to bring the pool to three, and a
 * failed load starts another unless the latest loader is still busy.
 */
package com.pelbevo.weldeto.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdRequestGenerator {

    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static AdRequestGenerator singleton;
    private final LocationManager locationManager;
    private AdLoader adLoader;
    private static List<NativeAd> mNativeAds = new ArrayList<>();

    private AdRequestGenerator(Context context) {
        singleton = this;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        MobileAds.initialize(context, initializationStatus -> {
            loadNativeAds(context);
        });
    }

    /**
     * Only the first call's context is used to build the instance; later calls return it and
     * ignore their argument.
     */
    public static AdRequestGenerator getInstance(Context context) {
        if (singleton == null) {
            singleton = new AdRequestGenerator(context);
        }

        return singleton;
    }

    public AdRequest generateNewRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    private void loadNativeAds(Context context) {
        // Each call builds a fresh AdLoader and stores it in adLoader, so the failure check below
        // reads whichever loader was built last. Every delivered ad is appended to the pool's end.
        adLoader = new AdLoader.Builder(context.getApplicationContext(), AD_UNIT_ID)
                .forNativeAd(
                        nativeAd -> {
                            mNativeAds.add(nativeAd);
                            Log.d("AdGenerator", "AD LOADED");
                        })
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.e(
                                        "MainActivity",
                                        "The previous native ad failed to load. Attempting to"
                                                + " load another. error : " + loadAdError.getCode());
                                if (!adLoader.isLoading()) {
                                    loadNativeAds(context);
                                }
                            }
                        })
                .build();

        // Keep a small pool of preloaded ads
        if (mNativeAds.size() < 2) {
            // Worked counts: an empty pool asks for up to 3, one pooled asks for 2, and two or
            // more skip loading while still replacing adLoader. The SDK may deliver fewer ads than
            // asked for.
            adLoader.loadAds(new AdRequest.Builder().build(), 3 - mNativeAds.size());
        }
    }

    /**
     * Takes ads from the front of the pool and keeps the rest, then triggers a refill. With 3
     * pooled and count = 2, two ads are returned and one stays. With 1 pooled and count = 2, that
     * one is returned and the pool empties.
     */
    public List<NativeAd> getNativeAds(Context context, int count) {
        int i;
        if (mNativeAds.size() >= count) {
            i = count;
        } else {
            i = mNativeAds.size();
        }
        // The pool is then replaced by a copy of the remainder, so outList shares no backing list
        // with it. A negative count makes subList throw.
        List<NativeAd> outList = new ArrayList<>(mNativeAds.subList(0, i));
        mNativeAds = new ArrayList<>(mNativeAds.subList(i, mNativeAds.size()));
        loadNativeAds(context);
        return outList;
    }


    private boolean checkLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }
}
