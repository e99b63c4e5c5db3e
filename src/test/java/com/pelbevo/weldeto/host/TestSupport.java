package com.pelbevo.weldeto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Shared by the tests: waiting for the backend stand-in on the paused main looper, a saved session,
 * and reading what a dialog shows.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Volley, socket.io and the stand-ins deliver on the main looper, which is paused: run its queue,
     * then block in poll() (a real-time wait that wakes when a message is posted) until done.
     */
    public static void idleUntil(BooleanSupplier done) {

        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        main.idle();
        while (!done.getAsBoolean()) {
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            main.poll(Math.min(left, 100));
            main.idle();
        }
    }

    /** Idles the main looper for a while, for checks that nothing (more) happens. */
    public static void idleFor(long millis) {

        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Saves the stand-in's session for this user as LoginActivity does after a login. */
    public static void saveSession(StandInServer server, String username) {

        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE)
                .edit().putString("PHPSESSID", server.session(username)).commit();
    }

    /**
     * Follows what an adapter announces: each row inserted, removed, moved or changed must lie
     * within the rows announced so far, and at the end they must be the adapter's rows.
     */
    public static final class AnnouncedRows extends RecyclerView.AdapterDataObserver {

        private final RecyclerView.Adapter<?> adapter;
        private final List<String> faults = new ArrayList<>();
        private int count;

        public AnnouncedRows(RecyclerView.Adapter<?> adapter) {

            this.adapter = adapter;
            count = adapter.getItemCount();
            adapter.registerAdapterDataObserver(this);
        }

        private void check(String what, int start, int end, int limit) {

            if (start < 0 || end > limit) {
                faults.add(what + " " + start + ".." + end + " of " + count);
            }
        }

        @Override
        public void onChanged() {

            count = adapter.getItemCount();
        }

        @Override
        public void onItemRangeChanged(int start, int n) {

            check("changed", start, start + n, count);
        }

        @Override
        public void onItemRangeInserted(int start, int n) {

            check("inserted", start, start, count);
            count += n;
        }

        @Override
        public void onItemRangeRemoved(int start, int n) {

            check("removed", start, start + n, count);
            count -= n;
        }

        @Override
        public void onItemRangeMoved(int from, int to, int n) {

            check("moved", Math.min(from, to), Math.max(from, to) + n, count);
        }

        public void assertMatch() {

            Assert.assertEquals(new ArrayList<>(), faults);
            Assert.assertEquals(adapter.getItemCount(), count);
        }
    }

    /** The texts of every TextView (buttons included) in the view tree, visible ones only. */
    public static List<String> texts(View root) {

        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {

        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts the latest dialog shows, or an empty list when none is showing. */
    public static List<String> dialogTexts() {

        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Whether the latest showing dialog shows a text containing this one. */
    public static boolean dialogShows(String text) {

        return dialogTexts().stream().anyMatch(t -> t.contains(text));
    }

    /** Clicks the view in the tree whose text is exactly this one. */
    public static void clickText(View root, String text) {

        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view with text " + text + " in " + texts(root));
        }
        view.performClick();
    }

    /** Clicks the button of the latest dialog whose text is exactly this one. */
    public static void clickDialogButton(String text) {

        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {

        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
