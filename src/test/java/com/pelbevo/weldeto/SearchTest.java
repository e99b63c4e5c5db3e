/*
 * Runs the search tab of AccountActivity under Robolectric against the rule's server, reading card
 * names through HomeFragmentTest.names and the /search/result query strings the server received.
 * openSearch saves a session and profile preferences, builds the activity, switches to the tab and
 * waits for the fragment's view; the controller and activity fields it sets are what search() and
 * the @After method rely on. The filter tests drive SearchPreferencesActivity's preference rows
 * and dialogs, and the tab reloads when that screen's result is delivered. @After closes the
 * screen and the application's socket so the next test starts fresh.
 */
package com.pelbevo.weldeto;

import static com.pelbevo.weldeto.HomeFragmentTest.names;
import static com.pelbevo.weldeto.host.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelbevo.weldeto.fragment.SearchFragment;
import com.pelbevo.weldeto.host.TestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNumberPicker;

import standin.StandInRule;

/**
 * Search tab of AccountActivity (SearchFragment): the filter screen (SearchPreferencesActivity and
 * its two dialogs), paging on scroll, reload, and the online badges from the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private ActivityController<AccountActivity> controller;
    private AccountActivity activity;

    /** The screen goes, so its socket listeners go with it, and the shared socket drops. */
    @After
    public void closeScreenAndSocket() {

        if (controller != null) {
            controller.close();
        }
        ((SocketApplication) RuntimeEnvironment.getApplication()).getSocket().close();
    }

    /** marc's account screen on the search tab, with what an earlier auth saved (his city and ages). */
    private RecyclerView openSearch() {

        TestSupport.saveSession(standIn.server(), "marc");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE).edit()
                .putString("city", "city-paris").putString("cityName", "Paris")
                .putString("searchMinAge", "25").putString("searchMaxAge", "40").commit();
        // Builds the account screen only after the session and preferences are written, so its
        // first load sees them.
        controller = Robolectric.buildActivity(AccountActivity.class).setup();
        activity = controller.get();
        // Clicking the tab adds the fragment asynchronously, so the wait for its view must come
        // before findViewById.
        activity.findViewById(R.id.tab_search).performClick();
        idleUntil(() -> search().getView() != null);
        return search().requireView().findViewById(R.id.recycler_view);
    }

    private SearchFragment search() {

        // The fragment's tag is "tab" followed by the numeric id of the tab view.
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tab_search);
    }

    private List<String> searchQueries() {

        // Keeps the server's request order, so a page requested twice appears twice, which
        // queriesFor counts.
        return standIn.server().requests().stream().filter(r -> r.path.equals("/search/result"))
                .map(r -> r.query).collect(Collectors.toList());
    }

    private static void idle() {

        // Runs the tasks queued on the main looper, such as the fragment work a click posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the preference with this title. */
    private static void clickPreference(PreferenceFragmentCompat screen, String title) {

        // Searches only the rows currently laid out, so a preference scrolled out of view is not
        // found and the method throws.
        RecyclerView rows = screen.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (TestSupport.texts(rows.getChildAt(i)).contains(title)) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private static AlertDialog preferenceDialog(SearchPreferencesActivity filters) {

        // Preference dialogs are shown by a DialogFragment under the tag androidx.preference uses
        // for them.
        return (AlertDialog) ((DialogFragment) filters.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).requireDialog();
    }

    /** Turns the picker to this value as a user would (the listener hears of it). */
    private static void pick(NumberPicker picker, int value) {

        // NumberPicker.setValue does not notify its listener, so the shadow's listener is called
        // by hand with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        ((ShadowNumberPicker) Shadow.extract(picker)).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void filtersChangedOnTheFilterScreenReloadTheSearch() {

        // Waits for the first load to end, so the queries checked later come from the filter
        // change.
        RecyclerView list = openSearch();
        SwipeRefreshLayout swipe = search().requireView().findViewById(R.id.swipeContainer);
        idleUntil(() -> !swipe.isRefreshing());

        // The menu item starts SearchPreferencesActivity for a result; the same Intent is used to
        // build that screen twice and to deliver the result.
        shadowOf(activity).clickMenuItem(R.id.action_search_filters);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SearchPreferencesActivity filters = Robolectric.buildActivity(SearchPreferencesActivity.class, intent).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) filters.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);

        clickPreference(screen, "Age");
        AlertDialog dialog = preferenceDialog(filters);
        // Max is set to 60 before min is set to 20, and the summary then reads From 20 to 60.
        pick(dialog.findViewById(R.id.maxAge), 60);
        pick(dialog.findViewById(R.id.minAge), 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("From 20 to 60 years old", screen.findPreference("age").getSummary().toString());

        clickPreference(screen, "Location");
        dialog = preferenceDialog(filters);
        // The Places stand-in's search: a text field over the list of matching cities.
        ViewGroup places = dialog.findViewById(R.id.autocomplete_fragment);
        ((EditText) places.getChildAt(0)).setText("Versa");
        ((ListView) places.getChildAt(1)).performItemClick(null, 0, 0);
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(10);
        // A progress of 10 is shown as 10 km.
        assertEquals("Distance: 10 km", ((TextView) dialog.findViewById(R.id.seekbar_title)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Typing "Versa" and picking the first match stores Versailles, which the query below
        // sends as city=city-versailles.
        assertEquals("Within 10 km of Versailles", screen.findPreference("location").getSummary().toString());

        // Reopened to switch on another filter, the screen keeps the chosen age range.
        filters.finish();
        // Rebuilt from the same Intent, the screen reads its stored values back, so the summary
        // still shows 20 to 60.
        filters = Robolectric.buildActivity(SearchPreferencesActivity.class, intent).setup().get();
        screen = (PreferenceFragmentCompat) filters.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("From 20 to 60 years old", screen.findPreference("age").getSummary().toString());
        // Each tap turns a switch on; they are sent as photo=true and description=true.
        clickPreference(screen, "Only profiles with a photo");
        clickPreference(screen, "Only profiles with a description");
        filters.finish();
        // A cancelled result with no data still makes the tab reload, so the new filters come from
        // storage rather than from a result.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

        // In Versailles, chloe has no description: only sarah is left.
        idleUntil(() -> names(list).equals(Arrays.asList("sarah")));
        // The filter screen's ages and city replace the 25 to 40 and Paris saved by openSearch;
        // the query order is page, ages, distance, city, switches, then last_connexion=0.
        assertTrue(searchQueries().contains("page=1&min_age=20&max_age=60&distance=10&city=city-versailles"
                + "&photo=true&description=true&last_connexion=0"));
    }

    /** Search filters saved before the screen opens: everyone near this place, whatever their age. */
    private static void saveFilters(String location) {

        // Written to the default preferences that the filter screen reads, in the forms min|max
        // for age and city id|name|km for location.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("age", "18|100").putString("location", location).commit();
    }

    private long queriesFor(int page) {

        // The trailing & keeps page=1 from also matching page=10.
        return searchQueries().stream().filter(q -> q.startsWith("page=" + page + "&")).count();
    }

    /**
     * The 320 by 480 dp screen lays out only four cards at first, so page 2 is not asked for until
     * the list scrolls.
     */
    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void nextPageLoadsOnScrollAndReloadStartsOver() {

        // 12 members within 50 km of Paris, 10 a page; two rows of cards fit on the screen.
        saveFilters("city-paris|Paris|50");
        RecyclerView list = openSearch();
        idleUntil(() -> names(list).size() == 4);
        assertEquals(Arrays.asList("emma", "lea", "ines", "zoe"), names(list));
        // Waits 300 ms to show that no page-2 request follows without a scroll.
        TestSupport.idleFor(300);
        assertEquals(0, queriesFor(2));

        // Scrolling past page 1's ten cards requests page 2, and its two members make 12 items in
        // all.
        list.scrollBy(0, 3000);
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        // sarah comes with page 2; scrolling to position 11, the last, lays her card out.
        list.scrollToPosition(11);
        idleUntil(() -> names(list).contains("sarah"));
        assertTrue(searchQueries().contains("page=2&min_age=18&max_age=100&distance=50&city=city-paris&last_connexion=0"));
        // Page 3 is empty: the paging ends there.
        idleUntil(() -> queriesFor(3) == 1);
        // After the empty page 3, small scrolls back and forth must not request page 4.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);
        TestSupport.idleFor(300);
        assertEquals(0, queriesFor(4));

        // A reload (as after the filter screen) starts again from page 1, and page 2 follows on scroll.
        search().reloadProfiles();
        // queriesFor(1) reaches 2 from the first load plus the reload, and the list refills to at
        // least 10 items.
        idleUntil(() -> queriesFor(1) == 2 && list.getAdapter().getItemCount() >= 10);
        list.scrollBy(0, 3000);
        idleUntil(() -> list.getAdapter().getItemCount() == 12 && queriesFor(2) == 2);
    }

    @Test
    public void theLocationDialogStaysOpenThroughARotation() {

        saveFilters("city-paris|Paris|50");
        // Built without an Intent; saveFilters gives the Location dialog a stored value to show.
        ActivityController<SearchPreferencesActivity> filters = Robolectric.buildActivity(SearchPreferencesActivity.class).setup();
        clickPreference((PreferenceFragmentCompat) filters.get().getSupportFragmentManager().findFragmentById(android.R.id.content), "Location");
        // recreate() destroys and rebuilds the activity as a configuration change would, and the
        // dialog fragment is restored into the new instance.
        filters.recreate();
        idle();
        assertTrue(preferenceDialog(filters.get()).isShowing());
    }

    @Test
    public void noMatchShowsTheEmptyState() {

        // No member lies within 10 km of Rennes on the server, so the first page comes back empty.
        saveFilters("city-rennes|Rennes|10");
        openSearch();
        TextView empty = search().requireView().findViewById(R.id.noContentTextView);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No profile matches your search.", empty.getText().toString());
    }

    @Test
    public void onlineBadgesFollowUserJoinedAndLeft() throws Exception {

        saveFilters("city-paris|Paris|50");
        RecyclerView list = openSearch();
        // Waits until the user's socket is connected on the server and the first card is shown, so
        // the events below have a listener and a badge to change.
        idleUntil(() -> standIn.server().isOnline("marc") && !names(list).isEmpty());
        assertEquals("emma", names(list).get(0));
        assertEquals(View.VISIBLE, badge(list));

        // Sends the socket events to this user's connection; the badge on emma's card at position
        // 0 follows left and then joined.
        standIn.server().emitTo("marc", "user left", new JSONObject().put("username", "emma"));
        idleUntil(() -> badge(list) == View.INVISIBLE);
        standIn.server().emitTo("marc", "user joined", new JSONObject().put("username", "emma"));
        idleUntil(() -> badge(list) == View.VISIBLE);
    }

    private static int badge(RecyclerView list) {

        // findViewByPosition returns null when position 0 is not laid out; -1 then matches no
        // visibility value, so the waits keep going.
        View card = list.getLayoutManager().findViewByPosition(0);
        return card == null ? -1 : card.findViewById(R.id.online_badge).getVisibility();
    }
}
