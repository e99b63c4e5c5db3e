/*
 * Tests the messages tab: paging with its banner and native ads, opening a conversation, and live
 * socket updates that move, mark or remove rows. One long test follows a single list through many
 * events, so each step's positions depend on the steps before it. Two shorter tests check the
 * banner when there are no native ads and what happens when deleting a conversation before the
 * only ad.
 */
package com.pelbevo.weldeto.fragment;

import static com.pelbevo.weldeto.fragment.AccountTabs.awaitCount;
import static com.pelbevo.weldeto.fragment.AccountTabs.awaitVisibility;
import static com.pelbevo.weldeto.fragment.AccountTabs.label;
import static com.pelbevo.weldeto.fragment.AccountTabs.labels;
import static com.pelbevo.weldeto.fragment.AccountTabs.row;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.AccountActivity;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewConversationActivity;
import com.pelbevo.weldeto.host.TestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInRule;
import standin.StandInServer;

/** The messages tab (ConversationsFragment). */
@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Scrolls the row into view through row() before reading the text, so positions off screen
     * work too. The view with this id must be a TextView.
     */
    private static String text(RecyclerView list, int position, int id) {

        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsPagesOpensAndUpdatesLive() throws Exception {

        StandInServer server = standIn.server();
        try (ActivityController<AccountActivity> controller = AccountTabs.open(server, "marc", R.id.tab_messages)) {
            RecyclerView list = AccountTabs.list(controller.get(), R.id.tab_messages);
            TestSupport.AnnouncedRows rows = new TestSupport.AnnouncedRows(list.getAdapter());
            // Page 1 is the banner, ten conversations and two native ads, at positions 4 and 12.
            awaitCount(list, 13);
            assertTrue(server.requests().stream().noneMatch(r -> "page=2".equals(r.query)));
            assertEquals(asList("banner", "sophie", "emma", "claire", "native", "lea", "chloe", "manon",
                    "camille", "ines", "sarah", "julie", "native"), labels(list, 0, 13));
            // Scrolling to the end brought page 2.
            awaitCount(list, 14);
            assertEquals("laura", label(list, 13));
            rows.assertMatch();

            // Tapping a conversation opens it.
            assertEquals("2", text(list, 1, R.id.unread_count));
            row(list, 1).performClick();
            Intent opened = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(ViewConversationActivity.class.getName(), opened.getComponent().getClassName());
            // The extras carry the conversation id, the partner, a photo path holding the
            // partner's id, and the row position, which counts the banner.
            assertEquals("1", opened.getStringExtra("id"));
            assertEquals("sophie", opened.getStringExtra("username"));
            assertTrue(opened.getStringExtra("photo").contains("/media/photos/2/"));
            assertEquals(1, opened.getIntExtra("position", -1));

            // Read elsewhere: "update unread message" clears sophie's badge.
            server.readConversation("marc", "sophie");
            // GONE, not INVISIBLE: a read conversation frees its badge's space.
            awaitVisibility(list, 1, R.id.unread_count, View.GONE);

            // "new message" moves claire's conversation to the top, under the banner, with its text and date.
            assertNotEquals("Just Now", text(list, 3, R.id.date));
            server.sendMessage("claire", "marc", "See you in Marseille!");
            TestSupport.idleUntil(() -> label(list, 1).equals("claire"));
            assertEquals("See you in Marseille!", text(list, 1, R.id.message));
            assertEquals("Just Now", text(list, 1, R.id.date));
            // The tab takes the server's new total (sophie's 2 read, claire's 1 + 1); claire's row keeps its badge.
            TestSupport.idleUntil(() -> AccountTabs.tabBadge(controller.get(), R.id.tab_messages) == 3);
            assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.unread_count).getVisibility());
            assertEquals("1", text(list, 1, R.id.unread_count));

            server.emitTo("marc", "user joined", new JSONObject().put("username", "claire"));
            awaitVisibility(list, 1, R.id.online_badge, View.VISIBLE);
            server.emitTo("marc", "user left", new JSONObject().put("username", "claire"));
            awaitVisibility(list, 1, R.id.online_badge, View.INVISIBLE);

            // sarah's, below the first native ad, moves up past it; the ads keep their places.
            server.sendMessage("sarah", "marc", "Hello Marc");
            TestSupport.idleUntil(() -> label(list, 1).equals("sarah"));
            // Content rows shift around the ads: sarah jumps to 1, claire and sophie move down
            // one, and the native ad stays at 4.
            assertEquals(asList("banner", "sarah", "claire", "sophie", "native"), labels(list, 0, 5));
            assertEquals("native", label(list, 12));

            // "delete conversation" removes sophie's; the native ad keeps its place.
            server.emitTo("marc", "delete conversation", new JSONObject().put("value", 0).put("id", 1));
            // Fourteen rows drop to 13. emma moves up to position 3, and the ad stays at 4.
            awaitCount(list, 13);
            assertEquals(asList("banner", "sarah", "claire", "emma", "native"), labels(list, 0, 5));
            rows.assertMatch();
        }
    }

    @Test
    public void withoutNativeAdsTheBannerIsAddedOnce() {

        // Page 1 is ten conversations plus the banner, 11 rows; page 2 adds one more, 12.
        AccountTabs.assertBannerOnceOverTwoPages(standIn.server(), "marc", R.id.tab_messages, 11, 12);
    }

    /**
     * Three conversations put the native ad last (index 4): deleting one before it runs the
     * ad-moving loop into its branch that drops the ad, which must not throw
     * ConcurrentModificationException. Deleting the rest shows the empty state.
     */
    @Test
    public void deletingConversationsBeforeTheNativeAdThenEmptyState() throws Exception {

        StandInServer server = standIn.server();
        // These add two conversations to claire's one with marc, three in all, so the native ad
        // lands last at index 4.
        server.sendMessage("lea", "claire", "Hi Claire");
        server.sendMessage("zoe", "claire", "Hello");
        try (ActivityController<AccountActivity> controller = AccountTabs.open(server, "claire", R.id.tab_messages)) {
            RecyclerView list = AccountTabs.list(controller.get(), R.id.tab_messages);
            awaitCount(list, 5);
            // zoe and lea wrote in the same instant or nearly: either comes first.
            String first = label(list, 1), second = first.equals("zoe") ? "lea" : "zoe";
            assertEquals(asList("banner", first, second, "marc", "native"), labels(list, 0, 5));

            server.emitTo("claire", "delete conversation", new JSONObject().put("value", 0).put("id", server.conversation(first, "claire").id));
            // Five rows drop to three: the deleted conversation and the native ad both go.
            awaitCount(list, 3);
            assertEquals(asList("banner", second, "marc"), labels(list, 0, 3));

            server.emitTo("claire", "delete conversation", new JSONObject().put("value", 0).put("id", server.conversation(second, "claire").id));
            server.emitTo("claire", "delete conversation", new JSONObject().put("value", 0).put("id", server.conversation("marc", "claire").id));
            // With every conversation gone, the banner is removed too.
            awaitCount(list, 0);
            assertEquals(View.VISIBLE, AccountTabs.view(controller.get(), R.id.tab_messages, R.id.noContentTextView).getVisibility());
        }
    }
}
