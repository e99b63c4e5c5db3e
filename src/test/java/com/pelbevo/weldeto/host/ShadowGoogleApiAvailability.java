package com.pelbevo.weldeto.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part for the tests and the start (not a stand-in of the app): under Robolectric no Play
 * services package is installed, so the real check would always answer SERVICE_MISSING. This
 * shadow answers as a device with Play services does; a test may switch it to missing with
 * setAvailable(false), and every test starts with Play services present again. Registered in
 * robolectric.properties, with com.google.android.gms.common instrumented so the shadow applies.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    private static boolean available = true;

    public static void setAvailable(boolean value) {

        available = value;
    }

    @Resetter
    public static void reset() {

        available = true;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {

        return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {

        return isGooglePlayServicesAvailable(context);
    }

    // The real dialog sends the user to the Play Store; here a plain alert stands for it, so the
    // caller's show() works and a test can find it.
    @Implementation
    protected Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {

        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This app needs Google Play services, which are missing on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
