package com.pelbevo.weldeto.listener;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The paging of EndlessRecyclerOnScrollListener for grids. A GridLayoutManager reports visible and
 * total rows as a LinearLayoutManager does, so the same counting applies.
 */
public abstract class EndlessRecyclerOnScrollGridListener extends EndlessRecyclerOnScrollListener {

    public EndlessRecyclerOnScrollGridListener(GridLayoutManager gridLayoutManager) {
        super(gridLayoutManager);
    }
}
