/*
 * Buys the premium subscription through the store and, only when the store reports it as paid,
 * posts the purchase token to the server's subscribe endpoint. A single progress dialog carries
 * the whole flow: the store callback, the server callback and showSendError change its type and
 * texts instead of opening new dialogs. When the server answers with status "success", the premium
 * flags are written to SharedPreferences before the dialog turns into a success whose confirm
 * closes the screen. onDestroy cancels through the NetworkRequest made for the post, if one was
 * made.
 */
package com.pelbevo.weldeto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import standin.store.Store;
import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Premium offer. The purchase goes through the store; only a paid purchase is sent to the server,
 * which turns the account premium.
 */
public class SubscribeActivity extends AppCompatActivity {

    /**
     * The store's product for the premium subscription.
     */
    private static final String PREMIUM_PRODUCT_ID = "premium_subscription";

    /**
     * The activity itself, kept for the lambdas and anonymous callbacks that need a Context.
     */
    private Context mContext;
    /**
     * Created on each tap of the subscribe button; every later step only changes this dialog, so
     * it must exist before the store or server callbacks run.
     */
    private Sweetalert pDialog;
    /**
     * Stays null until a paid purchase is sent, which is why onDestroy checks it.
     */
    private NetworkRequest networkRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        Button subscribeButton = findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(button -> {

            // Each tap opens a new progress dialog, which the rest of the flow changes in place.
            pDialog = new Sweetalert(mContext, Sweetalert.PROGRESS_TYPE);
            pDialog.setTitleText(getString(R.string.swal_please_wait));
            pDialog.show();

            Store.purchase(SubscribeActivity.this, PREMIUM_PRODUCT_ID, (paid, purchaseToken) -> {

                // The store can answer after the user has left, so a finishing activity neither
                // updates the dialog nor sends anything.
                if (isFinishing()) return;

                if (paid) {

                    // Only a paid purchase reaches the server, carrying the store's token.
                    sendPurchase(purchaseToken);

                } else {

                    // An unpaid result turns the progress dialog into an error in place and sends
                    // nothing to the server.
                    pDialog.setTitleText(getString(R.string.subscribe_unpaid_title))
                            .setContentText(getString(R.string.subscribe_unpaid_text))
                            .changeAlertType(Sweetalert.ERROR_TYPE);
                }
            });
        });
    }

    /**
     * The server checks the token with the store before it makes the account premium.
     */
    private void sendPurchase(String purchaseToken) {

        IResult mResultCallback = new IResult() {

            @Override
            public void notifySuccess(String response) {

                try {

                    JSONObject json = new JSONObject(response);

                    // Any other status, or a reply without "status" (which throws JSONException),
                    // ends in the same error dialog.
                    if (json.getString("status").equals("success")) {

                        // Same keys and values SocketFragment stores from /account/auth, so the
                        // screens drop their ads and limits without a new login.
                        SharedPreferences preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
                        // The flags are written even when the activity is finishing, so the
                        // account shows as premium to the other screens even if the user has
                        // already left.
                        preferences.edit().putString("accountType", "premium").apply();
                        preferences.edit().putBoolean("isPremium", true).apply();

                        if (!isFinishing()) {
                            // The progress dialog becomes a success with a confirm button; until
                            // it is tapped the screen stays open.
                            pDialog.setTitleText(getString(R.string.subscribe_success_title))
                                    .setContentText(getString(R.string.subscribe_success_text))
                                    .showConfirmButton(true)
                                    .setConfirmClickListener(sweetalert -> {
                                        // Finishing before dismissing closes the screen together
                                        // with its dialog on a single tap.
                                        finish();
                                        sweetalert.dismiss();
                                    })
                                    .changeAlertType(Sweetalert.SUCCESS_TYPE);
                        }

                    } else showSendError();

                } catch (JSONException e) {

                    e.printStackTrace();
                    showSendError();
                }
            }

            @Override
            public void notifyError(VolleyError error) {

                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
                showSendError();
            }
        };

        // Kept in the field so onDestroy can cancel the post if the user leaves before the reply
        // arrives.
        networkRequest = new NetworkRequest(mResultCallback, mContext);

        HashMap<String, String> params = new HashMap<>();
        // The token is the only field posted; the server checks it with the store.
        params.put("token", purchaseToken);

        networkRequest.postData("https://www.appserver.example/account/subscribe", params);
    }

    private void showSendError() {

        // A reply can arrive after the user has left; no dialog is changed once the activity is
        // finishing.
        if (!isFinishing()) {
            pDialog.setTitleText(getString(R.string.swal_error_title))
                    .setContentText(getString(R.string.subscribe_error_text))
                    .changeAlertType(Sweetalert.ERROR_TYPE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow closes the screen, like Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // Null when no purchase was ever sent.
        if (networkRequest != null) {
            networkRequest.cancelAllRequests();
        }

        super.onDestroy();
    }
}
