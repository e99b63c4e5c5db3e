/*
 * Serves as the launch screen that decides between resuming a stored session and offering login or
 * registration. onCreate first requires Google Play services; only then is Remote Config set up
 * and LogUser started. LogUser hides the buttons, checks connectivity, and fetches and activates
 * Remote Config. It then copies the maps key to the application and compares the minimum build
 * against this one. checkSession sends a GET to the server root with the saved cookie. On a
 * "success" status it opens AccountActivity, otherwise it empties the cookie store. Every failure
 * turns the shared pDialog into an alert whose button can rerun LogUser.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Objects;

import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1;

    /**
     * Emptied when the server reports the saved session is not valid.
     */
    protected SiCookieStore2 siCookieStore;
    protected Button loginButton;
    protected Button registerButton;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private Sweetalert pDialog;
    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.drawable.main_background);
        setContentView(R.layout.activity_main);

        // Created once and reused across every LogUser run; being non-cancelable, it can only be
        // left through its buttons or a dismissal in code.
        pDialog = new Sweetalert(this, Sweetalert.PROGRESS_TYPE);
        pDialog.setCancelable(false);

        siCookieStore = new SiCookieStore2(this);

        loginButton = findViewById(R.id.login);
        registerButton = findViewById(R.id.register);

        // Without Play services the buttons get no click listeners and none of the launch checks
        // run.
        if (checkPlayServices()) {

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            // Fetch remote config values at most once per hour.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600)
                    .build();

            // With a 3600-second minimum, fetchAndActivate may serve cached values instead of
            // contacting the server again within the hour.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            loginButton.setOnClickListener(button -> {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            });

            registerButton.setOnClickListener(button -> {
                Intent i = new Intent(MainActivity.this, RegisterNewActivity.class);
                startActivity(i);
            });

            LogUser();
        }
    }

    private void LogUser() {

        // Resets the type each run, since an earlier run may have left the dialog as an error or
        // warning alert.
        pDialog.setTitleText(getString(R.string.swal_please_wait)).changeAlertType(Sweetalert.PROGRESS_TYPE);
        pDialog.show();

        // Hidden until checkSession gets a reply, so the user cannot start login while the session
        // check is running.
        loginButton.setVisibility(View.INVISIBLE);
        registerButton.setVisibility(View.INVISIBLE);

        if (isConnected()) {

            mFirebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, task -> {

                        if (task.isSuccessful()) {

                            SocketApplication socketApplication = ((SocketApplication) getApplication());
                            String MAPS_API_KEY = mFirebaseRemoteConfig.getString("MAPS_API_KEY");
                            Log.d("FIREBASE", "MAPS_API_KEY fetched");

                            // A blank value leaves whatever key the application already holds
                            // unchanged.
                            if (!MAPS_API_KEY.isEmpty()) {

                                socketApplication.setMapsApiKey(MAPS_API_KEY);

                                Log.d("FIREBASE", "KEY SET");
                            }

                            if (isLatestBuild()) {

                                checkSession();

                            } else {

                                // The dialog stays open as a warning with a store button, so the
                                // session check is never reached until the app is updated.
                                pDialog.setTitleText(getString(R.string.main_swal_update_available_title))
                                        .setContentText(getString(R.string.main_swal_update_available_text))
                                        .setConfirmText(getString(R.string.main_swal_update_available_button))
                                        .showConfirmButton(true)
                                        .setConfirmClickListener((sweetAlertDialog) -> {
                                                String appPackageName = this.getPackageName();
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    // Falls back to the web listing when no app handles
                                                    // the market scheme.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                        })
                                        .changeAlertType(Sweetalert.WARNING_TYPE);
                            }

                        } else {

                            // A failed fetch reaches both this branch and the failure listener
                            // below, and both set up the same retry alert.
                            pDialog.setTitleText(getString(R.string.swal_error_title))
                                    .setContentText(getString(R.string.main_swal_firebase_error_text))
                                    .setConfirmText(getString(R.string.main_swal_firebase_error_button))
                                    .showConfirmButton(true)
                                    .setConfirmClickListener(sweetAlertDialog -> LogUser())
                                    .changeAlertType(Sweetalert.ERROR_TYPE);
                        }

                    })
                    .addOnFailureListener(this, e -> {

                        Log.d("FIREBASE", e.toString());

                        pDialog.setTitleText(getString(R.string.swal_error_title))
                                .setContentText(getString(R.string.main_swal_firebase_error_text))
                                .setConfirmText(getString(R.string.main_swal_firebase_error_button))
                                .showConfirmButton(true)
                                .setConfirmClickListener(sweetAlertDialog -> LogUser())
                                .changeAlertType(Sweetalert.ERROR_TYPE);
                    });

        } else {

            pDialog.setTitleText(getString(R.string.main_swal_no_internet_title))
                    .setContentText(getString(R.string.main_swal_no_internet_text))
                    .setConfirmText(getString(R.string.main_swal_no_internet_button))
                    .showConfirmButton(true)
                    .setConfirmClickListener(sweetAlertDialog -> {

                        // Dismissed before retrying, since LogUser shows the dialog again.
                        sweetAlertDialog.dismiss();
                        LogUser();
                    })
                    .changeAlertType(Sweetalert.ERROR_TYPE);
        }
    }

    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; "connecting" already counts as
        // connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Sends the stored session cookie to the server root. A JSON "success" reply opens
     * AccountActivity. Any other status clears the cookie store, and the buttons are shown again
     * after every parsed or unparsed reply.
     */
    private void checkSession() {

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);
                    if (json.getString("status").equals("success")) {

                        Intent intent = new Intent(MainActivity.this, AccountActivity.class);
                        startActivity(intent);
                        // MainActivity is not finished, so it stays under AccountActivity in the
                        // back stack.
                        pDialog.dismiss();

                    } else {

                        pDialog.dismiss();
                        // Drops cookies the server no longer accepts.
                        siCookieStore.removeAll();
                    }

                } catch (Throwable tx) {

                    // Catches any failure, including a missing "status" key, and treats it like a
                    // failed check, without clearing the cookie store.
                    Log.e("My App", "Could not parse malformed JSON: \"" + response + "\"");
                    pDialog.dismiss();
                }

                // Reached on every path of notifySuccess, including after AccountActivity was
                // started.
                loginButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                // The session could not be checked: the dialog offers a retry of the launch checks.
                pDialog.setTitleText(getString(R.string.swal_error_title))
                        .setContentText(getString(R.string.login_swal_connection_error_text))
                        .setConfirmText(getString(R.string.main_swal_no_internet_button))
                        .showConfirmButton(true)
                        .setConfirmClickListener(sweetAlertDialog -> LogUser())
                        .changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, MainActivity.this);
        // Goes through getData, which may also show its own session-expired alert before this
        // callback runs.
        networkRequest.getData("https://www.appserver.example/");
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The resolution dialog is shown only for errors the user can fix; either way, any result
        // other than SUCCESS returns false.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {

            if (apiAvailability.isUserResolvableError(resultCode)) {

                Objects.requireNonNull(apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)).show();
            }

            return false;
        }

        return true;
    }

    private boolean isLatestBuild() {

        // Compared against this build number 40: "38" gives true, "40" gives true, "41" gives
        // false.
        String minBuild = mFirebaseRemoteConfig.getString("MIN_ANDROID_VERSION");
        try {

            int minVersion = Integer.parseInt(minBuild);

            // 40 is the build number of this release
            return 40 >= minVersion;

        } catch (NumberFormatException e) {

            // A value that is not an integer counts as outdated, which leads to the update prompt.
            return false;
        }
    }

    @Override
    public void onDestroy() {

        // Cancels pending requests tagged with this activity's class name.
        if (networkRequest != null)
            networkRequest.cancelAllRequests();

        super.onDestroy();
    }
}
