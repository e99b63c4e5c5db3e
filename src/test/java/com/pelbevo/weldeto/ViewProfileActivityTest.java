/*
 * Tests the screen that shows another member's profile, loaded from the server with the session
 * saved for the signed-in user. The first test also connects a second socket with the viewed
 * member's session cookie, so the "receive notification" push caused by the visit can be caught
 * alongside the stored notification. The other tests cover an id the server does not know, and an
 * expired session whose login dialog must stay the latest one shown. Each activity is built inside
 * try-with-resources, so its controller is closed when the test ends.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelbevo.weldeto.host.TestSupport;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import standin.StandInRule;

/** ViewProfileActivity: another member's profile from /user/profil, the visit told to that member. */
@RunWith(RobolectricTestRunner.class)
public class ViewProfileActivityTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void showsTheSeededProfileTellsTheVisitAndOpensTheReport() throws Exception {

        TestSupport.saveSession(standIn.server(), "marc");
        // The viewed member already has seeded notifications, so the count is taken first and the
        // visit is expected to add exactly one.
        int seededViews = standIn.server().notifications("sophie").size();

        // Sophie's own app, connected, to see the push the visit causes.
        IO.Options options = new IO.Options();
        // A new connection is forced, so this socket does not share its connection with the app's
        // own socket.
        options.forceNew = true;
        // The viewed member's session cookie makes the server treat this socket as that member.
        options.extraHeaders = Map.of("Cookie", List.of(standIn.server().session("sophie")));
        Socket sophie = IO.socket("https://www.appserver.example", options);
        AtomicReference<JSONObject> pushed = new AtomicReference<>();
        sophie.on("receive notification", args -> pushed.set((JSONObject) args[0]));
        sophie.connect();
        // Registering under the member's name lets the server route the push to this socket.
        sophie.emit("connect user", "sophie");
        assertTrue(standIn.server().awaitOnline("sophie", 10000));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class)
                .putExtra("id", "2").putExtra("username", "sophie");
        try (ActivityController<ViewProfileActivity> controller = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup()) {
            ViewProfileActivity activity = controller.get();
            View root = activity.findViewById(android.R.id.content);
            // The profile is treated as loaded once this value from its data is on screen.
            TestSupport.idleUntil(() -> TestSupport.texts(root).contains("Cat"));

            // The age is worked out from the seeded birth date against today's UTC date, so the
            // expected text holds on any day the test runs.
            String age = String.valueOf(Period.between(LocalDate.parse("1993-06-12"), LocalDate.now(ZoneOffset.UTC)).getYears());
            List<String> texts = TestSupport.texts(root);
            // The collected texts are the failure message, so a failure shows what was actually on
            // screen.
            assertTrue(texts.toString(), texts.containsAll(List.of("sophie", age + " years, Lyon",
                    "Music teacher, I love hiking and cats.", "About me", "Hair colour", "Blond", "Eye colour", "Green",
                    "Languages", "French, Spanish", "Lifestyle", "Pets", "Looking for")));
            // Read-only: no card offers its edit button.
            assertFalse(root.findViewById(R.id.edit_category_button).isShown());

            // The visit: a "view" from marc stored for sophie and pushed to her.
            List<Backend.Notification> views = standIn.server().notifications("sophie");
            assertEquals(seededViews + 1, views.size());
            assertEquals("view", views.get(views.size() - 1).type);
            // The visit is recorded as coming from the viewer's id, 1.
            assertEquals(1, views.get(views.size() - 1).from);
            TestSupport.idleUntil(() -> pushed.get() != null);
            assertEquals("marc", pushed.get().getString("author"));
            assertEquals("view", pushed.get().getString("type"));

            // Report opens a separate screen for the same member id rather than a dialog.
            shadowOf(activity).clickMenuItem(R.id.action_report);
            Intent report = shadowOf(activity).getNextStartedActivity();
            assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
            assertEquals("2", report.getStringExtra("id"));
        } finally {
            // Closing in finally ends this connection even when an assertion fails.
            sophie.close();
        }
    }

    @Test
    public void anUnknownProfileShowsTheErrorAndConfirmingCloses() {

        TestSupport.saveSession(standIn.server(), "marc");
        // Id 999 names no member on the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class)
                .putExtra("id", "999").putExtra("username", "ghost");
        try (ActivityController<ViewProfileActivity> controller = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup()) {
            TestSupport.idleUntil(() -> TestSupport.dialogShows("Error"));
            // The profile content stays hidden when loading fails.
            assertFalse(controller.get().findViewById(R.id.profile_content).isShown());

            TestSupport.clickDialogButton("OK");
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void anExpiredSessionLeavesTheLoginDialogAlone() {

        // commit writes the value before the activity is built, so the first request is made with
        // the expired session.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE).edit()
                .putString("PHPSESSID", "PHPSESSID=expired").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class)
                .putExtra("id", "2").putExtra("username", "sophie");
        try (ActivityController<ViewProfileActivity> controller = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup()) {
            // The latest dialog is the Login one, not a load error over it.
            TestSupport.idleUntil(() -> TestSupport.dialogShows("Your session has expired, please login!"));
            // Choosing Login opens the main screen.
            TestSupport.clickDialogButton("Login");
            Intent login = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        }
    }
}
