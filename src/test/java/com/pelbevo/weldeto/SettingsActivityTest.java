/*
 * Exercises SettingsActivity's rows with a session saved on the rule's server before the screen is
 * built. open saves the session, builds the activity into the activity field and calls openDialog,
 * which clicks a row and finds its DialogFragment by tag; later openDialog calls reuse that same
 * activity. The dialog tests first press the positive button with bad input to see local refusals
 * through assertRefused, then check what reached the server and what it stored. Other rows start
 * system or browser intents, checked through Robolectric's record of started activities.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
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
import org.robolectric.shadows.ShadowListPopupWindow;

import standin.Backend;
import standin.StandInRule;
import standin.StandInServer;

/** The settings screen's entries, with a saved session as after a login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The app's private file that holds the saved session; the delete test checks that it ends up
     * empty.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);

    /**
     * Set by open or by a test itself; openDialog and the checks on started intents read it.
     */
    private SettingsActivity activity;

    // LoginActivity installs its cookie store as the JVM-wide handler; later tests start without it.
    @After
    public void dropCookieHandler() {

        CookieHandler.setDefault(null);
    }

    @Test
    public void emailSettingsLoadRefuseABadAddressAndSaveOnlyTheCheckedBoxes() throws Exception {

        // Row 0 of the preference list opens the emailSettings dialog, whose layout becomes
        // visible only once the current settings arrive from the server.
        AlertDialog dialog = open("sophie", R.id.preferenceListView, 0, "emailSettings");
        TestSupport.idleUntil(() -> dialog.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
        EditText email = dialog.findViewById(R.id.emailEditText);
        TextInputLayout emailLayout = dialog.findViewById(R.id.emailInputLayout);
        CheckBox view = dialog.findViewById(R.id.viewCheckBox), flash = dialog.findViewById(R.id.flashCheckBox);
        assertEquals("sophie@example.com", email.getText().toString());
        // The checkboxes mirror the user's stored choices: view, message and newsletter on, flash
        // off.
        assertTrue(view.isChecked());
        assertFalse(flash.isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.messageCheckBox)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.newsletterCheckBox)).isChecked());

        // A malformed address is refused in the dialog, and no request is sent, as the POST count
        // of 1 below shows.
        email.setText("not-an-address");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a valid email address", String.valueOf(emailLayout.getError()));
        // The server's reason for an address it refuses.
        email.setText("marc@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("This e-mail address is already used"));
        // Only the try with the already used address was posted; the malformed one never reached
        // the server.
        assertEquals(1, standIn.server().requests().stream().filter(r -> r.method.equals("POST")).count());

        email.setText("sophie.new@example.com");
        // The clicks turn view off and flash on; checked boxes are sent as "on", and unchecked
        // ones are left out of the form.
        view.performClick();
        flash.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Your e-mail settings have been saved."));
        StandInServer.Recorded saved = standIn.server().lastRequest("POST", "/account/edit-email-settings");
        assertNull(saved.params.get("view"));
        assertEquals("on", saved.params.get("flash"));
        assertEquals("on", saved.params.get("newsletter"));
        Backend.User sophie = standIn.server().user("sophie");
        assertEquals("sophie.new@example.com", sophie.email);
        assertFalse(sophie.emailView);
        assertTrue(sophie.emailFlash && sophie.emailMessage && sophie.emailNewsletter);

        // Dismissing the confirmation also closes the settings dialog.
        TestSupport.clickDialogButton("OK");
        TestSupport.idleFor(0);
        assertFalse(dialog.isShowing());

        // Opened again with the server gone: the loading alert gives way to the error.
        standIn.server().close();
        openDialog(R.id.preferenceListView, 0, "emailSettings");
        TestSupport.idleUntil(() -> TestSupport.dialogShows("A technical error occurred"));
    }

    @Test
    public void notificationSettingsOpenTheSystemScreenForTheApp() {

        // Row 1 of the preference list opens the system's notification screen for this app, with
        // its package and uid as extras.
        TestSupport.saveSession(standIn.server(), "marc");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.preferenceListView)).performItemClick(null, 1, 1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals("com.pelbevo.weldeto", intent.getStringExtra("app_package"));
        assertEquals(activity.getApplicationInfo().uid, intent.getIntExtra("app_uid", -1));
    }

    @Test
    public void termsCookiesAndLegalOpenInABrowser() {

        TestSupport.saveSession(standIn.server(), "marc");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView about = activity.findViewById(R.id.aboutListView);
        // Rows 0 to 2 of the about list open, in order, the terms, cookies and legal pages through
        // ACTION_VIEW.
        String[] pages = {"terms", "cookies", "legal"};
        for (int i = 0; i < pages.length; i++) {

            about.performItemClick(null, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://www.social-app.example/page/" + pages[i], intent.getDataString());
        }
    }

    @Test
    public void passwordChangeRefusesMistakesThenTheNewOneLogsIn() {

        AlertDialog dialog = open("marc", R.id.accountListView, 0, "editPassword");
        EditText current = dialog.findViewById(R.id.currentPassword), password = dialog.findViewById(R.id.newPassword);
        EditText confirm = dialog.findViewById(R.id.confirmPassword);
        // Each press has one more field filled, so the refusals name in turn the current, new and
        // confirmation fields, then the mismatch.
        assertRefused(dialog, R.id.currentPasswordLayout, "Please enter your current password");
        current.setText("wrongpass1");
        assertRefused(dialog, R.id.newPasswordLayout, "Please enter a new password");
        password.setText("marcpass2");
        assertRefused(dialog, R.id.confirmPasswordLayout, "Please confirm the new password");
        confirm.setText("marcpass3");
        assertRefused(dialog, R.id.confirmPasswordLayout, "The two passwords are not the same");
        // The current-password error is cleared once that field is filled.
        assertNull(((TextInputLayout) dialog.findViewById(R.id.currentPasswordLayout)).getError());

        confirm.setText("marcpass2");
        // A wrong current password passes the local checks and is refused by the server; the
        // dialog closes before the reason shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Your current password is wrong"));
        assertFalse(dialog.isShowing());

        // A fresh dialog from the same row; marcpass1 is the password the server holds.
        dialog = openDialog(R.id.accountListView, 0, "editPassword");
        ((EditText) dialog.findViewById(R.id.currentPassword)).setText("marcpass1");
        ((EditText) dialog.findViewById(R.id.newPassword)).setText("marcpass2");
        ((EditText) dialog.findViewById(R.id.confirmPassword)).setText("marcpass2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Your password has been changed."));
        // The two sent tries only: the refused ones sent nothing.
        assertEquals(2, standIn.server().requests().size());

        // On a device FirebaseInitProvider does this before LoginActivity asks for a token.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // A successful login with the new password shows that the change was stored.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("marc@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("marcpass2");
        login.findViewById(R.id.email_sign_in_button).performClick();
        TestSupport.idleUntil(login::isFinishing);
        assertEquals(AccountActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountShowsTheReasonThenDeletesAndReturnsToMain() {

        AlertDialog dialog = open("marc", R.id.accountListView, 1, "deleteAccount");
        // The kind of deletion must be chosen first; its error is set on the dropdown's layout.
        assertRefused(dialog, R.id.menu, "Please choose an option");
        // Position 0 is sent as deleteType temporarily, and position 1 as permanently.
        choose(dialog, 0);
        assertRefused(dialog, R.id.passwordInputLayout, "Please enter your password");
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("wrongpass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Wrong password"));
        assertEquals("temporarily", standIn.server().lastRequest("POST", "/account/delete").params.get("deleteType"));
        // A refused password leaves the account enabled.
        assertFalse(standIn.server().user("marc").disabled);

        dialog = openDialog(R.id.accountListView, 1, "deleteAccount");
        choose(dialog, 1);
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("marcpass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Your account has been deleted."));
        assertEquals("permanently", standIn.server().lastRequest("POST", "/account/delete").params.get("deleteType"));
        assertTrue(standIn.server().user("marc").deleted);
        // The session stays saved while the confirmation shows; pressing OK clears every
        // preference and returns to MainActivity with CLEAR_TOP set.
        assertTrue(preferences.contains("PHPSESSID"));

        TestSupport.clickDialogButton("OK");
        assertTrue(preferences.getAll().isEmpty());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Starts the screen with the user's session and opens the dialog of a row. */
    private AlertDialog open(String username, int listId, int position, String tag) {

        TestSupport.saveSession(standIn.server(), username);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return openDialog(listId, position, tag);
    }

    private AlertDialog openDialog(int listId, int position, String tag) {

        ((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
        TestSupport.idleFor(0);
        // Each row's dialog lives in a DialogFragment in the activity's manager, under the tag
        // that row uses.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses OK and checks that the dialog stays open with this error on this field. */
    private static void assertRefused(AlertDialog dialog, int layoutId, String error) {

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // String.valueOf turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(error, String.valueOf(((TextInputLayout) dialog.findViewById(layoutId)).getError()));
        // The dialog staying open shows that a refusal does not dismiss it.
        assertTrue(dialog.isShowing());
    }

    /** Picks a row of the deletion dropdown as a tap on it would. */
    private static void choose(AlertDialog dialog, int position) {

        AutoCompleteTextView spinner = dialog.findViewById(R.id.spinner);
        // Opens the popup; performItemClick on the latest popup returns false when the row is
        // missing, hence the assertTrue.
        spinner.showDropDown();
        // Laid out, the list has the row views that a tap reports.
        TestSupport.idleFor(0);
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(position));
    }
}
