/*
 * Drives the subscribe screen under Robolectric against the StandInRule server, with
 * StoreTestSwitch deciding what the store purchase answers. Each test saves a session, builds the
 * activity and clicks the subscribe button, then waits on the main looper for the dialog that
 * follows. The server's recorded requests and user records then show whether a purchase token was
 * posted and whether the account type changed. StoreTestSwitch holds static state, so it is reset
 * after every test.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelbevo.weldeto.host.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;
import standin.store.StoreTestSwitch;

/** SubscribeActivity with the store stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The switch outlives a single test, so a paid answer set by one test would otherwise reach
     * the next one, such as the unpaid test, which sets nothing.
     */
    @After
    public void storeAnswersUnpaidAgain() {

        StoreTestSwitch.answerPaid(null);
    }

    /**
     * A session must be saved before the activity is built, because the purchase that the click
     * starts is sent with it.
     */
    private SubscribeActivity subscribe(String username) {

        TestSupport.saveSession(standIn.server(), username);
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        activity.findViewById(R.id.subscribe_button).performClick();
        return activity;
    }

    @Test
    public void unpaidPurchaseIsShownAndNothingIsSent() {

        SubscribeActivity activity = subscribe("marc");
        assertTrue(TestSupport.texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.subscribe_offer_title)));

        TestSupport.idleUntil(() -> TestSupport.dialogShows(activity.getString(R.string.subscribe_unpaid_text)));
        assertTrue(TestSupport.dialogShows(activity.getString(R.string.subscribe_unpaid_title)));
        // Extra idle time lets any late request arrive, so the null check below is not passing
        // only because the POST had not yet been made.
        TestSupport.idleFor(300);
        assertNull(standIn.server().lastRequest("POST", "/account/subscribe"));
        assertEquals("free", standIn.server().user("marc").accountType);
    }

    @Test
    public void paidPurchaseIsPostedAndMakesTheAccountPremium() {

        StoreTestSwitch.answerPaid("store-token-1");
        SubscribeActivity activity = subscribe("marc");

        TestSupport.idleUntil(() -> TestSupport.dialogShows(activity.getString(R.string.subscribe_success_title)));
        // The token the store answered with reaches the server unchanged as the "token" form
        // field.
        assertEquals("store-token-1", standIn.server().lastRequest("POST", "/account/subscribe").params.get("token"));
        assertEquals("premium", standIn.server().user("marc").accountType);
        // The new account type is also written to the app's preferences, not only to the server's
        // record.
        assertEquals("premium", activity.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE)
                .getString("accountType", null));
        TestSupport.clickDialogButton("OK");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRefusalOfThePurchaseIsShown() {

        // An empty token is refused by the server.
        StoreTestSwitch.answerPaid("");
        SubscribeActivity activity = subscribe("marc");

        // The account stays free, so the refusal changed nothing on the server.
        TestSupport.idleUntil(() -> TestSupport.dialogShows(activity.getString(R.string.subscribe_error_text)));
        assertEquals("free", standIn.server().user("marc").accountType);
    }
}
