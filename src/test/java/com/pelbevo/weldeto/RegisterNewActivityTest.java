/*
 * Drives RegisterNewActivity under Robolectric through its two steps and its credential screen,
 * then checks what the rule's server stored and what the app saved in its private preferences. The
 * first test takes the Intent that registration starts and feeds it into a fresh LoginActivity, so
 * registration and login meet the same server within one test. The private helpers work the date
 * dialog and the city search as a user would: pickDate goes through step 2's child fragments, and
 * pickCity replays the Places search and hands its result back. The @After method clears the
 * JVM-wide CookieHandler after each test.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.CookieHandler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.pelbevo.weldeto.host.TestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Backend;
import standin.StandInRule;

/** Registration through both steps and the credentials, then the first login with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterNewActivityTest {

    /**
     * The rule's server() is what the assertions read back: the users it stored and the requests
     * it received.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    // LoginActivity installs its cookie store as the JVM-wide handler; later tests start without it.
    @After
    public void dropCookieHandler() {

        CookieHandler.setDefault(null);
    }

    @Test
    public void registersThroughBothStepsThenLogsIn() {

        // setup() runs create, start and resume, so step 1's views exist before the first touch.
        RegisterNewActivity activity = Robolectric.buildActivity(RegisterNewActivity.class).setup().get();
        // Step 1: only "woman" is touched; the searched gender keeps its default (2).
        activity.findViewById(R.id.woman).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // Moves on to step 2, which holds the birthday, city and username fields filled below.
        activity.findViewById(R.id.next_button).performClick();

        // The month counts from 0, so 4 shows as 17/5/1990 in the field and is stored as
        // 1990-05-17 below.
        pickDate(activity, 1990, 4, 17);
        assertEquals("17/5/1990", text(activity, R.id.birthday));
        // Typing "Lyo" and taking the first match puts Lyon in the field and city-lyon as the
        // stored city id.
        pickCity(activity, "Lyo");
        assertEquals("Lyon", text(activity, R.id.placeName));
        type(activity, R.id.username, "newbie");
        activity.findViewById(R.id.next_button).performClick();

        // On the credential screen, Next sends the registration, and success finishes the
        // activity, which is what the wait below watches for.
        type(activity, R.id.email, "newbie@example.com");
        type(activity, R.id.password, "newbiepass1");
        activity.findViewById(R.id.next_button).performClick();
        TestSupport.idleUntil(activity::isFinishing);

        // gender 2 comes from the touched woman button; pending status and free type are set with
        // no field for them in the form.
        Backend.User user = standIn.server().user("newbie");
        assertEquals("newbie@example.com", user.email);
        assertEquals(2, user.gender);
        assertEquals(2, user.search);
        assertEquals("1990-05-17", user.birthdate.toString());
        assertEquals("city-lyon", user.city);
        assertEquals("pending", user.accountStatus);
        assertEquals("free", user.accountType);
        // The newUser flag is set by registration and is still set after the login further down.
        assertTrue(prefs().getBoolean("newUser", false));

        // Pops the Intent that registration started and reuses it to launch LoginActivity, so any
        // extras it carries reach the login.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // On a device FirebaseInitProvider does this before LoginActivity asks for a token.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // Logs in with the credentials just registered; a successful login finishes LoginActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        type(login, R.id.email, "newbie@example.com");
        type(login, R.id.password, "newbiepass1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        TestSupport.idleUntil(login::isFinishing);

        // The server attributes the /login POST to the new username even though the form carried
        // the e-mail address.
        assertEquals("newbie", standIn.server().lastRequest("POST", "/login").user);
        assertEquals(AccountActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The saved session value is a cookie string containing the PHPSESSID name, so contains()
        // is checked rather than equality.
        assertTrue(prefs().getString("PHPSESSID", "").contains("PHPSESSID"));
        assertTrue(prefs().getBoolean("newUser", false));
    }

    @Test
    public void missingFieldsAreRefusedBeforeTheRequestAndTheServersReasonShows() {

        // The first Next leaves step 1 with nothing chosen; the second is refused on step 2,
        // naming all three empty fields in one dialog, and the credential panel stays GONE.
        RegisterNewActivity activity = Robolectric.buildActivity(RegisterNewActivity.class).setup().get();
        activity.findViewById(R.id.next_button).performClick();
        activity.findViewById(R.id.next_button).performClick();
        assertTrue(TestSupport.dialogTexts().contains("Birthdate, City, Username"));
        assertEquals(View.GONE, activity.findViewById(R.id.register_credentials).getVisibility());

        // Fills step 2 and moves on; only the e-mail is typed on the credential screen, so the
        // refusal names Password alone.
        pickDate(activity, 1990, 0, 1);
        pickCity(activity, "Paris");
        type(activity, R.id.username, "marc");
        activity.findViewById(R.id.next_button).performClick();
        type(activity, R.id.email, "other@example.com");
        activity.findViewById(R.id.next_button).performClick();
        assertTrue(TestSupport.dialogTexts().contains("Password"));

        // With every field filled, the server's refusal (a taken username) is shown; it is the
        // only request, so the refused tries sent none.
        type(activity, R.id.password, "otherpass1");
        activity.findViewById(R.id.next_button).performClick();
        // The taken username passes every local check and is refused by the server; its reason
        // shows and the activity stays open.
        TestSupport.idleUntil(() -> TestSupport.dialogShows("This username is already taken"));
        assertFalse(activity.isFinishing());
        assertEquals(1, standIn.server().requests().size());
    }

    /** Opens the date picker from the birthday field and confirms the given date (month from 0). */
    private void pickDate(RegisterNewActivity activity, int year, int month, int day) {

        // The date dialog belongs to step 2's child fragment manager, so it is looked up through
        // the registerStep2 fragment rather than the activity's own manager.
        activity.findViewById(R.id.birthday).performClick();
        TestSupport.idleFor(0);
        Fragment step2 = (Fragment) activity.getSupportFragmentManager().findFragmentByTag("registerStep2");
        DialogFragment picker = (DialogFragment) step2.getChildFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // updateDate only moves the picker; the positive button delivers the date to the listener
        // that fills the birthday field.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(0);
    }

    /** Opens the city search from the city field, types, picks the first city and hands back its result. */
    private void pickCity(RegisterNewActivity activity, String typed) {

        activity.findViewById(R.id.placeName).performClick();
        // The field starts the Places AutocompleteActivity for a result; its Intent is used below
        // to build a real instance of that screen.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AutocompleteActivity.class.getName(), started.intent.getComponent().getClassName());

        AutocompleteActivity search = Robolectric.buildActivity(AutocompleteActivity.class, started.intent).setup().get();
        // The search screen's root holds the text field as its first child and the match list as
        // its second; item 0 is the first match.
        ViewGroup searchView = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) searchView.getChildAt(0)).setText(typed);
        ListView list = (ListView) searchView.getChildAt(1);
        list.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());

        // Passes the search's result code and Intent back to the registration activity, as the
        // system would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TestSupport.idleFor(0);
    }

    private static void type(Activity activity, int id, String text) {

        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {

        // The app's private preference file, from which the test reads newUser and PHPSESSID.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
    }
}
