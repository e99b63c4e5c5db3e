/*
 * Drives MyFirebaseMessagingService through handleIntent with intents shaped as FCM delivers them:
 * a NEW_TOKEN intent for a token refresh and a c2dm RECEIVE intent for a data push. Each test then
 * checks either the requests recorded by the server from StandInRule or what the shadowed
 * NotificationManager holds. startService initializes FirebaseApp and then builds the service
 * before every test. The deliver helper reads a notification back by the numeric push id, and
 * opens reads the tap's target from the saved intents of the notification's content PendingIntent.
 */
package com.pelbevo.weldeto.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewContactRequestActivity;
import com.pelbevo.weldeto.ViewConversationActivity;
import com.pelbevo.weldeto.ViewProfileActivity;
import com.pelbevo.weldeto.host.TestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;
import standin.StandInServer;

/** Push messages and token refresh, handed to the real service as FCM hands them. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The token test reads posted requests and saved tokens back from this rule's server through
     * standIn.server().
     */
    @Rule
    public final StandInRule standIn = new StandInRule();

    private MyFirebaseMessagingService service;

    @Before
    public void startService() {

        // On a device FirebaseInitProvider does this at start, from the values in resources.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        // create() runs onCreate before any intent is handed over, as the system does; get()
        // returns that instance, which every helper below drives.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private void newToken(String token) {

        // The token travels as the "token" extra of an intent with this action.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /**
     * Only title is skipped when null; message is added even when null. The id must parse as an
     * int, because the notification is fetched under that number: id "3" looks up notification 3.
     */
    private Notification deliver(String type, String id, String username, String title, String message) {

        RemoteMessage.Builder builder = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("type", type).addData("id", id).addData("username", username).addData("message", message)
                .addData("largeIcon", "https://www.appserver.example/media/nophoto.png");
        if (title != null) builder.addData("title", title);
        service.handleIntent(builder.build().toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification answers null when nothing was posted under that id.
        return shadowOf(manager).getNotification(Integer.parseInt(id));
    }

    /** The intent the notification's tap opens (the last of its task stack). */
    private static Intent opens(Notification notification) {

        // With a single intent the array has length one, so the last entry is that intent.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    /**
     * Title and text are read from the notification extras, and the group is the key that bundles
     * notifications together.
     */
    private static void assertShows(Notification notification, String title, String text, String group) {

        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(group, notification.getGroup());
    }

    @Test
    public void aNewTokenReachesTheServerOnlyWithASavedSession() {

        StandInServer server = standIn.server();
        newToken("token-without-session");
        // Without a session no save-token request may go out; the 300 ms of idling give one time
        // to be sent, so the filter below would catch it.
        TestSupport.idleFor(300);

        TestSupport.saveSession(server, "marc");
        newToken("token-of-marc");
        // Waits until the server has stored marc's token, then idles 300 ms more so that a
        // repeated post would also be counted.
        TestSupport.idleUntil(() -> server.tokens("marc").contains("token-of-marc"));
        TestSupport.idleFor(300);

        List<String> posted = server.requests().stream().filter(r -> r.path.equals("/account/save-token"))
                .map(r -> r.params.get("token")).collect(Collectors.toList());
        // Exactly one request is expected: a token posted without a session, or a duplicate, would
        // add an entry here.
        assertEquals(List.of("token-of-marc"), posted);
    }

    @Test
    public void eachMessageTypeBecomesItsNotificationOpeningItsScreen() {

        // Title and message are both null, so the service supplies them: the app name as the
        // title, and a text built from the username.
        Notification request = deliver("request", "3", "claire", null, null);
        assertShows(request, "Weldeto", "claire wants to add you as a contact", "request");
        assertEquals(ViewContactRequestActivity.class.getName(), opens(request).getComponent().getClassName());
        assertEquals("3", opens(request).getStringExtra("id"));
        assertEquals("claire", opens(request).getStringExtra("username"));

        Notification view = deliver("view", "2", "sophie", "New visit", "sophie viewed your profile");
        assertShows(view, "New visit", "sophie viewed your profile", "view");
        assertEquals(R.drawable.ic_remove_red_eye_white_24dp, view.getSmallIcon().getResId());
        assertEquals(ViewProfileActivity.class.getName(), opens(view).getComponent().getClassName());
        assertEquals("2", opens(view).getStringExtra("id"));
        assertEquals("sophie", opens(view).getStringExtra("username"));

        Notification flash = deliver("flash", "4", "thomas", "New flash", "thomas sent you a flash");
        assertShows(flash, "New flash", "thomas sent you a flash", "flash");
        assertEquals(R.drawable.ic_flash_on_white_24dp, flash.getSmallIcon().getResId());
        assertEquals(ViewProfileActivity.class.getName(), opens(flash).getComponent().getClassName());

        // For a message the sender's name becomes both the title and the group, so each
        // conversation bundles on its own.
        Notification message = deliver("message", "7", "emma", null, "Hello Marc");
        assertShows(message, "emma", "Hello Marc", "emma");
        assertEquals("Reply", message.actions[0].title.toString());
        Intent conversation = opens(message);
        assertEquals(ViewConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("7", conversation.getStringExtra("id"));
        assertEquals("emma", conversation.getStringExtra("username"));
        assertEquals("https://www.appserver.example/media/nophoto.png", conversation.getStringExtra("photo"));
        // The -1 default makes a missing position extra fail this check.
        assertEquals(0, conversation.getIntExtra("position", -1));

        // The shared summary slot shows the latest one.
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // None of the pushes above used id 1 (they used 3, 2, 4 and 7), so slot 1 holds the
        // summary, which now shows the last push, emma's.
        assertShows(shadowOf(manager).getNotification(1), "emma", "Hello Marc", "emma");
        // Four push notifications plus the summary make 5.
        assertEquals(5, shadowOf(manager).size());

        // A push without a type (a notification-only message) posts nothing.
        service.handleIntent(new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData("id", "9").build()
                .toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));
        assertEquals(5, shadowOf(manager).size());
    }
}
