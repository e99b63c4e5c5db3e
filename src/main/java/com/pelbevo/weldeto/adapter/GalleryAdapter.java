/*
 * Shows profile photos as a grid of thumbnails and lets the user pick one of them. When the host
 * context implements the listener interface, it hears each pick and each un-pick. The picked photo
 * id lives in one field that every row reads when it is bound, to decide whether to draw a border.
 * Rows whose photo status is not "validated" show a pending overlay.
 */
package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.model.ProfilePhoto;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.MyViewHolder> {
    private final Context mContext;
    private final List<ProfilePhoto> images;
    /**
     * Set only when the context implements the interface and null otherwise; taps then change
     * nothing.
     */
    private OnRecyclerViewItemInteractionListener mListener;
    /**
     * Id of the picked photo, or null when none is picked; all rows share it.
     */
    private String mSelectedPhoto;

    public GalleryAdapter(Context mContext, List<ProfilePhoto> images) {
        this.mContext = mContext;
        this.images = images;

        if(mContext instanceof OnRecyclerViewItemInteractionListener) {
            mListener = (OnRecyclerViewItemInteractionListener) this.mContext;
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.gallery_thumbnail, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final ProfilePhoto photo = images.get(position);

        // Tapping the picked photo clears the pick and calls the no-argument callback. Tapping any
        // other photo makes it the pick and passes its id.
        holder.thumbnail.setOnClickListener(v -> {
            if(mListener != null) {
                if(mSelectedPhoto != null && mSelectedPhoto.equals(photo.getId())) {
                    if(mSelectedPhoto.equals(photo.getId())) {
                        mSelectedPhoto = null;
                        mListener.onItemInteraction();
                    }
                } else {
                    mSelectedPhoto = photo.getId();
                   mListener.onItemInteraction(mSelectedPhoto);
                }
            }
        });

        // The picked row gets the border drawable with 7 pixels of padding so the border shows
        // around the image. Other rows reset both, since a recycled holder may still carry them.
        if(photo.getId().equals(mSelectedPhoto)) {
            holder.thumbnail.setBackgroundResource(R.drawable.image_border);
            holder.thumbnail.setPadding(7, 7, 7, 7);
        } else {
            holder.thumbnail.setBackgroundResource(0);
            holder.thumbnail.setPadding(0, 0, 0, 0);
        }

        if(photo.getStatus().equals("validated")) {
            holder.pendingOverlay.setVisibility(View.GONE);
        } else {
            holder.pendingOverlay.setVisibility(View.VISIBLE);
        }

        // Glide loads the medium image at half the view's target size.
        Glide.with(mContext)
                .load(photo.getMedium())
                .sizeMultiplier(.5f)
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView pendingOverlay;

        MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            pendingOverlay = view.findViewById(R.id.pendingOverlay);
        }
    }

    public interface OnRecyclerViewItemInteractionListener {
        void onItemInteraction();
        void onItemInteraction(String photoId);
    }
}
