/*
 * Shows ItemListDialogFragment as a bottom sheet over a small host activity and taps one of its
 * rows. The host records each position it is given, and the test checks both that record and that
 * the sheet is closed afterwards.
 */
package com.pelbevo.weldeto.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbevo.weldeto.host.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bottom-sheet list shown by a host activity that listens for the tapped row. */
@RunWith(RobolectricTestRunner.class)
public class ItemListDialogFragmentTest {

    /**
     * Public and static so Robolectric can build it as an activity. It implements the fragment's
     * Listener, and the test expects the tapped position to reach it.
     */
    public static class Host extends AppCompatActivity implements ItemListDialogFragment.Listener {

        /**
         * Positions in the order they were reported; the test expects exactly one entry.
         */
        final List<Integer> clicked = new ArrayList<>();

        @Override
        public void onItemClicked(int position) {

            clicked.add(position);
        }
    }

    @Test
    public void aTappedRowIsPassedToTheListenerAndClosesTheSheet() {

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ItemListDialogFragment sheet = new ItemListDialogFragment();
        Bundle arguments = new Bundle();
        // "item_count" sets the number of rows: 3 gives rows labelled "0", "1" and "2".
        arguments.putInt("item_count", 3);
        sheet.setArguments(arguments);
        sheet.show(host.getSupportFragmentManager(), "sheet");
        // Idling the main looper runs the pending show transaction, so the sheet's view exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("0", "1", "2"), TestSupport.texts(sheet.requireView()));
        TestSupport.clickText(sheet.requireView(), "1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(1), host.clicked);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("sheet"));
        // A null dialog also counts as closed.
        assertFalse(sheet.getDialog() != null && sheet.getDialog().isShowing());
    }
}
