/*
 * Drives LoginActivity under Robolectric against the server held by StandInRule. typeAndSignIn
 * fills both fields and clicks sign-in, then each test idles the main looper through TestSupport
 * until the expected activity start, dialog or log entry appears. What the login stored is read
 * back from the app's shared preferences, and what it sent from the server's recorded requests. An
 * @After step resets the default CookieHandler so no test inherits another's cookies.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.pelbevo.weldeto.host.TestSupport;

import java.net.CookieHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRule;
import standin.StandInServer;

/** Login (the saved session that a new launch accepts, the token request) and lost password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Reached through server(), whose recorded requests the tests assert on and which they close
     * to make later requests fail to connect.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Opened under the package name; the login's PHPSESSID and newUser values are checked in this
     * file.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);

    // LoginActivity installs its cookie store as the JVM-wide handler; later tests start without it.
    @After
    public void dropCookieHandler() {

        // Setting null removes the default handler, so the next test's activities begin with no
        // cookies carried over.
        CookieHandler.setDefault(null);
    }

    /**
     * Builds a fully set-up LoginActivity, fills both fields and clicks sign-in. Form validation
     * shows its errors before this returns, but any network result still needs the caller to idle
     * the looper.
     */
    private LoginActivity typeAndSignIn(String email, String password) {

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void loginSavesTheSessionThatAFreshLaunchAccepts() {

        // On a device FirebaseInitProvider does this at start, from the values in resources.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Set true before the login and asserted true after it, so a login that cleared the flag
        // would fail the test.
        preferences.edit().putBoolean("newUser", true).commit();

        LoginActivity activity = typeAndSignIn("marc@example.com", "marcpass1");
        // The next activity starts only after the background login answers, so the looper is idled
        // until an Intent is queued; peek leaves it for the assertion below to consume.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // lastRequest attributes the POST to the account whose credentials were typed above.
        assertEquals("marc", standIn.server().lastRequest("POST", "/login").user);
        // The stored value is the whole cookie pair, name included, not just its value.
        assertTrue(preferences.getString("PHPSESSID", "").startsWith("PHPSESSID="));
        assertTrue(preferences.getBoolean("newUser", false));
        // No FCM token can be had here: the request fails, is logged, and sends nothing.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("LOGIN").stream().anyMatch(l -> l.type == Log.WARN));
        assertNull(standIn.server().lastRequest("POST", "/account/save-token"));

        // The saved PHPSESSID passes the session check of a new launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch's session check runs in the background, so the looper is idled until the next
        // screen starts; a GET to / attributed to the same user shows the saved cookie was sent.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("marc", standIn.server().lastRequest("GET", "/").user);
    }

    @Test
    public void mistakesAreShownOnTheFormOrFromTheServer() throws Exception {

        // An empty email and a four-character password fail validation before any request, so the
        // errors are read without idling.
        LoginActivity activity = typeAndSignIn("", "abcd");
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        assertEquals("This field is required", String.valueOf(email.getError()));
        assertEquals("This password is too short", String.valueOf(password.getError()));

        email.setText("marc@example.com");
        password.setText("wrongpass");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // A well-formed address with the wrong password reaches the server, and its refusal comes
        // back as a dialog.
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Wrong e-mail or password"));
        TestSupport.clickDialogButton("OK");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After dismissal the fields carry no errors, and only one request exists in all: the
        // invalid first attempt sent nothing, and nothing was started or saved.
        assertNull(email.getError());
        assertNull(password.getError());
        assertEquals(1, standIn.server().requests().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", preferences.getString("PHPSESSID", ""));

        // With the server gone the progress turns into the connection error.
        standIn.server().close();
        activity.findViewById(R.id.email_sign_in_button).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Could not connect to the server"));
    }

    @Test
    public void lostPasswordRefusesAMalformedAddressAndPostsAGoodOne() {

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The malformed address goes first; its toast is the only one shown, and only the second
        // pass reaches the server.
        for (String address : new String[] {"marc@example", "marc@example.com"}) {

            activity.findViewById(R.id.lost_password).performClick();
            // idleFor(0) runs the pending main-looper tasks so the dialog exists before it is
            // read.
            TestSupport.idleFor(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.email)).setText(address);
            TestSupport.clickDialogButton("OK");
        }
        StandInServer server = standIn.server();
        // The recovery request is answered in the background; "Email sent" shows only after the
        // reply.
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Email sent"));

        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // One request in total shows the malformed address was refused without contacting the
        // server.
        assertEquals(1, server.requests().size());
        assertEquals("marc@example.com", server.lastRequest("POST", "/account/recover").params.get("email"));
        assertTrue(TestSupport.dialogShows("has been sent to marc@example.com"));
    }
}
