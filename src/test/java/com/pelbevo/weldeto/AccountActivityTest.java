/*
 * Drives AccountActivity in Robolectric against the server that StandInRule provides, seeded with
 * members whose counts and ids the assertions rely on. A test either logs in through LoginActivity
 * or saves a session with TestSupport.saveSession, and then open() builds the activity and polls
 * until the socket auth has filled in the drawer header. Assertions read tab badges from the
 * BottomNavigationView, posted notifications from ShadowNotificationManager under id 1, and
 * started screens from the shadow activity's queue. The socket belongs to SocketApplication rather
 * than to the activity, so closeSocket() destroys the screen first, then disconnects the socket
 * and clears the cookie handler.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.pelbevo.weldeto.fragment.ContactsFragment;
import com.pelbevo.weldeto.fragment.ConversationsFragment;
import com.pelbevo.weldeto.fragment.HomeFragment;
import com.pelbevo.weldeto.fragment.NotificationsFragment;
import com.pelbevo.weldeto.fragment.SearchFragment;
import com.pelbevo.weldeto.host.TestSupport;

import io.socket.client.Socket;

import java.net.CookieHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInRule;

/**
 * AccountActivity with its SocketFragment against the backend stand-in: the auth data, the tabs, the
 * drawer, the events the stand-in pushes (notifications through NotificationReceiver, badges) and a
 * lost connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * The rule's server holds the seeded members and records requests; the tests drive events
     * through it and read back what it stored.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Set by open(). closeSocket() checks for null so that a test failing before open() still
     * reaches the disconnect.
     */
    private ActivityController<AccountActivity> controller;
    private AccountActivity activity;

    @After
    public void closeSocket() {

        // Destroyed first, so the fragment's listeners are gone before the shared socket drops.
        if (controller != null) {
            // Runs pause, stop and destroy in that order, as a device would, so each lifecycle
            // callback of the activity and its fragments runs.
            controller.pause().stop().destroy();
        }
        // The socket is held by the application object, so destroying the screen does not close
        // it. This call does.
        socket().disconnect();
        // LoginActivity installs a process-wide cookie handler.
        CookieHandler.setDefault(null);
    }

    /**
     * The full login path: credentials typed into LoginActivity, the intent it starts reused to
     * open AccountActivity, then the badges, the subscribe entry and every tab.
     */
    @Test
    public void openedAfterLoginShowsTheAccountAndSwitchesTabs() {

        // On a device FirebaseInitProvider does this at start; LoginActivity asks for a push token.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // setup() runs create through resume, so the form's views exist before they are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("marc@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("marcpass1");
        // Sign-in goes over the network off the main thread, so the started activity has to be
        // polled for rather than read at once.
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A one-element array lets the lambda store the intent it found, because a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is captured in the same
        // call that checks it for null.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(AccountActivity.class.getName(), next[0].getComponent().getClassName());

        // Opening with LoginActivity's own intent keeps any extras that login attached.
        open(next[0]);
        // Waits until the server counts this user's socket as online. The badge assertions that
        // follow read their values without polling.
        TestSupport.idleUntil(() -> standIn.server().isOnline("marc"));
        // marc's seed: 3 pending requests, 4 unread messages, 3 unseen notifications.
        assertEquals(3, badge(R.id.tab_requests));
        assertEquals(4, badge(R.id.tab_messages));
        assertEquals(3, badge(R.id.tab_notifications));
        // A free account may subscribe.
        assertTrue(drawer().getMenu().findItem(R.id.nav_subscribe).isVisible());
        // performIdentifierAction runs the drawer menu's item handling without the drawer having
        // to be opened.
        drawer().getMenu().performIdentifierAction(R.id.nav_subscribe, 0);
        assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Home is the tab selected when the activity starts.
        assertEquals(HomeFragment.class, shownTab());
        // Home comes last, so the loop visits every other tab and ends by switching from
        // notifications back to home. The two arrays are index-aligned.
        int[] tabs = {R.id.tab_search, R.id.tab_requests, R.id.tab_messages, R.id.tab_notifications, R.id.tab_home};
        Class<?>[] screens = {SearchFragment.class, ContactsFragment.class, ConversationsFragment.class,
                NotificationsFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // Fragment transactions are posted to the main looper, so it is idled before asking
            // which fragment is visible.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shownTab());
        }
    }

    /**
     * Grants the notification permission before the screen opens, then has the server cause each
     * kind of event for the signed-in member and reads what NotificationReceiver posted.
     */
    @Test
    public void pushedEventsPostTheReceiversNotifications() {

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openAs("marc");

        // A profile view by another member; the notification names the viewer and opens that
        // viewer's profile.
        standIn.server().viewProfile("sophie", "marc");
        // Every kind of notification reuses id 1, so each wait is for the title at that id to
        // change, not for a new entry.
        Notification visit = awaitNotification("New visit");
        assertEquals("sophie viewed your profile", visit.extras.getString(Notification.EXTRA_TEXT));
        assertTarget(visit, ViewProfileActivity.class, "2", "sophie");

        // A flash has its own title; any other type is shown as a visit.
        standIn.server().sendFlash("emma", "marc");
        assertEquals("emma sent you a flash", awaitNotification("New flash").extras.getString(Notification.EXTRA_TEXT));

        standIn.server().sendContactRequest("thomas", "marc", "Hello Marc");
        Notification request = awaitNotification("New contact request");
        assertEquals("thomas wants to add you as a contact", request.extras.getString(Notification.EXTRA_TEXT));
        // The id extra for the request is "4", as seeded on the server, alongside the sender's
        // username.
        assertTarget(request, ViewContactRequestActivity.class, "4", "thomas");

        // marc's own message comes back to him too (first, same socket) and is not notified.
        standIn.server().sendMessage("marc", "sophie", "When?");
        standIn.server().sendMessage("sophie", "marc", "See you in Lyon");
        Notification message = awaitNotification("New message");
        assertEquals("sophie : See you in Lyon", message.extras.getString(Notification.EXTRA_TEXT));
        assertTarget(message, ViewConversationActivity.class, "1", "sophie");
        // Exactly one NOTIFY_MESSAGE broadcast: the member's own earlier message produced none,
        // otherwise the count would be 2.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.pelbevo.weldeto.NOTIFY_MESSAGE".equals(i.getAction())).count());
        // The same push also raised the unread count from 4 to 5.
        TestSupport.idleUntil(() -> badge(R.id.tab_messages) == 5);
    }

    @Test
    public void unreadMessageUpdatesSetAndClearTheBadge() throws Exception {

        openAs("marc");

        // Emits the event straight to the member's socket with no message behind it, carrying the
        // new count in "value".
        standIn.server().emitTo("marc", "update unread message", new JSONObject().put("value", 7).put("id", 1));
        TestSupport.idleUntil(() -> badge(R.id.tab_messages) == 7);
        // A count of 0 removes the badge.
        standIn.server().emitTo("marc", "update unread message", new JSONObject().put("value", 0).put("id", 1));
        // badge() returns -1 when no badge exists, so this waits for the badge to be removed
        // rather than set to zero.
        TestSupport.idleUntil(() -> badge(R.id.tab_messages) == -1);
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndPremiumHidesSubscribe() {

        // Made premium on the server before the screen opens, so the session it loads already has
        // that account type.
        standIn.server().makePremium("marc");
        openAs("marc");

        assertFalse(drawer().getMenu().findItem(R.id.nav_subscribe).isVisible());
        int[] entries = {R.id.nav_edit_profile, R.id.nav_manage_photos, R.id.nav_settings};
        Class<?>[] screens = {EditProfileActivity.class, ManagePhotosActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            drawer().getMenu().performIdentifierAction(entries[i], 0);
            // getNextStartedActivity removes one intent per entry, so each assertion sees only the
            // screen that entry just started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aDisconnectLastingFiveSecondsShowsTheLostConnectionDialog() {

        openAs("marc");
        // Set by a listener registered after the fragment's, so when it flips, the fragment has
        // already handled the drop.
        AtomicBoolean dropped = new AtomicBoolean();
        // Called after the fragment's own listener, which has then posted its check to the main looper.
        socket().on(Socket.EVENT_DISCONNECT, args -> dropped.set(true));

        // Back within five seconds: no dialog.
        disconnect(dropped);
        // Reconnects at once, well inside five seconds. The five seconds of looper time that
        // follow then run the posted check while the socket is connected again.
        socket().connect();
        TestSupport.idleUntil(() -> socket().connected());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(TestSupport.dialogShows("Connecting"));

        disconnect(dropped);
        // Four seconds after the drop the delayed check has not yet run; one more second reaches
        // the five-second mark and shows the dialog.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(TestSupport.dialogShows("Connecting"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(TestSupport.dialogShows("Connecting to the server, please wait."));

        // The next successful auth takes the dialog away.
        socket().connect();
        // The latest dialog is the "Connecting" one just shown; the test waits for it to be
        // hidden.
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Saves a session for the user through TestSupport, as an earlier login would, and then opens
     * AccountActivity with a plain intent.
     */
    private void openAs(String username) {

        TestSupport.saveSession(standIn.server(), username);
        open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class));
    }

    /** Opens the screen and waits until the auth reply filled in the drawer header. */
    private void open(Intent intent) {

        controller = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        activity = controller.get();
        TextView username = drawer().getHeaderView(0).findViewById(R.id.nav_header_username);
        // Waits for the literal username "marc", so open() suits only sessions for that member,
        // which is who every caller here opens as.
        TestSupport.idleUntil(() -> "marc".contentEquals(username.getText()));
    }

    private void disconnect(AtomicBoolean dropped) {

        // Resetting the flag first keeps a drop from an earlier call from satisfying this wait.
        dropped.set(false);
        socket().disconnect();
        TestSupport.idleUntil(dropped::get);
    }

    private Socket socket() {

        return ((SocketApplication) RuntimeEnvironment.getApplication()).getSocket();
    }

    private NavigationView drawer() {

        return activity.findViewById(R.id.nav_view);
    }

    /** The number on the tab's badge, -1 without a badge. */
    private int badge(int tabId) {

        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        // getBadge returns null for a tab on which no badge was created; that maps to -1.
        return tabs.getBadge(tabId) == null ? -1 : tabs.getBadge(tabId).getNumber();
    }

    /** The class of the one tab fragment that is visible. */
    private Class<?> shownTab() {

        Class<?> shown = null;
        // Looks at every fragment in the activity's manager, not just the tabs, and keeps the
        // class of the visible one.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                // Fails as soon as a second visible fragment turns up, so a switch that left the
                // old tab showing is caught. Returns null when none is visible.
                assertNull("two tabs shown", shown);
                shown = fragment.getClass();
            }
        }
        return shown;
    }

    /** Waits until the receiver posted a notification with this title (all kinds share one id). */
    private Notification awaitNotification(String title) {

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Checks both the id and the title, because an earlier notification with another title may
        // still be sitting at id 1.
        TestSupport.idleUntil(() -> notifications.getNotification(1) != null
                && title.equals(notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        return notifications.getNotification(1);
    }

    private void assertTarget(Notification notification, Class<?> screen, String id, String username) {

        // Android 12+ refuses a PendingIntent that says neither mutable nor immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // The saved intent is what the PendingIntent wraps; its component and extras say which
        // screen a tap opens and for whom.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), target.getComponent().getClassName());
        assertEquals(id, target.getStringExtra("id"));
        assertEquals(username, target.getStringExtra("username"));
    }
}
