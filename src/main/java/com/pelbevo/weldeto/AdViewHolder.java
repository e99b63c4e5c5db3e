package com.pelbevo.weldeto;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row of a banner AdView. Its item view (banner_ad_container) is an empty ViewGroup the adapters
 * put the list's AdView into when they bind it.
 */
public class AdViewHolder extends RecyclerView.ViewHolder {

    public AdViewHolder(View view) {
        super(view);
    }
}
