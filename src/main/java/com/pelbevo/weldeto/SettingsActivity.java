/*
 * Shows three lists of settings entries taken from string-array resources and turns taps on them
 * into actions. These open an email-settings dialog, the system notification settings for this
 * app, web pages in a browser, or dialogs for changing the password or deleting the account. The
 * two account dialogs report back through listener interfaces that this activity implements. Each
 * confirmation posts form fields through NetworkRequest and shows either the JSON reply's title
 * and message or its reason. The newest NetworkRequest is held in a field so that onDestroy can
 * cancel pending requests through it.
 */
package com.pelbevo.weldeto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.fragment.EmailSettingsFragment;
import com.pelbevo.weldeto.fragment.dialog.DeleteAccountDialogFragment;
import com.pelbevo.weldeto.fragment.dialog.EditPasswordDialogFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

public class SettingsActivity extends AppCompatActivity implements EditPasswordDialogFragment.EditPasswordListener, DeleteAccountDialogFragment.DeleteAccountListener {

    /**
     * Tag for the log entries written when no app can open a web page.
     */
    private static final String TAG = "SettingsActi";
    /**
     * Overwritten by each password or delete request, and onDestroy cancels through the last one
     * assigned.
     */
    private NetworkRequest networkRequest;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The order of entries in each array must match the switch positions in the click
        // listeners below, or taps will trigger the wrong action.
        String[] preferences = getResources().getStringArray(R.array.settings_preferences);
        String[] account = getResources().getStringArray(R.array.settings_account);
        String[] about = getResources().getStringArray(R.array.settings_about);

        /** Preferences **/
        ListView preferenceListView = findViewById(R.id.preferenceListView);
        // Show the preference entries as simple list items.
        ArrayAdapter<String> preferencesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, preferences);
        preferenceListView.setAdapter(preferencesAdapter);
        // Built here but attached to the about list further down.
        ArrayAdapter<String> aboutAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, about);
        // Position 0 opens the email settings dialog and position 1 opens the system notification
        // settings, while any further entry in the array does nothing.
        preferenceListView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    EmailSettingsFragment dialogFragment = new EmailSettingsFragment();
                    dialogFragment.show(getSupportFragmentManager(), "emailSettings");
                    break;
                case 1:
                    Intent intent = new Intent();
                    // The package name and the app uid are passed as plain-key extras so the
                    // settings screen can show this app's channels.
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", mContext.getPackageName());
                    intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
                    mContext.startActivity(intent);
                    break;
                default:
                    break;
            }
        });

        /** About **/
        ListView aboutListView = findViewById(R.id.aboutListView);
        aboutListView.setAdapter(aboutAdapter);
        // Positions 0, 1 and 2 open the terms, cookies and legal pages in a browser, and a device
        // with no handler for the link only logs the exception.
        aboutListView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.social-app.example/page/terms")));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case 1:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.social-app.example/page/cookies")));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case 2:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.social-app.example/page/legal")));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                default:
                    break;
            }
        });

        /** Account **/
        ArrayAdapter<String> accountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, account);
        ListView accountListView = findViewById(R.id.accountListView);
        accountListView.setAdapter(accountAdapter);
        // Position 0 opens the password dialog and position 1 opens the delete dialog, and both
        // report back through the onConfirmDialog overloads of this activity.
        accountListView.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    EditPasswordDialogFragment passwordDialog = new EditPasswordDialogFragment();
                    passwordDialog.show(getSupportFragmentManager(), "editPassword");
                    break;
                case 1:
                    DeleteAccountDialogFragment deleteAccountDialog = new DeleteAccountDialogFragment();
                    deleteAccountDialog.show(getSupportFragmentManager(), "deleteAccount");
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The home id belongs to the up arrow enabled in onCreate, and finishing returns to the
        // previous screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts all three values as given, with no local check that newPassword equals
     * confirmPassword, and the reply's status alone decides which dialog appears.
     */
    public void updatePassword(String currentPassword, String newPassword, String confirmPassword) {
        String url = "https://www.social-app.example/account/edit-password";
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                Log.d("VOLLEY", "Volley JSON post" + response);
                try {
                    JSONObject obj = new JSONObject(response);

                    // A reply without "status", or whose branch lacks "swal_title", "swal_msg" or
                    // "reason", throws JSONException and falls through to the generic error
                    // dialog.
                    if (obj.getString("status").equals("success")) {
                        new Sweetalert(mContext, Sweetalert.SUCCESS_TYPE).setTitleText(obj.getString("swal_title"))
                                .setContentText(obj.getString("swal_msg")).showConfirmButton(true)
                                .setConfirmClickListener(Sweetalert::dismiss)
                                .show();
                    } else {
                        new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText("An error occurred")
                                .setContentText(obj.getString("reason")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText("An error occurred")
                            .setContentText("A technical error occurred, please try again or contact us.").show();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                // Network failures are only logged, and the user gets no dialog.
                Log.d("VOLLEY", "Volley JSON post" + "That didn't work!");
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, mContext);
        HashMap<String, String> params = new HashMap<>();
        params.put("currentPassword", currentPassword);
        params.put("newPassword", newPassword);
        params.put("confirmPassword", confirmPassword);
        networkRequest.postData(url, params);
    }

    /**
     * Called with three strings from the password dialog, which keeps it separate from the
     * two-string overload used by the delete dialog.
     */
    @Override
    public void onConfirmDialog(String currentPassword, String newPassword, String confirmPassword) {
        updatePassword(currentPassword, newPassword, confirmPassword);
    }

    /**
     * Receives the password and deletion type from the delete dialog and posts them. On success it
     * wipes local preferences and returns to MainActivity.
     */
    @Override
    public void onConfirmDialog(String password, String deleteType) {
        String url = "https://www.social-app.example/account/delete";
        IResult mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String response) {
                Log.d("VOLLEY", "Volley JSON post" + response);
                try {
                    JSONObject obj = new JSONObject(response);

                    if (obj.getString("status").equals("success")) {
                        new Sweetalert(mContext, Sweetalert.SUCCESS_TYPE).setTitleText(obj.getString("swal_title"))
                                .setContentText(obj.getString("swal_msg")).showConfirmButton(true)
                                .setConfirmClickListener(sweetalert -> {
                                    // Clear all stored shared preferences
                                    SharedPreferences preferences = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
                                    preferences.edit().clear().apply();
                                    sweetalert.dismissWithAnimation();
                                    Intent intent = new Intent(mContext, MainActivity.class);
                                    // With CLEAR_TOP, an existing MainActivity in the task has
                                    // every activity above it removed, this settings screen
                                    // included.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mContext.startActivity(intent);
                                }).show();
                    } else {
                        new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText("An error occurred")
                                .setContentText(obj.getString("reason")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Sweetalert(mContext, Sweetalert.ERROR_TYPE).setTitleText("An error occurred")
                            .setContentText("A technical error occurred, please try again or contact us.").show();
                }
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON post" + "That didn't work!");
            }
        };
        networkRequest = new NetworkRequest(mResultCallback, mContext);
        HashMap<String, String> params = new HashMap<>();
        // The password is sent under the same "currentPassword" key that the password-change
        // request uses.
        params.put("currentPassword", password);
        params.put("deleteType", deleteType);
        networkRequest.postData(url, params);
    }

    @Override
    public void onDestroy() {
        // Null if neither account request was made.
        if (networkRequest != null) networkRequest.cancelAllRequests();
        super.onDestroy();
    }
}
