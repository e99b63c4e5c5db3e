/*
 * Runs the email/password login screen and turns a successful login into a stored session.
 * onCreate wipes the shared preferences and the cookie store, keeping only the newUser flag in
 * memory, and installs a CookieManager over siCookieStore as the default cookie handler.
 * attemptLogin validates the form, then UserLoginTask posts the credentials through
 * NetworkRequest. On a "success" status, the first cookie in the store is saved under "PHPSESSID",
 * which later NetworkRequest instances read and send. The FCM token is then posted and
 * AccountActivity opened. The lost-password dialog reports back through
 * onLostPasswordInputCompleted, which may post a recovery request.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.fragment.dialog.LostPasswordDialogFragment;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity implements LostPasswordDialogFragment.OnFragmentInteractionListener {

    // UI references.
    private AppCompatEditText mEmailView;
    private AppCompatEditText mPasswordView;

    private Context mContext;
    private Sweetalert pDialog;
    /**
     * Backs cookieManager; it is emptied in onCreate and read for the session cookie after a
     * successful login.
     */
    private SiCookieStore2 siCookieStore;
    private SharedPreferences preferences;

    /**
     * Replaced by each of UserLoginTask, sendRegistrationToServer and sendPasswordRequest, so
     * onDestroy cancels through whichever instance was built last.
     */
    private NetworkRequest networkRequest;
    /**
     * Kept as a field so the cookie policy can be switched to ACCEPT_NONE once the session is
     * stored.
     */
    private CookieManager cookieManager;
    /**
     * Snapshot of the newUser flag taken before the preferences are cleared; it is the only
     * preference value carried across the clear.
     */
    private Boolean isNewUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens, even though the form has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        overridePendingTransition(R.animator.slide_from_right, R.animator.slide_to_left);
        setContentView(R.layout.activity_login);

        //SET THE TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        // Must be read before the clear on the next line, which would otherwise lose it; it is
        // written back only when a login succeeds.
        isNewUser = preferences.getBoolean("newUser", false);
        // Also drops any saved PHPSESSID, so NetworkRequest instances built before the next
        // successful login send no old session cookie.
        preferences.edit().clear().apply();

        Log.d("editor: ", preferences.getString("username", "test"));

        siCookieStore = new SiCookieStore2(mContext);
        // Installing the manager as the process-wide default handler lets HTTP connections that
        // use it record their cookies in siCookieStore.
        CookieHandler.setDefault(cookieManager = new CookieManager(siCookieStore, CookiePolicy.ACCEPT_ALL));

        // Starting from an empty store means any cookie found after the login response was set
        // during this screen's requests.
        siCookieStore.removeAll();

        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener((v, id, event) -> {

            // R.id.login is the editor action ID; IME_NULL covers the Enter key, so either one
            // submits the form like the button does.
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });

        findViewById(R.id.email_sign_in_button).setOnClickListener(button -> attemptLogin());

        Button registerButton = findViewById(R.id.register);
        registerButton.setOnClickListener(button -> {
            Intent i = new Intent(this, RegisterNewActivity.class);
            startActivity(i);
            // Finishing here means leaving the registration screen does not return to this login
            // form.
            finish();
        });

        Button lostPasswordButton = findViewById(R.id.lost_password);
        lostPasswordButton.setOnClickListener(button -> {

            FragmentManager fm = getSupportFragmentManager();
            LostPasswordDialogFragment lostPasswd = new LostPasswordDialogFragment();
            // The dialog hands the entered address back through onLostPasswordInputCompleted.
            lostPasswd.show(fm, "LostPasswd");
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Uses the reverse of the slide set in onCreate, so leaving animates opposite to
                // entering.
                overridePendingTransition(R.animator.slide_from_left, R.animator.slide_to_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){

        super.onBackPressed();
        // Same reverse slide as the toolbar home button, applied after the default back handling
        // finishes the activity.
        overridePendingTransition(R.animator.slide_from_left, R.animator.slide_to_right);
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing email, too short password), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = Objects.requireNonNull(mEmailView.getText()).toString();
        String password = Objects.requireNonNull(mPasswordView.getText()).toString();

        View focusView = null;
        boolean cancel = false;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {

            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(email)) {

            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {

            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView.requestFocus();

        } else {

            // Show a progress spinner, and kick off the login request.
            showProgress();
            // The progress dialog must exist before the request, because every callback in
            // UserLoginTask changes pDialog.
            UserLoginTask(email, password);
        }
    }

    private boolean isPasswordValid(String password) {

        // Requires at least five characters: "abcd" has length 4 and fails, "abcde" has length 5
        // and passes.
        return password.length() > 4;
    }

    private void showProgress() {

        pDialog = new Sweetalert(mContext, Sweetalert.PROGRESS_TYPE);
        pDialog.setTitleText(getString(R.string.swal_please_wait));
        pDialog.show();
    }

    private void hideProgress() {

        // Skips the dismissal once the activity is finishing.
        if (!isFinishing()) {

            if (pDialog != null && pDialog.isShowing()) {

                pDialog.dismiss();
            }
        }
    }

    /**
     * Posts "login" and "password" as form fields. The reply must be JSON with a "status" key;
     * "success" stores the session and leaves, any other value shows the server's "message" in
     * pDialog.
     */
    private void UserLoginTask(String username, String password) {
        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);

                    // A reply without "status" or "message" throws JSONException and falls through
                    // to the connection-error message below.
                    if (json.getString("status").equals("success")) {

                        List<HttpCookie> cookies = siCookieStore.getCookies();

                        try {

                            // HttpCookie.toString yields the cookie in header form, e.g.
                            // "name=value" for a plain cookie, which NetworkRequest later sends
                            // unchanged as the Cookie header.
                            String session = cookies.get(0).toString();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("PHPSESSID", session);

                            // Restores the flag cleared in onCreate; a false value is simply left
                            // absent, which reads back as the same default false.
                            if (isNewUser) {

                                editor.putBoolean("newUser", true);
                            }

                            editor.apply();

                            // Stops the manager from storing further cookies, so the stored set
                            // stays as it was at login.
                            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);

                            // The token arrives asynchronously. sendRegistrationToServer then
                            // builds a new NetworkRequest, which reads the PHPSESSID applied just
                            // above and sends it with the token.
                            FirebaseMessaging.getInstance().getToken()
                                    .addOnCompleteListener(task -> {

                                        if (!task.isSuccessful()) {

                                            Log.w("LOGIN", "Fetching FCM registration token failed", task.getException());
                                            return;
                                        }

                                        // Get new FCM registration token
                                        String token = task.getResult();

                                        Log.d("TOKEN", "FCM registration token received");
                                        sendRegistrationToServer(token);

                                    });

                            Intent intent = new Intent(LoginActivity.this, AccountActivity.class);
                            startActivity(intent);

                            // Dismissed before finish(), since hideProgress does nothing once the
                            // activity is finishing.
                            hideProgress();
                            finish();

                        } catch (IndexOutOfBoundsException e) {

                            // Reached when the store holds no cookie at all after a "success"
                            // reply; nothing is saved and the screen stays open.
                            pDialog.setTitleText(getString(R.string.swal_error_title))
                                    .setContentText("INVALID SESSION")
                                    .changeAlertType(Sweetalert.ERROR_TYPE);
                        }

                    } else pDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(json.getString("message"))
                            .changeAlertType(Sweetalert.ERROR_TYPE);

                } catch (JSONException e) {

                    e.printStackTrace();

                    // Unparseable replies are shown to the user the same way as network failures.
                    pDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.login_swal_connection_error_text))
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                pDialog.setTitleText(getString(R.string.swal_error_title))
                        .setContentText(getString(R.string.login_swal_connection_error_text))
                        .changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        // Preferences were cleared in onCreate and are written only on success, so this instance
        // reads no PHPSESSID and sends no session cookie.
        networkRequest = new NetworkRequest(mResultCallback, LoginActivity.this);

        HashMap<String, String> params = new HashMap<>();
        params.put("login", username);
        params.put("password", password);

        networkRequest.postData("https://www.appserver.example/login", params);
    }

    /**
     * Posts the FCM token to the account endpoint using the session cookie saved at login; the
     * reply and any error are only logged.
     */
    public void sendRegistrationToServer(final String token) {

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                Log.d("LOGIN", response);
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }
        };

        // Built with the base context, so this request is tagged with that context's class name
        // rather than LoginActivity's.
        networkRequest = new NetworkRequest(mResultCallback, getBaseContext());

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);

        networkRequest.postData("https://www.appserver.example/account/save-token", params);
    }

    /**
     * Uses its own progress dialog, separate from pDialog, and turns it into a success or error
     * alert using the server's "message".
     */
    public void sendPasswordRequest(String email) {

        Sweetalert sweetAlertDialog = new Sweetalert(this, Sweetalert.PROGRESS_TYPE)
                .setTitleText(getString(R.string.register_button_please_wait));
        sweetAlertDialog.show();

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);

                    // Both branches show the server's "message"; only the title and alert type
                    // differ.
                    if (json.getString("status").equals("success")) {

                        sweetAlertDialog.setTitleText(getString(R.string.login_swal_lost_password_title_success));
                        sweetAlertDialog.setContentText(json.getString("message"));
                        sweetAlertDialog.changeAlertType(Sweetalert.SUCCESS_TYPE);

                    } else {

                        sweetAlertDialog.setTitleText(getString(R.string.swal_error_title));
                        sweetAlertDialog.setContentText(json.getString("message"));
                        sweetAlertDialog.changeAlertType(Sweetalert.ERROR_TYPE);
                    }

                } catch (JSONException e) {

                    // A non-JSON reply only switches the alert to the error type; no message text
                    // is set.
                    sweetAlertDialog.setTitle(getString(R.string.swal_error_title));
                    sweetAlertDialog.changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                sweetAlertDialog
                        .setTitleText(getString(R.string.swal_error_title))
                        .changeAlertType(Sweetalert.ERROR_TYPE);
            }
        };

        // Also built on the base context, so it shares that tag rather than the activity's.
        networkRequest = new NetworkRequest(mResultCallback, getBaseContext());

        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);

        networkRequest.postData("https://www.appserver.example/account/recover", params);
    }

    @Override
    public void onLostPasswordInputCompleted(String input) {

        // Only addresses matching Android's email pattern are sent; anything else, such as text
        // with no at-sign, shows a toast and nothing is posted.
        if (Patterns.EMAIL_ADDRESS.matcher(input).matches()){

            sendPasswordRequest(input);

        } else {

            Toast.makeText(getApplicationContext(), getString(R.string.dialog_email_settings_invalid_address), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onDestroy() {

        // Cancels queued requests whose tag matches the class of the context the last
        // NetworkRequest was built with.
        if (networkRequest != null) {

            networkRequest.cancelAllRequests();
        }

        super.onDestroy();
    }
}
