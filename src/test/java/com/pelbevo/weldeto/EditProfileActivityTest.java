/*
 * Tests profile editing against the rule's server. openMarcsProfile() saves a session and the
 * preferences SocketFragment would keep, opens EditProfileActivity and waits for the profile load.
 * Each test drives a dialog found by its fragment tag, reads shown text through TestSupport.texts,
 * and checks the screen as well as the server's stored user or recorded request. Closing the
 * server part-way through makes later saves fail, so the error dialog is covered too.
 * EditProfileReplyActivity is built by the test from the intent the card asked for, and its result
 * is delivered back by hand with receiveResult.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.pelbevo.weldeto.host.TestSupport;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.StandInRule;

/**
 * EditProfileActivity with its profile and description dialogs, and EditProfileReplyActivity opened
 * from a category card: marc's profile from /account/profil, edited against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The same preferences file the app reads; the tests seed it and check the values that saves
     * write back.
     */
    private SharedPreferences preferences;
    private ActivityController<EditProfileActivity> controller;
    private EditProfileActivity activity;

    /** Signed in as marc (preferences as SocketFragment saves them), his profile loaded. */
    @Before
    public void openMarcsProfile() {

        TestSupport.saveSession(standIn.server(), "marc");
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        // Seeds what the header lines are compared against: a 25 to 40 search range and Paris. The
        // ages are strings and searchType is an int. commit() writes synchronously before the
        // activity is built.
        preferences.edit().putString("username", "marc").putString("city", "city-paris").putString("cityName", "Paris")
                .putString("birthdate", "1990-04-25").putString("searchMinAge", "25").putString("searchMaxAge", "40")
                .putInt("searchType", 2).commit();
        controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        activity = controller.get();
        // Waits for a line built from the seeded city and for a question title that only the
        // profile response supplies.
        TestSupport.idleUntil(() -> shows("Lives in Paris") && shows("Hair colour"));
    }

    private boolean shows(String text) {

        // texts() gathers the texts under the content view, and contains() needs a whole string to
        // match, not a substring.
        return TestSupport.texts(activity.findViewById(android.R.id.content)).contains(text);
    }

    private static String age(String birthdate) {

        // Computes the age at test time the same way, so the assertion holds on any run day.
        // Period counts whole years, so the day before a birthday still gives one year less.
        return String.valueOf(Period.between(LocalDate.parse(birthdate), LocalDate.now(ZoneOffset.UTC)).getYears());
    }

    @Test
    public void changedCityBirthdateAndAgesAreShownAndSaved() throws Exception {

        assertTrue(shows(age("1990-04-25") + " years old") && shows("Looking for women aged 25 to 40"));
        activity.findViewById(R.id.edit_profile_button).performClick();
        // Waits until the edit dialog is built and shows the current city.
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Paris"));
        DialogFragment editDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editProfileDialog");
        View dialogView = editDialog.getDialog().getWindow().getDecorView();

        // City: the Places stand-in's search, its result handed back to the screen.
        dialogView.findViewById(R.id.place_name).performClick();
        // The screen starts the place search with request code 2, and the result has to come back
        // with that same code.
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, search.requestCode);
        // Runs the Places AutocompleteActivity in-process from the exact intent. Its first content
        // child holds an EditText and a ListView of suggestions; typing "Nant" and picking row 0
        // yields Nantes.
        try (ActivityController<AutocompleteActivity> places = Robolectric.buildActivity(AutocompleteActivity.class, search.intent).setup()) {
            ViewGroup content = places.get().findViewById(android.R.id.content);
            ViewGroup view = (ViewGroup) content.getChildAt(0);
            ((EditText) view.getChildAt(0)).setText("Nant");
            ((ListView) view.getChildAt(1)).performItemClick(null, 0, 0);
            // Delivers the search's result code and intent to the edit screen, as the framework
            // would on return.
            shadowOf(activity).receiveResult(search.intent, shadowOf(places.get()).getResultCode(), shadowOf(places.get()).getResultIntent());
        }
        assertEquals("Nantes", ((TextView) dialogView.findViewById(R.id.place_name)).getText().toString());

        // Birthdate: DatePickerFragment, opened from the dialog.
        dialogView.findViewById(R.id.birthday).performClick();
        TestSupport.idleUntil(() -> editDialog.getChildFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog datePicker = (DatePickerDialog) ((DialogFragment) editDialog.getChildFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // DatePicker months are zero-based, so (1985, 1, 3) is 3 February. The field shows it
        // day/month/year as 3/2/1985, and it is saved as 1985-02-03.
        datePicker.updateDate(1985, 1, 3);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> "3/2/1985".contentEquals(((TextView) dialogView.findViewById(R.id.birthday)).getText()));

        // Ages: as the user turns the pickers.
        turn(dialogView.findViewById(R.id.minAge), 30);
        turn(dialogView.findViewById(R.id.maxAge), 45);
        ((AlertDialog) editDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The screen redraws after the save; waiting on the new city line makes sure the other
        // lines are current too.
        TestSupport.idleUntil(() -> shows("Lives in Nantes"));
        assertTrue(shows(age("1985-02-03") + " years old"));
        assertTrue(shows("Looking for women aged 30 to 45"));
        // Both the city id and its display name land in preferences, while the server stores the
        // id alone, with the ages as ints.
        assertEquals(List.of("city-nantes", "Nantes", "1985-02-03", "30", "45"), List.of("city", "cityName", "birthdate",
                "searchMinAge", "searchMaxAge").stream().map(key -> preferences.getString(key, "")).collect(Collectors.toList()));
        Backend.User marc = standIn.server().user("marc");
        assertEquals(List.of("city-nantes", "1985-02-03", 30, 45), List.of(marc.city, marc.birthdate.toString(), marc.searchMinAge, marc.searchMaxAge));

        // Saved again with the server gone: the progress turns into the error.
        standIn.server().close();
        activity.findViewById(R.id.edit_profile_button).performClick();
        // The dialog is reopened and confirmed unchanged, so the only thing that differs from the
        // first save is the closed server.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("editProfileDialog") != null);
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("editProfileDialog"))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Unable to save data"));
    }

    private static void turn(NumberPicker picker, int value) {

        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void anEmptyDescriptionShowsTheServersReasonAndANewOneIsShown() throws Exception {

        assertTrue(shows("Architect in Paris, fond of long walks and good coffee."));
        // An empty description is sent anyway; the server refuses it, and its reason is shown in a
        // dialog.
        editDescription("");
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Please write a few words about you"));
        // Dismissed so it does not stay up over the next edit dialog.
        ShadowDialog.getLatestDialog().dismiss();

        editDescription("Architect, now in Nantes.");
        TestSupport.idleUntil(() -> shows("Architect, now in Nantes."));
        // The server stores the text exactly as typed.
        assertEquals("Architect, now in Nantes.", standIn.server().user("marc").description);

        // With the server gone the progress turns into the error.
        standIn.server().close();
        editDescription("Architect in Nantes.");
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Unable to save data"));
    }

    private void editDescription(String text) {

        activity.findViewById(R.id.edit_description_button).performClick();
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("editDescriptionDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("editDescriptionDialog")).getDialog();
        EditText description = dialog.findViewById(R.id.description);
        // Every call expects the field prefilled with the description loaded when the screen
        // opened, including after a successful change.
        assertEquals("Architect in Paris, fond of long walks and good coffee.", description.getText().toString());
        description.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment is gone once OK has been handled, which is when the save request is under
        // way.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("editDescriptionDialog") == null);
    }

    @Test
    public void theSecondCategorysRepliesAreEditedAndShownAfterTheReload() {

        ShadowActivity.IntentForResult edit = openCategory("Lifestyle");
        // Built with create() alone, so that AnnouncedRows can attach to the adapter before the
        // first load, and the lifecycle is then advanced by hand.
        try (ActivityController<EditProfileReplyActivity> replies = Robolectric.buildActivity(EditProfileReplyActivity.class, edit.intent).create()) {
            RecyclerView list = replies.get().findViewById(R.id.recycler_view);
            TestSupport.AnnouncedRows rows = new TestSupport.AnnouncedRows(list.getAdapter());
            replies.start().postCreate(null).resume().visible();
            // Each row shows a question title with its current reply; a multi-option reply is
            // shown joined with ", ".
            TestSupport.idleUntil(() -> TestSupport.texts(list).containsAll(List.of("Smoker", "No", "Sports", "Running, Cycling", "Pets")));
            // Checked only once the rows are shown, so it covers everything the adapter announced
            // during the first load.
            rows.assertMatch();

            answer(list, "Smoker", "Yes");
            // Sports allows several options, so picking Swimming adds it to Running and Cycling
            // rather than replacing them.
            answer(list, "Sports", "Swimming");
            assertTrue(TestSupport.texts(list).containsAll(List.of("Yes", "Running, Cycling, Swimming")));

            replies.get().findViewById(R.id.saveButton).performClick();
            TestSupport.idleUntil(() -> replies.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(replies.get()).getResultCode());
            // One JSON object per question of the category, in row order: question id to option
            // id, or to a list when several are chosen, and {} for the unanswered Pets. Question 4
            // gets 14 (Yes). Question 5 gets [15,17,16], the existing ids first and the added one
            // last.
            assertEquals("[{\"4\":14},{\"5\":[15,17,16]},{}]", standIn.server().lastRequest("POST", "/account/update-replies").params.get("replies"));
            // Delivers the OK result by hand; the profile screen reacts by loading the profile
            // again.
            shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(replies.get()).getResultIntent());
        }
        // The profile screen reloads: the card shows the stored answers.
        TestSupport.idleUntil(() -> shows("Yes") && shows("Running, Cycling, Swimming"));
        // Two profile requests: the load at open and the reload after the OK result.
        assertEquals(2, standIn.server().requests().stream().filter(r -> r.path.equals("/account/profil")).count());
    }

    @Test
    public void cancelLeavesTheRepliesUnchanged() throws Exception {

        ShadowActivity.IntentForResult edit = openCategory("Lifestyle");
        try (ActivityController<EditProfileReplyActivity> replies = Robolectric.buildActivity(EditProfileReplyActivity.class, edit.intent).setup()) {
            RecyclerView list = replies.get().findViewById(R.id.recycler_view);
            TestSupport.idleUntil(() -> TestSupport.texts(list).contains("Smoker"));
            answer(list, "Smoker", "Yes");

            // Saving with the server gone: the progress turns into the error, and cancel still leaves.
            standIn.server().close();
            replies.get().findViewById(R.id.saveButton).performClick();
            TestSupport.idleUntil(() -> TestSupport.dialogShows("Unable to save data"));
            replies.get().findViewById(R.id.cancelButton).performClick();
            assertTrue(replies.get().isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(replies.get()).getResultCode());
        }
        // The closed server recorded no update request.
        assertNull(standIn.server().lastRequest("POST", "/account/update-replies"));
        // Question 4 keeps its seeded option 12 on the server, so the failed save and the cancel
        // changed nothing.
        assertEquals(List.of(12), standIn.server().user("marc").replies.get(4));
    }

    /** Taps the card's edit button; returns the EditProfileReplyActivity it asks for. */
    private ShadowActivity.IntentForResult openCategory(String title) {

        RecyclerView cards = activity.findViewById(R.id.recycler_view);
        // rowWithTitle searches only the laid-out children, so the card must be on screen.
        rowWithTitle(cards, R.id.card_title, title).findViewById(R.id.edit_category_button).performClick();
        // The card starts EditProfileReplyActivity for a result; the test takes that request off
        // the queue.
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditProfileReplyActivity.class.getName(), edit.intent.getComponent().getClassName());
        return edit;
    }

    private static View rowWithTitle(RecyclerView list, int titleId, String title) {

        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(titleId)).getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text found in the list, to show which rows were there.
        throw new AssertionError("no row " + title + " in " + TestSupport.texts(list));
    }

    /** Taps the question's row and, in the choice dialog it opens, taps the option and OK. */
    private static void answer(RecyclerView list, String question, String option) {

        // The tap opens the question's choice dialog; the wait is for the option's label to appear
        // in it.
        rowWithTitle(list, R.id.title, question).performClick();
        TestSupport.idleUntil(() -> TestSupport.dialogShows(option));
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            // Matches an option's label through toString and clicks every row that matches; the
            // loop does not stop at the first.
            if (option.equals(options.getItemAtPosition(i).toString())) {
                options.performItemClick(options.getChildAt(i), i, i);
            }
        }
        TestSupport.clickDialogButton("OK");
        // Passes once any row's text contains the option, which also covers a multi-option reply
        // joined into one string.
        TestSupport.idleUntil(() -> TestSupport.texts(list).stream().anyMatch(t -> t.contains(option)));
    }
}
