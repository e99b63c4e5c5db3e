/*
 * Drives HomeFragment inside AccountActivity, and the ProfilesGridActivity screens its buttons
 * open, against the rule's seeded server. start() saves a session plus the accountStatus and
 * newUser preferences; account() then builds an AccountActivity and keeps its controller, so that
 * closeScreensAndSocket() can close every screen before the application's socket. Cards are read
 * through names(), which sees only laid-out rows, and dialogs are found either by fragment tag
 * under the home fragment or among all shown dialogs. Grid screens are built in-process from the
 * intents that taps start.
 */
package com.pelbevo.weldeto;

import static com.pelbevo.weldeto.host.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.fragment.EmailSettingsFragment;
import com.pelbevo.weldeto.host.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRule;

/**
 * Home tab of AccountActivity (HomeFragment): the three carousels, the grids behind their
 * buttons (ProfilesGridActivity), a card tap, the location prompt and the activation dialog.
 * Wide screen, so every card of a carousel is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1400dp-h1000dp")
public class HomeFragmentTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The same preferences file the app reads; the tests write accountStatus, newUser and
     * accountType here before the screens are built.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);

    private final List<ActivityController<AccountActivity>> screens = new ArrayList<>();

    /** The screens go, so their socket listeners go with them, and the shared socket drops. */
    @After
    public void closeScreensAndSocket() {

        // close() runs the remaining lifecycle of each screen, removing its socket listeners
        // before the socket itself is closed.
        screens.forEach(ActivityController::close);
        ((SocketApplication) RuntimeEnvironment.getApplication()).getSocket().close();
    }

    private AccountActivity account() {

        screens.add(Robolectric.buildActivity(AccountActivity.class).setup());
        // The last element is the controller just built.
        return screens.get(screens.size() - 1).get();
    }

    /** AccountActivity for a signed-in member, with what an earlier auth and login saved. */
    private AccountActivity start(String username, String accountStatus, boolean newUser) {

        TestSupport.saveSession(standIn.server(), username);
        // commit() writes synchronously, so the values are in place when the activity reads them
        // during setup.
        prefs.edit().putString("accountStatus", accountStatus).putBoolean("newUser", newUser).commit();
        return account();
    }

    private static Fragment home(AccountActivity activity) {

        // Tab fragments are tagged "tab" followed by the tab's menu id, so the home fragment is
        // found by building that tag.
        return activity.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tab_home);
    }

    private static DialogFragment activationDialog(AccountActivity activity) {

        // The activation dialog is added to the home fragment's child manager some time after
        // start, so it is waited for by tag.
        idleUntil(() -> home(activity).getChildFragmentManager().findFragmentByTag("activeAccountDialog") != null);
        return (DialogFragment) home(activity).getChildFragmentManager().findFragmentByTag("activeAccountDialog");
    }

    /** Whether a showing dialog has all these texts (the latest one may be another screen's). */
    private static boolean dialogShows(String... texts) {

        // Only dialogs still showing are checked, and all the texts must be found in one dialog,
        // not spread across several.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .anyMatch(d -> TestSupport.texts(d.getWindow().getDecorView()).containsAll(Arrays.asList(texts)));
    }

    /** Usernames on the laid-out cards, in order. */
    static List<String> names(RecyclerView list) {

        // Order follows the child order, which is the card order; cards that are not laid out are
        // missing, so size counts laid-out cards only.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    @Test
    public void carouselsFillFromTheirEndpoints() {

        AccountActivity activity = start("marc", "active", false);
        View home = home(activity).requireView();
        RecyclerView online = home.findViewById(R.id.recycler_view);
        RecyclerView newest = home.findViewById(R.id.last_recycler);
        RecyclerView favourites = home.findViewById(R.id.fav_recycler);
        // The three carousels are separate requests, so the test waits for all of them. The newest
        // list may hold more than six cards, hence the ">=".
        idleUntil(() -> names(online).size() == 4 && names(favourites).size() == 3 && names(newest).size() >= 6);

        assertEquals(Arrays.asList("emma", "lea", "ines", "zoe"), names(online));
        assertEquals(Arrays.asList("zoe", "alice", "lucie", "laura", "julie", "sarah"), names(newest).subList(0, 6));
        assertEquals(Arrays.asList("sophie", "claire", "emma"), names(favourites));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fav_layout).getVisibility());
        // A favourite card's subtitle ends with the age in years followed by the city.
        assertTrue(TestSupport.texts(favourites).stream().anyMatch(t -> t.endsWith(" years, Marseille")));
        // A member who isn't new and is active is neither asked for the location nor to activate.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(home(activity).getChildFragmentManager().findFragmentByTag("activeAccountDialog"));
    }

    @Test
    public void favouritesHiddenWithoutFavourites() {

        // claire has no favourites, but members in her newest list; the section stays hidden.
        AccountActivity activity = start("claire", "active", false);
        View home = home(activity).requireView();
        idleUntil(() -> names(home.findViewById(R.id.last_recycler)).contains("marc"));
        assertEquals(View.GONE, home.findViewById(R.id.fav_layout).getVisibility());

        // Its grid shows the empty state.
        home.findViewById(R.id.button_fav_profiles).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), intent.getComponent().getClassName());
        FavoriteActivity grid = Robolectric.buildActivity(FavoriteActivity.class, intent).setup().get();
        TextView empty = grid.findViewById(R.id.noContentTextView);
        // The empty-state view becomes visible only after the empty response has arrived.
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No profile to show yet", empty.getText().toString());
    }

    @Test
    public void buttonsOpenTheGrids() {

        AccountActivity activity = start("marc", "active", false);
        View home = home(activity).requireView();
        int[] buttons = {R.id.button_online_profiles, R.id.button_new_profiles, R.id.button_fav_profiles};
        List<Class<? extends ProfilesGridActivity>> grids = Arrays.asList(OnlineProfilesActivity.class,
                NewProfilesActivity.class, FavoriteActivity.class);
        String[] titles = {"Online now", "New profiles", "Favourites"};
        List<List<String>> expected = Arrays.asList(Arrays.asList("emma", "lea", "ines", "zoe"),
                Arrays.asList("zoe", "alice", "lucie", "laura"), Arrays.asList("sophie", "claire", "emma"));
        // Each iteration takes the intent off the queue and builds that grid. Only the first
        // entries are compared, because a grid may hold more than the carousel showed.
        for (int i = 0; i < 3; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(grids.get(i).getName(), intent.getComponent().getClassName());
            ProfilesGridActivity grid = Robolectric.buildActivity(grids.get(i), intent).setup().get();
            RecyclerView list = grid.findViewById(R.id.recycler_view);
            int size = expected.get(i).size();
            idleUntil(() -> names(list).size() >= size);
            // Each grid has its own action bar title, which shows the three screens are distinct
            // subclasses.
            assertEquals(titles[i], grid.getSupportActionBar().getTitle().toString());
            assertEquals(expected.get(i), names(list).subList(0, size));
        }
    }

    @Test
    public void newGridLoadsItsNextPageOnScroll() {

        // marc has 14 new members, 10 a page; lea is the 11th.
        TestSupport.saveSession(standIn.server(), "marc");
        // Built directly without AccountActivity; the saved session is enough for the grid to
        // load.
        NewProfilesActivity grid = Robolectric.buildActivity(NewProfilesActivity.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.recycler_view);
        idleUntil(() -> list.getAdapter().getItemCount() >= 10);
        // Scrolling to row 9, the last of the first page of 10, is what makes the grid ask for
        // page 2.
        list.scrollToPosition(9);
        idleUntil(() -> list.getAdapter().getItemCount() == 14);
        // The second page is a request to /search/newest/true with the query page=2.
        assertTrue(standIn.server().requests().stream()
                .anyMatch(r -> r.path.equals("/search/newest/true") && "page=2".equals(r.query)));
        // lea is the 11th member, at index 10, the first row of page 2; scrolling there lays it
        // out.
        list.scrollToPosition(10);
        idleUntil(() -> names(list).contains("lea"));
    }

    @Test
    public void cardTapOpensProfileAfterInterstitialForFreeAccount() {

        TestSupport.saveSession(standIn.server(), "marc");
        FavoriteActivity grid = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = grid.findViewById(R.id.recycler_view);
        idleUntil(() -> names(list).size() == 3);

        // A free account: the first tap waits for an interstitial before the profile opens.
        list.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        // A second card tapped before the first one's ad is done opens its own profile.
        list.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        // The profile opens only once the (stand-in) interstitial was shown and dismissed.
        assertNull(shadowOf(grid).getNextStartedActivity());
        // peek leaves the intent queued, so both of the started intents can be read afterwards.
        idleUntil(() -> shadowOf(grid).peekNextStartedActivity() != null);
        // The latest started comes first.
        assertEquals("claire", shadowOf(grid).getNextStartedActivity().getStringExtra("username"));
        // The first tap's intent, queued behind the second tap's.
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The card's member id is passed as a string extra next to the username.
        assertEquals("2", intent.getStringExtra("id"));
        assertEquals("sophie", intent.getStringExtra("username"));

        // A premium account opens it at once.
        prefs.edit().putString("accountType", "premium").commit();
        FavoriteActivity premium = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView premiumList = premium.findViewById(R.id.recycler_view);
        idleUntil(() -> names(premiumList).size() == 3);
        premiumList.getChildAt(1).findViewById(R.id.thumbnail).performClick();
        // Read straight after the tap with no wait: a premium tap starts the profile at once.
        assertEquals("claire", shadowOf(premium).getNextStartedActivity().getStringExtra("username"));
    }

    @Test
    public void newUserIsAskedForTheLocationOnce() {

        // thomas is pending too: the location prompt comes first.
        AccountActivity first = start("thomas", "pending", true);
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        // 3345 is the request code this screen uses for the location permission request.
        assertEquals(3345, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(home(first).getChildFragmentManager().findFragmentByTag("activeAccountDialog"));
        // The flag is cleared once the member has been asked, which is why the second screen does
        // not ask again.
        assertFalse(prefs.getBoolean("newUser", true));

        // A second AccountActivity in the same test reads the newUser value the first one cleared.
        AccountActivity second = account();
        assertNull(shadowOf(second).getLastRequestedPermission());
        // With the location prompt no longer due, the pending status brings up the activation
        // dialog.
        activationDialog(second);
    }

    @Test
    public void activationDialogSendsANewLinkAndOpensEmailSettings() {

        DialogFragment dialog = activationDialog(start("thomas", "pending", false));
        View dialogView = dialog.requireDialog().getWindow().getDecorView();
        assertTrue(TestSupport.texts(dialogView).contains("Activate your account"));

        // clickText taps the view showing that text inside the dialog.
        TestSupport.clickText(dialogView, "Send the email again");
        idleUntil(() -> dialogShows("Link sent", "A new activation link has been sent to thomas@example.com."));
        // The server counted exactly one activation link sent.
        assertEquals(1, standIn.server().user("thomas").activationLinksSent);

        TestSupport.clickText(dialogView, "Change my email address");
        // The email settings fragment is added as a child of the activation dialog, under the tag
        // editEmailSettings.
        idleUntil(() -> dialog.getChildFragmentManager().findFragmentByTag("editEmailSettings") != null);
        assertTrue(dialog.getChildFragmentManager().findFragmentByTag("editEmailSettings") instanceof EmailSettingsFragment);
    }

    @Test
    public void activationLinkRefusedShowsTheServerMessage() {

        // A status saved while pending, but the server knows marc as active.
        DialogFragment dialog = activationDialog(start("marc", "pending", false));
        TestSupport.clickText(dialog.requireDialog().getWindow().getDecorView(), "Send the email again");
        // The server's refusal text is shown in an "Error" dialog.
        idleUntil(() -> dialogShows("Error", "Your account is already active"));
    }

    @Test
    public void activationLinkUnreachableShowsTheError() throws Exception {

        DialogFragment dialog = activationDialog(start("thomas", "pending", false));
        // A failed GET reaches the screen's error handler instead of leaving the progress alert.
        standIn.server().close();
        // The resend request now fails to connect, so the screen's error handler shows the dialog.
        TestSupport.clickText(dialog.requireDialog().getWindow().getDecorView(), "Send the email again");
        idleUntil(() -> dialogShows("Error"));
    }
}
