/*
 * Tests the notifications tab with marc's seeded notifications. It covers paging with its banner
 * and three native ads, a new notification pushed live, online badges, and opening the author's
 * profile from a row.
 */
package com.pelbevo.weldeto.fragment;

import static com.pelbevo.weldeto.fragment.AccountTabs.awaitCount;
import static com.pelbevo.weldeto.fragment.AccountTabs.awaitVisibility;
import static com.pelbevo.weldeto.fragment.AccountTabs.labels;
import static com.pelbevo.weldeto.fragment.AccountTabs.row;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevo.weldeto.AccountActivity;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewProfileActivity;
import com.pelbevo.weldeto.host.TestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInRule;
import standin.StandInServer;

/** The notifications tab (NotificationsFragment). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void listsPagesUpdatesLiveAndOpensTheProfile() throws Exception {

        StandInServer server = standIn.server();
        try (ActivityController<AccountActivity> controller = AccountTabs.open(server, "marc", R.id.tab_notifications)) {
            RecyclerView list = AccountTabs.list(controller.get(), R.id.tab_notifications);
            TestSupport.AnnouncedRows rows = new TestSupport.AnnouncedRows(list.getAdapter());
            // Page 1: the banner on top and the three native ads a free account asks for.
            awaitCount(list, 14);
            assertTrue(server.requests().stream().noneMatch(r -> "page=2".equals(r.query)));
            assertEquals(asList("banner", "sophie", "emma", "lea", "native", "chloe", "manon", "camille",
                    "native", "ines", "sarah", "julie", "native", "laura"), labels(list, 0, 14));
            // Scrolling to the end brought page 2.
            awaitCount(list, 16);
            // Page 2 adds two notifications after the last loaded row.
            assertEquals(asList("lucie", "alice"), labels(list, 14, 16));

            // zoe views marc's profile: her notification comes in at the top, under the banner.
            server.viewProfile("zoe", "marc");
            // The new notification is inserted under the banner, so sophie moves from position 1
            // to 2.
            awaitCount(list, 17);
            rows.assertMatch();
            assertEquals(asList("banner", "zoe", "sophie"), labels(list, 0, 3));

            server.emitTo("marc", "user joined", new JSONObject().put("username", "sophie"));
            awaitVisibility(list, 2, R.id.online_badge, View.VISIBLE);
            server.emitTo("marc", "user left", new JSONObject().put("username", "sophie"));
            awaitVisibility(list, 2, R.id.online_badge, View.INVISIBLE);

            // Tapping a notification opens the author's profile.
            row(list, 2).performClick();
            Intent opened = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(ViewProfileActivity.class.getName(), opened.getComponent().getClassName());
            // The id is the author's user id, the same 2 that sophie's photo path carries in
            // ConversationsFragmentTest.
            assertEquals("2", opened.getStringExtra("id"));
            assertEquals("sophie", opened.getStringExtra("username"));
        }
    }

    @Test
    public void withoutNativeAdsTheBannerIsAddedOnce() {

        // Page 1 is ten notifications plus the banner, 11 rows; page 2 brings two more, 13.
        AccountTabs.assertBannerOnceOverTwoPages(standIn.server(), "marc", R.id.tab_notifications, 11, 13);
    }
}
