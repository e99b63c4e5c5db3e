package com.pelbevo.weldeto.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for older items when a list that starts at its newest end has been scrolled to its top,
 * as a conversation does. visibleThreshold is the number of rows that may still be above the
 * first visible one (0: the very first row must show). After asking, it waits until the list has
 * grown before it asks again, so an empty page of older items ends the paging.
 */
public abstract class EndlessRecyclerOnScrollTopListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager mLinearLayoutManager;
    private final int visibleThreshold;
    // Number of rows after the last page arrived
    private int previousTotal = 0;
    // True while waiting for the page asked for (or for the first rows)
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessRecyclerOnScrollTopListener(LinearLayoutManager linearLayoutManager, int visibleThreshold) {
        mLinearLayoutManager = linearLayoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        } else if (totalItemCount < previousTotal) {
            // Rows were removed (the typing row): the next page counts from the shorter list.
            previousTotal = totalItemCount;
        }

        // A list whose rows all fit on screen was not scrolled to its top; it just starts there.
        if (!loading && totalItemCount > visibleItemCount
                && firstVisibleItem != RecyclerView.NO_POSITION && firstVisibleItem <= visibleThreshold) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public abstract void onLoadMore(int current_page);
}
