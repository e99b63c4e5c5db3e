package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.fragment.DatePickerFragment;
import com.pelbevo.weldeto.fragment.RegisterStep1Fragment;
import com.pelbevo.weldeto.fragment.RegisterStep2Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Registration in three steps: genders (RegisterStep1Fragment), birthdate, city and username
 * (RegisterStep2Fragment), then email and password in this screen's own fields. The fragments
 * report their values through the listener interfaces; everything is posted at the end.
 */
public class RegisterNewActivity extends AppCompatActivity
        implements
        RegisterStep1Fragment.OnFragmentInteractionListener,
        RegisterStep2Fragment.OnFragmentInteractionListener,
        DatePickerFragment.OnDateSetListener
{

    private static final String TAG_STEP1 = "registerStep1";
    private static final String TAG_STEP2 = "registerStep2";

    /**
     * 1 = man, 2 = woman. These are the values RegisterStep1Fragment starts from; it reports
     * nothing until one of its buttons is touched.
     */
    private int gender = 1;
    private int search = 2;
    // Stay null until RegisterStep2Fragment reports them. birthdate is the text the date picker
    // formats with R.string.date_picker_result_value (day, month, year).
    private String birthdate, placeID, username;

    private int step = 1;
    private Context mContext;
    private Sweetalert pDialog;
    private NetworkRequest networkRequest;

    private View credentialsLayout;
    private EditText emailEditText, passwordEditText;
    private Button previousButton, nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.animator.slide_from_right, R.animator.slide_to_left);
        setContentView(R.layout.activity_register_new);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;

        credentialsLayout = findViewById(R.id.register_credentials);
        emailEditText = findViewById(R.id.email);
        passwordEditText = findViewById(R.id.password);
        previousButton = findViewById(R.id.previous_button);
        nextButton = findViewById(R.id.next_button);

        // Both fragments are added once and then only shown or hidden, so going back a step keeps
        // what was typed or picked there. A recreated activity gets them back from the manager.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.register_container, new RegisterStep1Fragment(), TAG_STEP1)
                    .add(R.id.register_container, new RegisterStep2Fragment(), TAG_STEP2)
                    .commitNow();
        }

        previousButton.setOnClickListener(button -> showStep(step - 1));

        nextButton.setOnClickListener(button -> {

            if (step == 1) {

                // Both genders always have a value, the defaults included.
                showStep(2);

            } else if (step == 2) {

                if (checkFields(false)) showStep(3);

            } else if (checkFields(true)) {

                register();
            }
        });

        showStep(1);
    }

    /**
     * Shows the fragment or the email/password fields of the given step (1 to 3).
     */
    private void showStep(int newStep) {

        step = newStep;

        FragmentManager fm = getSupportFragmentManager();
        Fragment step1 = fm.findFragmentByTag(TAG_STEP1);
        Fragment step2 = fm.findFragmentByTag(TAG_STEP2);

        if (step1 != null && step2 != null) {

            if (step == 1) {
                fm.beginTransaction().show(step1).hide(step2).commitNow();
            } else if (step == 2) {
                fm.beginTransaction().hide(step1).show(step2).commitNow();
            } else {
                fm.beginTransaction().hide(step1).hide(step2).commitNow();
            }
        }

        credentialsLayout.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
        previousButton.setVisibility(step == 1 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText(step == 3 ? R.string.register_new_submit : R.string.register_new_next);
    }

    /**
     * Refuses a step with a missing field before anything is sent, naming every missing field in
     * an error dialog. With credentials, email and password are checked as well.
     */
    private boolean checkFields(boolean withCredentials) {

        List<String> missing = new ArrayList<>();

        if (TextUtils.isEmpty(birthdate)) missing.add(getString(R.string.register_new_field_birthdate));
        if (TextUtils.isEmpty(placeID)) missing.add(getString(R.string.register_new_field_city));
        if (TextUtils.isEmpty(username)) missing.add(getString(R.string.register_new_field_username));

        if (withCredentials) {

            if (TextUtils.isEmpty(emailEditText.getText())) missing.add(getString(R.string.register_new_field_email));
            if (TextUtils.isEmpty(passwordEditText.getText())) missing.add(getString(R.string.register_new_field_password));
        }

        if (missing.isEmpty()) return true;

        new Sweetalert(mContext, Sweetalert.ERROR_TYPE)
                .setTitleText(getString(R.string.register_new_missing_fields_title))
                .setContentText(TextUtils.join(", ", missing))
                .show();

        return false;
    }

    private void register() {

        pDialog = new Sweetalert(mContext, Sweetalert.PROGRESS_TYPE);
        pDialog.setTitleText(getString(R.string.register_button_please_wait));
        pDialog.show();

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);

                    if (json.getString("status").equals("success")) {

                        // LoginActivity keeps this flag across its reset of the preferences and
                        // writes it back after the first login, for HomeFragment.
                        SharedPreferences preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
                        preferences.edit().putBoolean("newUser", true).apply();

                        // The new account logs in like any other, which also stores its session.
                        Intent intent = new Intent(RegisterNewActivity.this, LoginActivity.class);
                        startActivity(intent);

                        // Dismissed before finish(), while the window is still there.
                        pDialog.dismiss();
                        finish();

                    } else pDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(json.getString("message"))
                            .changeAlertType(Sweetalert.ERROR_TYPE);

                } catch (JSONException e) {

                    e.printStackTrace();

                    pDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.login_swal_connection_error_text))
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");

                if (!isFinishing()) {

                    pDialog.setTitleText(getString(R.string.swal_error_title))
                            .setContentText(getString(R.string.login_swal_connection_error_text))
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            }
        };

        networkRequest = new NetworkRequest(mResultCallback, mContext);

        HashMap<String, String> params = new HashMap<>();
        params.put("gender", String.valueOf(gender));
        params.put("search", String.valueOf(search));
        // Sent as the date picker formatted it, the same form EditProfileActivity sends as
        // "birthday".
        params.put("birthdate", birthdate);
        params.put("place_id", placeID);
        params.put("username", username);
        params.put("email", emailEditText.getText().toString());
        params.put("password", passwordEditText.getText().toString());

        networkRequest.postData("https://www.appserver.example/register", params);
    }

    @Override
    public void onStep1FragmentInteraction(int gender, int search) {

        this.gender = gender;
        this.search = search;
    }

    /**
     * The fragment always sends all three values; those not filled yet are null.
     */
    @Override
    public void onStep2FragmentInteraction(String birthdate, String placeID, String username) {

        this.birthdate = birthdate;
        this.placeID = placeID;
        this.username = username;
    }

    /**
     * RegisterStep2Fragment shows the picker in its child fragment manager, but the picker
     * attaches to this activity, so the date comes here and is handed back to the fragment,
     * which reports it through onStep2FragmentInteraction.
     */
    @Override
    public void onDateSet(int year, int month, int day, String date) {

        RegisterStep2Fragment fragment = (RegisterStep2Fragment) getSupportFragmentManager().findFragmentByTag(TAG_STEP2);
        if (fragment != null) {
            fragment.updateBirthdate(date);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.animator.slide_from_left, R.animator.slide_to_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }

        super.onDestroy();
    }
}
