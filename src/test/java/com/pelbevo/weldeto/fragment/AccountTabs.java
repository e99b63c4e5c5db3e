package com.pelbevo.weldeto.fragment;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelbevo.weldeto.AccountActivity;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.host.TestSupport;
import com.pelbevo.weldeto.util.AdRequestGenerator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** For the list tab tests: AccountActivity signed in, a tab chosen in the bottom navigation, its rows. */
final class AccountTabs {

    private AccountTabs() {
    }

    /**
     * Opens the account screen as the member, waits for the socket, then selects the tab, made at
     * once: its first page is asked for but not yet delivered, so a test can follow its list.
     */
    static ActivityController<AccountActivity> open(StandInServer server, String username, int tabId) {

        return open(server, username, tabId, false);
    }

    /** As open; with emptyAdPool the shared pool of native ads is emptied first, so the tab gets none. */
    static ActivityController<AccountActivity> open(StandInServer server, String username, int tabId, boolean emptyAdPool) {

        TestSupport.saveSession(server, username);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        TestSupport.idleUntil(() -> server.isOnline(username));
        if (emptyAdPool) {
            AdRequestGenerator.getInstance(controller.get()).getNativeAds(controller.get(), 99);
        }
        controller.get().findViewById(tabId).performClick();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        return controller;
    }

    /**
     * With no native ads to place, the tab shows the banner once over its two pages: page 1 of
     * firstPage rows (the banner included), then page 2 up to rows, reached by scrolling to the end.
     */
    static void assertBannerOnceOverTwoPages(StandInServer server, String username, int tabId, int firstPage, int rows) {

        try (ActivityController<AccountActivity> controller = open(server, username, tabId, true)) {
            RecyclerView list = list(controller.get(), tabId);
            TestSupport.AnnouncedRows announced = new TestSupport.AnnouncedRows(list.getAdapter());
            awaitCount(list, firstPage);
            List<String> shown = labels(list, 0, firstPage);
            awaitCount(list, rows);
            shown.addAll(labels(list, firstPage, rows));
            Assert.assertEquals("banner", shown.get(0));
            Assert.assertEquals(1, shown.stream().filter("banner"::equals).count());
            announced.assertMatch();
        }
    }

    static Fragment fragment(AccountActivity activity, int tabId) {

        return activity.getSupportFragmentManager().findFragmentByTag("tab" + tabId);
    }

    static RecyclerView list(AccountActivity activity, int tabId) {

        return view(activity, tabId, R.id.recycler_view);
    }

    static <T extends View> T view(AccountActivity activity, int tabId, int viewId) {

        return fragment(activity, tabId).requireView().findViewById(viewId);
    }

    static void awaitCount(RecyclerView list, int count) {

        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == count);
    }

    /** The row at this position, scrolled into view (again, if a row moved in above it meanwhile). */
    static View row(RecyclerView list, int position) {

        RecyclerView.LayoutManager layout = list.getLayoutManager();
        TestSupport.idleUntil(() -> {
            if (layout.findViewByPosition(position) != null) {
                return true;
            }
            list.scrollToPosition(position);
            return false;
        });
        return layout.findViewByPosition(position);
    }

    /** "banner", "native" or the name the row shows. */
    static String label(RecyclerView list, int position) {

        View row = row(list, position);
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof AdView) {
            return "banner";
        }
        return row.findViewById(R.id.ad_view) != null ? "native" : TestSupport.texts(row.findViewById(R.id.name)).get(0);
    }

    /** The labels of the rows from..to-1, scrolled through in order. */
    static List<String> labels(RecyclerView list, int from, int to) {

        List<String> labels = new ArrayList<>();
        for (int position = from; position < to; position++) {
            labels.add(label(list, position));
        }
        return labels;
    }

    /** The number on the tab's badge in the bottom navigation, -1 without a badge. */
    static int tabBadge(AccountActivity activity, int tabId) {

        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        return tabs.getBadge(tabId) == null ? -1 : tabs.getBadge(tabId).getNumber();
    }

    /** Waits until this view of the row at this position has this visibility (a badge). */
    static void awaitVisibility(RecyclerView list, int position, int viewId, int visibility) {

        TestSupport.idleUntil(() -> row(list, position).findViewById(viewId).getVisibility() == visibility);
    }

    /**
     * Pull to refresh: the spinner calls the fragment's listener once its animation has ended,
     * an animation Robolectric never draws, so the listener is called here.
     */
    static void pull(AccountActivity activity, int tabId) throws ReflectiveOperationException {

        SwipeRefreshLayout layout = view(activity, tabId, R.id.swipeContainer);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
