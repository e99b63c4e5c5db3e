package com.pelbevo.weldeto;

import android.content.Context;

/**
 * The line between the rows of the mailbox and notification lists. AndroidX's divider already
 * draws the theme's list divider for the given orientation.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
