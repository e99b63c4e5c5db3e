package com.pelbevo.weldeto.fragment;

import static com.pelbevo.weldeto.fragment.AccountTabs.awaitCount;
import static com.pelbevo.weldeto.fragment.AccountTabs.awaitVisibility;
import static com.pelbevo.weldeto.fragment.AccountTabs.label;
import static com.pelbevo.weldeto.fragment.AccountTabs.labels;
import static com.pelbevo.weldeto.fragment.AccountTabs.row;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.AccountActivity;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewContactRequestActivity;
import com.pelbevo.weldeto.ViewConversationActivity;
import com.pelbevo.weldeto.host.TestSupport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInRule;
import standin.StandInServer;

/** The contact requests tab (ContactsFragment) and ViewContactRequestActivity, which answers one. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Builds and resumes the request screen, then idles until the request content is visible or
     * the "could not be loaded" dialog shows. Either way, callers get a settled screen; with only
     * the first condition, the missing-request test's wait could never be met.
     */
    private static ActivityController<ViewContactRequestActivity> view(Intent intent) {

        ActivityController<ViewContactRequestActivity> view = Robolectric.buildActivity(ViewContactRequestActivity.class, intent).setup();
        TestSupport.idleUntil(() -> view.get().findViewById(R.id.request_content).getVisibility() == View.VISIBLE
                || TestSupport.dialogShows("could not be loaded"));
        return view;
    }

    /**
     * Carries only the "id" extra, not the "username" that a tap in the tab also sends, so the
     * screen is checked on the id alone.
     */
    private static ActivityController<ViewContactRequestActivity> view(String id) {

        return view(new Intent(RuntimeEnvironment.getApplication(), ViewContactRequestActivity.class).putExtra("id", id));
    }

    /** Eleven requests to claire: ten on page 1, the eleventh on page 2. */
    private static Set<String> sendElevenRequests(StandInServer server) {

        // A set, because the requests are sent so close together that their page order is not
        // fixed; the test compares the shown names as a set.
        Set<String> senders = new HashSet<>(asList("sophie", "thomas", "emma", "lea", "chloe", "manon",
                "camille", "ines", "sarah", "julie", "laura"));
        for (String sender : senders) {
            server.sendContactRequest(sender, "claire", "Hello from " + sender);
        }
        return senders;
    }

    /**
     * Needs eleven requests so that, at ten per page, page 2 holds exactly one and its load can be
     * observed.
     */
    @Test
    public void listsPagesUpdatesLiveAndAcceptsARequest() throws Exception {

        StandInServer server = standIn.server();
        Set<String> senders = sendElevenRequests(server);
        try (ActivityController<AccountActivity> controller = AccountTabs.open(server, "claire", R.id.tab_requests)) {
            RecyclerView list = AccountTabs.list(controller.get(), R.id.tab_requests);
            TestSupport.AnnouncedRows rows = new TestSupport.AnnouncedRows(list.getAdapter());
            // Page 1: the banner on top, a native ad after three requests and one at the end (sent
            // in the same instant or nearly, so in no set order).
            awaitCount(list, 13);
            // No page=2 query has reached the server yet, so all 13 rows come from page 1: ten
            // requests, the banner and two native ads.
            assertTrue(server.requests().stream().noneMatch(r -> "page=2".equals(r.query)));
            List<String> shown = labels(list, 0, 13);
            // Removing by index shifts later rows. remove(0) takes the banner, so the native ad at
            // old index 4 is now at 3, and after that the last row, old index 12, is at 10. The
            // ten requests remain.
            assertEquals(asList("banner", "native", "native"), asList(shown.remove(0), shown.remove(3), shown.remove(10)));
            // Scrolling to the end brought page 2 with the eleventh.
            awaitCount(list, 14);
            // Row 13 is the eleventh request, brought by page 2.
            shown.add(label(list, 13));
            assertEquals(senders, new HashSet<>(shown));
            rows.assertMatch();

            // The badge counts requests, not rows: 11 while the list holds 14 rows with the banner
            // and two ads.
            assertEquals(11, AccountTabs.tabBadge(controller.get(), R.id.tab_requests));
            // A live request is appended after the loaded rows (position 14) and raises the badge
            // to 12.
            server.sendContactRequest("lucie", "claire", "Shall we talk?");
            awaitCount(list, 15);
            TestSupport.idleUntil(() -> AccountTabs.tabBadge(controller.get(), R.id.tab_requests) == 12);
            assertEquals("lucie", label(list, 14));
            // Online state follows the socket's "user joined"/"user left" events by username.
            // Leaving sets INVISIBLE rather than GONE, so the badge keeps its space in the row.
            server.emitTo("claire", "user joined", new JSONObject().put("username", "lucie"));
            awaitVisibility(list, 14, R.id.online_badge, View.VISIBLE);
            server.emitTo("claire", "user left", new JSONObject().put("username", "lucie"));
            awaitVisibility(list, 14, R.id.online_badge, View.INVISIBLE);

            // Tapping the request opens it; accepting opens the new conversation.
            row(list, 14).performClick();
            // The tap starts the request screen with the sender's name and the request id, 14 for
            // lucie's request.
            Intent request = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(ViewContactRequestActivity.class.getName(), request.getComponent().getClassName());
            assertEquals(asList("lucie", "14"), asList(request.getStringExtra("username"), request.getStringExtra("id")));
            try (ActivityController<ViewContactRequestActivity> view = view(request)) {
                assertTrue(TestSupport.texts(view.get().findViewById(R.id.request_content)).containsAll(asList("lucie", "Shall we talk?")));
                view.get().findViewById(R.id.accept_button).performClick();
                // Accepting finishes the request screen and starts the new conversation.
                TestSupport.idleUntil(() -> view.get().isFinishing());
                Intent conversation = shadowOf(view.get()).getNextStartedActivity();
                assertEquals(ViewConversationActivity.class.getName(), conversation.getComponent().getClassName());
                // The conversation id must match the one the server created for lucie and claire.
                assertEquals(String.valueOf(server.conversation("lucie", "claire").id), conversation.getStringExtra("id"));
                assertEquals("lucie", conversation.getStringExtra("username"));
                assertTrue(conversation.getStringExtra("photo").contains("/media/photos/14/"));
                // A tap in the messages tab passes the row's position (1 in
                // ConversationsFragmentTest); a conversation opened from an accepted request is
                // expected to carry -1.
                assertEquals(-1, conversation.getIntExtra("position", 0));
            }
            // The stand-in then emits "update pending request", which removes the row.
            awaitCount(list, 14);
        }
    }

    @Test
    public void withoutNativeAdsTheBannerIsAddedOnce() {

        // Without native ads, page 1 gives ten requests plus the banner, 11 rows, and page 2 adds
        // the eleventh, 12.
        sendElevenRequests(standIn.server());
        AccountTabs.assertBannerOnceOverTwoPages(standIn.server(), "claire", R.id.tab_requests, 11, 12);
    }

    /**
     * marc's three requests put the native ad last (index 4): refusing one before it runs the
     * ad-moving loop into its branch that drops the ad, which must not throw
     * ConcurrentModificationException.
     */
    @Test
    public void refusingARequestBeforeTheNativeAdThenEmptyStateAndPullToRefresh() throws Exception {

        StandInServer server = standIn.server();
        try (ActivityController<AccountActivity> controller = AccountTabs.open(server, "marc", R.id.tab_requests)) {
            RecyclerView list = AccountTabs.list(controller.get(), R.id.tab_requests);
            // marc's page 1 is the banner, his three requests and one native ad, 5 rows in all.
            awaitCount(list, 5);
            assertEquals(asList("banner", "lucie", "alice", "zoe", "native"), labels(list, 0, 5));

            row(list, 1).performClick();
            try (ActivityController<ViewContactRequestActivity> view = view(shadowOf(controller.get()).getNextStartedActivity())) {
                view.get().findViewById(R.id.refuse_button).performClick();
                TestSupport.idleUntil(() -> view.get().isFinishing());
                // Refusing finishes the screen without starting any other.
                assertNull(shadowOf(view.get()).getNextStartedActivity());
            }
            // The server keeps marc's two other requests after the refusal.
            assertEquals(2, server.contactRequests("marc").size());
            // Five rows drop to three: lucie's row goes, and so does the native ad, as the loop
            // that moves ads drops it.
            awaitCount(list, 3);
            assertEquals(asList("banner", "alice", "zoe"), labels(list, 0, 3));

            // The last two go (pushed by hand): the banner goes too and the empty state shows.
            View noContent = AccountTabs.view(controller.get(), R.id.tab_requests, R.id.noContentTextView);
            // These events are only pushed to the client and do not change the server, so both
            // requests are still there when the tab is pulled.
            server.emitTo("marc", "update pending request", new JSONObject().put("value", 1).put("id", 15));
            server.emitTo("marc", "update pending request", new JSONObject().put("value", 0).put("id", 16));
            // Zero rows, not one: the banner is removed along with the last request.
            awaitCount(list, 0);
            assertEquals(View.VISIBLE, noContent.getVisibility());

            // Pulling reloads page 1, where the stand-in still holds both.
            AccountTabs.pull(controller.get(), R.id.tab_requests);
            // The reload brings back the banner and the two requests the server still holds.
            awaitCount(list, 3);
            assertEquals(View.GONE, noContent.getVisibility());
        }
    }

    @Test
    public void aMissingRequestOrAFailedAnswerShowsAnError() {

        // Only a session is saved; the request screen is opened directly, without the account
        // screen.
        TestSupport.saveSession(standIn.server(), "marc");
        // sophie (id 2) sent marc no request: OK on the error closes the screen.
        try (ActivityController<ViewContactRequestActivity> missing = view("2")) {
            // On a failed load the content stays GONE and only the error dialog shows.
            assertEquals(View.GONE, missing.get().findViewById(R.id.request_content).getVisibility());
            assertTrue(TestSupport.dialogShows("This contact request could not be loaded."));
            TestSupport.clickDialogButton("OK");
            assertTrue(missing.get().isFinishing());
        }
        // Open twice: once accepted, refusing it fails and the screen stays.
        try (ActivityController<ViewContactRequestActivity> first = view("14"); ActivityController<ViewContactRequestActivity> second = view("14")) {
            first.get().findViewById(R.id.accept_button).performClick();
            TestSupport.idleUntil(() -> first.get().isFinishing());
            second.get().findViewById(R.id.refuse_button).performClick();
            // The request is gone on the server once accepted, so refusing it fails and shows a
            // retry message.
            TestSupport.idleUntil(() -> TestSupport.dialogShows("Your answer could not be sent, please try again."));
            // The screen stays open after the failure so the member can try again.
            assertFalse(second.get().isFinishing());
        }
    }
}
