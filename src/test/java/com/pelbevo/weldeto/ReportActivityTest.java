/*
 * Checks ReportActivity against the rule's server. open saves a session for a given username, then
 * starts the activity with the extra id "2", the profile being reported. One test sends an empty
 * message and then a typed one and inspects the single stored report; the other uses an account
 * whose report the server refuses and checks that the reason shows in an error dialog.
 */
package com.pelbevo.weldeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.pelbevo.weldeto.host.TestSupport;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import standin.StandInRule;

/** ReportActivity: the typed text posted to /user/report/{id}, the server's answer shown. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * The session is saved before setup so the activity starts logged in as this user; the id
     * extra is passed as a String.
     */
    private ActivityController<ReportActivity> open(String username) {

        TestSupport.saveSession(standIn.server(), username);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("id", "2");
        return Robolectric.buildActivity(ReportActivity.class, intent).setup();
    }

    @Test
    public void anEmptyMessageIsRefusedAndATypedOneIsStored() {

        // try-with-resources closes the controller, which destroys the activity when the test
        // ends.
        try (ActivityController<ReportActivity> controller = open("marc")) {
            ReportActivity activity = controller.get();
            // Empty: nothing is posted (only the typed send below reaches the server).
            activity.findViewById(R.id.sendButton).performClick();
            ((EditText) activity.findViewById(R.id.message)).setText("Fake photos");
            activity.findViewById(R.id.sendButton).performClick();
            TestSupport.idleUntil(() -> TestSupport.dialogShows("Thank you"));
            assertTrue(TestSupport.dialogShows("Your report has been sent to our moderators."));

            // Only requests to /user/report/2 are counted, so other requests the screen makes do
            // not change the expected count of 1.
            assertEquals(1, standIn.server().requests().stream().filter(r -> r.path.equals("/user/report/2")).count());
            List<Backend.Report> reports = standIn.server().reports();
            assertEquals(1, reports.size());
            // The report goes from user id 1 to user id 2, the id given in open, and holds the
            // typed text unchanged.
            assertEquals(1, reports.get(0).from);
            assertEquals(2, reports.get(0).to);
            assertEquals("Fake photos", reports.get(0).content);

            // Dismissing the thank-you dialog finishes the activity.
            TestSupport.clickDialogButton("OK");
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void aPendingAccountSeesTheServersReason() {

        try (ActivityController<ReportActivity> controller = open("thomas")) {
            ((EditText) controller.get().findViewById(R.id.message)).setText("Spam");
            controller.get().findViewById(R.id.sendButton).performClick();
            // The server's raw reason, pending_account, shows under the Error title, and no report
            // is stored.
            TestSupport.idleUntil(() -> TestSupport.dialogShows("pending_account"));
            assertTrue(TestSupport.dialogShows("Error"));
            assertTrue(standIn.server().reports().isEmpty());
        }
    }
}
