/*
 * Tests the conversation screen by reaching it the way the app does: the account screen opens its
 * socket session, and a tap on a row of the messages tab starts the conversation activity with
 * that intent. The captured intent and the activity controller are kept in fields, so tests can
 * pause, restart or reopen the screen. Seeded conversation 1 holds 14 messages, and the screen
 * first shows the newest 10. Helpers read the RecyclerView's attached rows and the toolbar menu,
 * and drive the report dialog and its child dialog. Every test then checks the requests, messages,
 * blacklists and reports recorded by the rule's server.
 */
package com.pelbevo.weldeto;

import static com.pelbevo.weldeto.host.TestSupport.clickDialogButton;
import static com.pelbevo.weldeto.host.TestSupport.dialogShows;
import static com.pelbevo.weldeto.host.TestSupport.idleFor;
import static com.pelbevo.weldeto.host.TestSupport.idleUntil;
import static com.pelbevo.weldeto.host.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.host.TestSupport;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInRule;
import standin.StandInServer;

/**
 * The conversation screen as the app reaches it: the account screen's socket session, then a tap
 * on the conversation in the messages tab; marc's conversation 1 is with sophie (id 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewConversationActivityTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private StandInServer server;
    /**
     * The intent the messages tab started; it is reused to compare the returned position and to
     * reopen the screen with another id.
     */
    private Intent opened;
    /**
     * Kept so tests can move the activity through pause, stop, restart and resume.
     */
    private ActivityController<ViewConversationActivity> controller;
    private ViewConversationActivity activity;

    @Before
    public void setUp() {

        server = standIn.server();
    }

    /**
     * The socket belongs to the application object rather than to the activity, so the session the
     * account screen opened is closed here after each test.
     */
    @After
    public void closeSocket() {

        ((SocketApplication) RuntimeEnvironment.getApplication()).getSocket().close();
    }

    /** Signs in, opens the messages tab and taps the conversation with this member. */
    private void open(String user, String other) {

        TestSupport.saveSession(server, user);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Waits until the server sees the user online and the account screen has stored the user's
        // id, so the tab is opened from a signed-in state.
        idleUntil(() -> server.isOnline(user) && account.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE).contains("id"));
        account.findViewById(R.id.tab_messages).performClick();
        // The fragment is looked up again on each call because it does not exist until the tab's
        // transaction has run.
        Supplier<RecyclerView> list = () -> account.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tab_messages)
                .requireView().findViewById(R.id.recycler_view);
        // The null check comes first because the supplier's requireView would throw before the
        // fragment is added.
        idleUntil(() -> account.getSupportFragmentManager().findFragmentByTag("tab" + R.id.tab_messages) != null
                && row(list.get(), other) != null);
        row(list.get(), other).performClick();
        // Robolectric records the started intent without launching it, so the conversation
        // activity is built from that intent by hand.
        opened = shadowOf(account).getNextStartedActivity();
        controller = Robolectric.buildActivity(ViewConversationActivity.class, opened).setup();
        activity = controller.get();
        // The screen counts as open only once the first page of messages has been bound.
        idleUntil(() -> list().getAdapter().getItemCount() > 0);
    }

    private RecyclerView list() {

        return activity.findViewById(R.id.recycler_view);
    }

    private EditText editor() {

        return activity.findViewById(R.id.messageEditor);
    }

    /** The list's row showing this text, or null. */
    private static View row(RecyclerView list, String text) {

        // Only attached children are searched, so a message scrolled out of view is not found;
        // tests scroll before they look for such a message.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean shows(String text) {

        return row(list(), text) != null;
    }

    /** Mine: the row has the status line; theirs: the photo. */
    private boolean mine(String text) {

        View row = row(list(), text);
        // Requires the row to exist, so it is only called for text already shown; otherwise the
        // lookup throws.
        return row.findViewById(R.id.status) != null && row.findViewById(R.id.thumbnail) == null;
    }

    private Menu menu() {

        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean visible(int item) {

        return menu().findItem(item).isVisible();
    }

    private void choose(int item) {

        // Checking visibility first keeps the test from running an action the user could not
        // reach.
        assertTrue(visible(item));
        menu().performIdentifierAction(item, 0);
        // The item's handler posts work to the main looper, which is run here before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject json(String key, String value) throws Exception {

        return new JSONObject().put(key, value);
    }

    @Test
    public void openingShowsTheLastPageMineAndTheirsWithStatusLabelsAndTheBlockItem() {

        // Read and Unread labels are shown only to a premium account, so premium is granted before
        // the screen opens.
        server.makePremium("marc");
        server.sendMessage("marc", "sophie", "See you soon");
        open("marc", "sophie");

        // Opening the screen marks the conversation read on the server.
        assertEquals("/mailbox/read/1", server.lastRequest("GET", "/mailbox/read/1").path);
        // The 14 seeded messages plus the one just sent make 15; one page shows the newest 10.
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals("sophie", activity.getSupportActionBar().getTitle());
        assertTrue(mine("See you soon") && texts(row(list(), "See you soon")).contains("Unread"));
        assertTrue(mine("Maybe you could give me a lesson?") && texts(row(list(), "Maybe you could give me a lesson?")).contains("Read"));
        assertFalse(mine("I am free next weekend."));
        // The menu is filled in after the activity starts, so findItem returns null until then.
        idleUntil(() -> menu().findItem(R.id.action_block_profile) != null);
        assertTrue(visible(R.id.action_block_profile));
        assertFalse(visible(R.id.action_unblock_profile));
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessagesAndReturningLoadsNewerOnes() {

        open("marc", "sophie");
        // With 14 messages and the newest 10 shown (indexes 4 to 13), index 4 is the oldest shown,
        // and its id is the cursor for loading older messages.
        String oldest = String.valueOf(server.messages(1).get(4).id);

        list().scrollToPosition(0);
        // The 4 remaining older messages are added to the 10 already shown, giving 14.
        idleUntil(() -> list().getAdapter().getItemCount() == 14);
        assertEquals("/mailbox/load-messages/1/apps/" + oldest, server.requests().stream()
                .filter(r -> r.path.startsWith("/mailbox/load-messages/")).findFirst().get().path);
        // A second scroll brings the very first message, now at the top, into the attached rows.
        list().scrollToPosition(0);
        idleUntil(() -> shows("Hello Sophie, I liked your profile!"));

        // Away from the screen, with the connection gone, sophie writes; coming back loads it, even
        // when a live message of another conversation came in meanwhile.
        String latest = String.valueOf(server.messages(1).get(13).id);
        // While stopped and disconnected, the server cannot push the next message live, so it can
        // only reach the screen through the reload below.
        controller.pause().stop();
        ((SocketApplication) activity.getApplication()).getSocket().close();
        idleUntil(() -> !server.isOnline("marc"));
        server.sendMessage("sophie", "marc", "Are you still there?");
        ((SocketApplication) activity.getApplication()).getSocket().connect();
        idleUntil(() -> server.isOnline("marc"));
        // A live message in another conversation arrives while the screen is stopped; the reload
        // must still use the newest id of this conversation.
        server.sendMessage("claire", "marc", "Hello Marc");
        idleFor(500);
        // Resuming asks for messages newer than index 13, the newest seen before leaving, which
        // brings the list to 15.
        controller.restart().resume();
        idleUntil(() -> list().getAdapter().getItemCount() == 15);
        assertNotNull(server.lastRequest("GET", "/mailbox/load-new-messages/1/apps/" + latest));
        idleUntil(() -> shows("Are you still there?"));
        assertFalse(mine("Are you still there?"));
    }

    @Test
    public void sendingPostsTheTextClearsTheEditorAndShowsBothSidesMessages() {

        open("marc", "sophie");
        // With an empty editor, the send button posts nothing.
        activity.findViewById(R.id.send).performClick();
        idleFor(500);
        assertNull(server.lastRequest("POST", "/mailbox/reply/apps"));

        // A free account: the stand-in interstitial shows and closes, then the text is sent.
        editor().setText("Shall we meet on Saturday?");
        activity.findViewById(R.id.send).performClick();
        idleUntil(() -> shows("Shall we meet on Saturday?"));
        StandInServer.Recorded reply = server.lastRequest("POST", "/mailbox/reply/apps");
        assertEquals("Shall we meet on Saturday?", reply.params.get("content"));
        assertEquals("1", reply.params.get("conversation"));
        // Index 14 is the fifteenth message, appended after the 14 seeded ones.
        assertEquals("Shall we meet on Saturday?", server.messages(1).get(14).content);
        // The editor is cleared only after the server accepted the reply.
        assertEquals("", editor().getText().toString());
        assertTrue(mine("Shall we meet on Saturday?"));

        // A message pushed over the socket appears without any reload and is shown as theirs.
        server.sendMessage("sophie", "marc", "Yes, at noon.");
        idleUntil(() -> shows("Yes, at noon."));
        assertFalse(mine("Yes, at noon."));

        // Read receipts are for premium accounts: a free one shows no label when she reads.
        server.readConversation("sophie", "marc");
        // Waits a fixed time because the check is for something not appearing.
        idleFor(500);
        assertFalse(texts(row(list(), "Shall we meet on Saturday?")).contains("Read"));
    }

    @Test
    public void aRefusedReplyShowsTheServersReasonAndKeepsTheText() {

        open("marc", "sophie");
        // The server's data is changed from the test thread while its own threads run, so it is
        // done under the server's lock.
        synchronized (server.lock()) {
            // Id 1 on the other member's blacklist refuses replies from the signed-in user.
            server.user("sophie").blacklist.add(1);
        }
        editor().setText("Hello?");
        activity.findViewById(R.id.send).performClick();
        idleUntil(() -> dialogShows("This member does not accept your messages"));
        assertEquals("Hello?", editor().getText().toString());
        // Still 14 messages, so the refused reply was not stored.
        assertEquals(14, server.messages(1).size());
    }

    @Test
    public void aPendingAccountsReplyOpensTheActivationDialog() {

        // Creates the conversation first, so the pending account's messages tab has a row to tap.
        server.sendMessage("sophie", "thomas", "Welcome Thomas!");
        open("thomas", "sophie");
        editor().setText("Thanks!");
        activity.findViewById(R.id.send).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("activeAccountDialog") != null);
        idleUntil(() -> dialogShows("Activate your account"));
        // The text is kept and nothing is stored, so the user can send it again after activating.
        assertEquals("Thanks!", editor().getText().toString());
        assertFalse(server.messages(server.conversation("sophie", "thomas").id).stream().anyMatch(m -> m.content.equals("Thanks!")));
    }

    @Test
    public void typingIsSentAndTheOtherSidesTypingAndReadingAreShown() throws Exception {

        server.makePremium("marc");
        server.sendMessage("marc", "sophie", "Are you there?");
        open("marc", "sophie");

        // A single character is enough to send "typing" with the receiver's name.
        editor().setText("I");
        StandInServer.SocketEvent typing = server.awaitSocketEvent("typing", 10000);
        assertEquals("marc", typing.user);
        assertEquals("sophie", ((JSONObject) typing.args[0]).getString("receiver"));
        // No "stop typing" arrives within 300 ms; it is sent only after the main looper's clock
        // moves forward 500 ms, and its single argument is the receiver's name.
        assertNull(server.awaitSocketEvent("stop typing", 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("sophie", server.awaitSocketEvent("stop typing", 10000).args[0]);

        // Another member typing adds one row, giving 10 messages plus the typing row, 11 items.
        server.emitTo("marc", "typing", json("sender", "sophie").put("photo", ""));
        idleUntil(() -> shows("is typing…"));
        // Older messages come in above the typing row; "stop typing" still removes that row.
        list().scrollToPosition(0);
        // Scrolling up loads the 5 older messages of 15, giving 15 messages plus the typing row,
        // 16 items.
        idleUntil(() -> list().getAdapter().getItemCount() == 16);
        server.emitTo("marc", "stop typing", "sophie");
        // Back to 15, so the typing row was found and removed even after rows were added above it.
        idleUntil(() -> list().getAdapter().getItemCount() == 15);
        // Index 14 is the last of the 15 items, where the sent message sits.
        list().scrollToPosition(14);
        idleUntil(() -> shows("Are you there?"));
        assertFalse(shows("is typing…"));

        assertTrue(texts(row(list(), "Are you there?")).contains("Unread"));
        server.readConversation("sophie", "marc");
        // A read event from the other side turns the label from Unread to Read while the screen is
        // open.
        idleUntil(() -> texts(row(list(), "Are you there?")).contains("Read"));
    }

    @Test
    public void deletingConfirmsThenClosesTheScreenWithItsPosition() {

        open("marc", "sophie");
        choose(R.id.action_delete);
        assertTrue(dialogShows("Delete this conversation?"));
        clickDialogButton("Delete");
        idleUntil(() -> dialogShows("The conversation has been deleted."));
        // The delete request is sent with the signed-in user's session.
        assertEquals("marc", server.lastRequest("GET", "/mailbox/delete/1").user);
        clickDialogButton("OK");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("deleted", result.getStringExtra("status"));
        // The two defaults differ, so a position missing from both intents cannot pass as equal.
        assertEquals(opened.getIntExtra("position", -1), result.getIntExtra("position", -2));
    }

    @Test
    public void unblockingAndBlockingFlipTheMenuAndViewProfileOpensTheProfile() {

        synchronized (server.lock()) {
            // The signed-in user blocks member 2 before opening, so the menu starts with the
            // unblock item.
            server.user("marc").blacklist.add(2);
        }
        open("marc", "sophie");
        idleUntil(() -> menu().findItem(R.id.action_unblock_profile) != null && visible(R.id.action_unblock_profile));
        assertFalse(visible(R.id.action_block_profile));

        choose(R.id.action_unblock_profile);
        idleUntil(() -> dialogShows("sophie can write to you again."));
        // The member's id is sent both in the path and as the "id" form field.
        assertEquals("2", server.lastRequest("POST", "/user/unblacklist/2").params.get("id"));
        assertFalse(server.user("marc").blacklist.contains(2));
        idleUntil(() -> visible(R.id.action_block_profile) && !visible(R.id.action_unblock_profile));

        choose(R.id.action_block_profile);
        idleUntil(() -> dialogShows("sophie can no longer write to you."));
        assertTrue(server.user("marc").blacklist.contains(2));
        idleUntil(() -> visible(R.id.action_unblock_profile) && !visible(R.id.action_block_profile));

        // View profile hands the member's id and name to the profile screen.
        choose(R.id.action_view_profile);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("id"));
        assertEquals("sophie", profile.getStringExtra("username"));
    }

    /** Opens the report dialog from the menu; its list is the reasons. */
    private AlertDialog report() {

        choose(R.id.action_report_profile);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("REPORT") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("REPORT")).getDialog();
        // Waits until all six reasons have been bound as list children, so any of them can be
        // clicked by index.
        idleUntil(() -> dialog.getListView().getChildCount() == 6);
        return dialog;
    }

    private static void check(AlertDialog dialog, int reason) {

        ListView reasons = dialog.getListView();
        // The index is passed as the child, position and id, so the dialog's own click handling
        // runs.
        reasons.performItemClick(reasons.getChildAt(reason), reason, reason);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The details dialog the sixth reason opens: types the text, then presses the button. */
    private void details(AlertDialog report, String text, int button) {

        // The details dialog lives in the report dialog's child fragment manager under a lowercase
        // tag, separate from the activity's "REPORT".
        DialogFragment parent = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("REPORT");
        idleUntil(() -> parent.getChildFragmentManager().findFragmentByTag("report") != null);
        AlertDialog details = (AlertDialog) ((DialogFragment) parent.getChildFragmentManager().findFragmentByTag("report")).getDialog();
        idleUntil(() -> details.isShowing());
        assertTrue(texts(details.getWindow().getDecorView()).contains("Tell us more"));
        ((EditText) details.findViewById(R.id.report_details)).setText(text);
        // The caller picks the button, so one helper covers both confirming and cancelling the
        // details.
        details.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportingSendsTheCheckedReasonsAndTheDetailsTheSixthAsksFor() {

        open("marc", "sophie");
        AlertDialog dialog = report();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Report this profile"));
        check(dialog, 0);
        // Index 5 is the sixth reason, the one that opens the details dialog.
        check(dialog, 5);
        details(dialog, "He asks for money", AlertDialog.BUTTON_POSITIVE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogShows("Your report has been sent to our moderators."));

        StandInServer.Recorded sent = server.lastRequest("POST", "/user/report/2");
        // List indexes start at 0 while report types start at 1: index 0 is sent as type 1 and
        // index 5 as type 6.
        assertEquals("1", sent.params.get("report_type[0]"));
        assertEquals("6", sent.params.get("report_type[1]"));
        standin.Backend.Report stored = server.reports().get(0);
        // The report is stored as coming from the reporter's id, 1.
        assertEquals(1, stored.from);
        assertEquals(Set.of(1, 6), new HashSet<>(stored.types));
        assertEquals("He asks for money", stored.content);
        clickDialogButton("OK");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aReportNeedsAReasonAndTheSixthNeedsDetails() {

        open("marc", "sophie");
        AlertDialog dialog = report();
        // With no reason checked, confirming sends nothing and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(500);
        assertNull(server.lastRequest("POST", "/user/report/2"));
        assertTrue(dialog.isShowing());

        // Empty details and cancelling both uncheck the sixth reason, so it alone sends nothing.
        check(dialog, 5);
        details(dialog, "", AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.getListView().isItemChecked(5));
        check(dialog, 5);
        details(dialog, "Something", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.getListView().isItemChecked(5));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(500);
        assertNull(server.lastRequest("POST", "/user/report/2"));
    }

    @Test
    public void aConversationThatDoesNotExistSaysSoAndCloses() {

        open("marc", "sophie");
        // Copying the opened intent keeps its other extras, so only the conversation id changes,
        // to one the server does not know.
        activity = Robolectric.buildActivity(ViewConversationActivity.class, new Intent(opened).putExtra("id", "99")).setup().get();
        idleUntil(() -> dialogShows("This conversation does not exist."));
        clickDialogButton("OK");
        assertTrue(activity.isFinishing());
    }
}
