/*
 * Launches MainActivity under Robolectric with remote config, session, connectivity and
 * Play-services state arranged beforehand, then idles the main looper until the launch settles
 * into a started activity, visible buttons or a dialog. The server from StandInRule answers the
 * remote-config and session requests and records them, so each test can prove whether a check was
 * reached. TestSupport.saveSession prepares a logged-in account and ShadowGoogleApiAvailability
 * switches Play services off. The last test checks that another screen's GET turns a refused
 * session into the login prompt.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.pelbevo.weldeto.host.ShadowGoogleApiAvailability;
import com.pelbevo.weldeto.host.TestSupport;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;

import standin.StandInRule;

/** Launch gate and the session-expired dialog of any GET. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Its server answers the remote-config and session requests; tests read what it recorded,
     * configure it, or close it.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * setup() drives create, start, resume and visible; any background result still needs the
     * looper idled.
     */
    private MainActivity launch() {

        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void validSessionOpensAccountWithRemoteMapsKey() {

        // Set before the launch so the remote config it loads carries the key asserted below.
        standIn.server().setRemoteConfig("MAPS_API_KEY", "key-from-remote-config");
        // A saved session for the account lets the GET / session check pass.
        TestSupport.saveSession(standIn.server(), "marc");

        MainActivity activity = launch();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("marc", standIn.server().lastRequest("GET", "/").user);
        assertEquals("key-from-remote-config", ((SocketApplication) activity.getApplication()).getMapsApiKey());
        // getLatestDialog is not null here, so a dialog was shown during the launch; it must be
        // closed by the time the next screen starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutSessionTheLoginAndRegisterButtonsShow() {

        // A session cookie left in the store is dropped once the server refuses the session.
        new SiCookieStore2(RuntimeEnvironment.getApplication()).add(URI.create("https://www.appserver.example/"),
                new HttpCookie("PHPSESSID", "stale"));
        MainActivity activity = launch();
        View login = activity.findViewById(R.id.login);
        // The buttons turn visible only after the refused session check returns, hence the wait.
        TestSupport.idleUntil(() -> login.getVisibility() == View.VISIBLE);
        // Reading through a new SiCookieStore2 shows the removal reached what the store keeps
        // between instances.
        assertTrue(new SiCookieStore2(activity).getCookies().isEmpty());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.register).getVisibility());
        // A refused session shows no dialog and starts no activity until login is tapped.
        assertTrue(TestSupport.dialogTexts().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        login.performClick();
        // The click starts LoginActivity directly, with no looper idling needed.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesOnlyTheResolutionDialogShows() {

        // Set before the launch so the availability check fails from the start.
        ShadowGoogleApiAvailability.setAvailable(false);

        MainActivity activity = launch();
        // There is no state change to wait for, so the looper simply runs for 500 ms.
        TestSupport.idleFor(500);

        assertTrue(TestSupport.dialogShows("Google Play services"));
        // No request at all: the Play-services check stops the launch before the remote config is
        // fetched.
        assertTrue(standIn.server().requests().isEmpty());
        activity.findViewById(R.id.login).performClick();
        // The login button starts nothing while Play services are missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBuildBelowTheRemoteMinimumOrAnUnreadableMinimumAsksForTheUpdate() {

        // Runs twice: a numeric minimum and an unparseable one must both lead to the update
        // dialog.
        for (String minimum : new String[] {"41", "forty"}) {

            // Each pass reconfigures the server and then launches a fresh activity.
            standIn.server().setRemoteConfig("MIN_ANDROID_VERSION", minimum);
            MainActivity activity = launch();
            TestSupport.idleUntil(() -> TestSupport.dialogShows("Update available"));

            TestSupport.clickDialogButton("Update");
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store Intent targets this app's own package.
            assertEquals("market://details?id=com.pelbevo.weldeto", store.getDataString());
            // No session GET is made while the update is demanded.
            assertNull(standIn.server().lastRequest("GET", "/"));
        }
    }

    @Test
    public void withoutNetworkTheErrorOffersARetry() {

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept to be restored before the retry; a disconnected Wi-Fi
        // network replaces it.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        MainActivity activity = launch();
        // 300 ms lets the connectivity check run; the dialog must appear with no request made.
        TestSupport.idleFor(300);
        assertTrue(TestSupport.dialogShows("No internet connection"));
        assertTrue(standIn.server().requests().isEmpty());

        // Restoring the network before Retry lets the second attempt get through to the session
        // check and show the buttons.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        TestSupport.clickDialogButton("Retry");
        View login = activity.findViewById(R.id.login);
        TestSupport.idleUntil(() -> login.getVisibility() == View.VISIBLE);
        assertFalse(TestSupport.dialogShows("No internet connection"));
    }

    @Test
    public void aSessionCheckThatFailsOffersARetry() throws Exception {

        // The remote config is held back until the screen has started, then answered; the backend
        // goes before the session check that its arrival starts.
        synchronized (standIn.server().lock()) {
            launch();
            // The wait is bounded at 10000 ms; leaving the block releases the lock, after which
            // the answer goes out.
            standIn.server().awaitRequest("GET", "/remote-config", 10000);
        }
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Polls every 10 ms, for about 10 s at most, until the main looper has work queued,
        // meaning the answer has been posted; only then is the server closed, so the session check
        // that follows fails.
        for (int i = 0; i < 1000 && main.isIdle(); i++) {
            Thread.sleep(10);
        }
        standIn.server().close();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Could not connect to the server"));
        // With the server still closed the retried launch fails too, this time with the settings
        // error.
        TestSupport.clickDialogButton("Retry");
        TestSupport.idleUntil(() -> TestSupport.dialogShows("The app settings could not be loaded"));
    }

    @Test
    public void anExpiredSessionOnAGetAsksToLoginAgain() {

        // An unknown session id is stored so that the screen's first GET is refused by the server.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE)
                .edit().putString("PHPSESSID", "PHPSESSID=unknown").commit();

        // EditProfileActivity is used because the prompt comes from GET handling, not from
        // MainActivity.
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        TestSupport.idleUntil(() -> TestSupport.dialogShows("Your session has expired"));

        TestSupport.clickDialogButton("Login");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP makes the start return to an existing MainActivity and close the screens above
        // it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
