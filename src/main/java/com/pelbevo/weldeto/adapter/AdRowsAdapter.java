package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.pelbevo.weldeto.AdViewHolder;
import com.pelbevo.weldeto.NativeAdViewHolder;
import com.pelbevo.weldeto.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Mixed list of NativeAd, AdView banner and model items, each with its own view type, as in
 * NotificationsAdapter. The contact requests and conversations lists share these ad rows and the
 * member part of their rows; each creates and binds its own model rows.
 */
abstract class AdRowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int BANNER_AD_VIEW_TYPE = 2;

    protected final List<Object> items;
    protected final Context mContext;

    AdRowsAdapter(Context context, List<Object> items) {
        mContext = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object recyclerViewItem = items.get(position);
        if (recyclerViewItem instanceof NativeAd) {
            return UNIFIED_NATIVE_AD_VIEW_TYPE;
        } else if (recyclerViewItem instanceof AdView) {
            return BANNER_AD_VIEW_TYPE;
        }
        return MENU_ITEM_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                View unifiedNativeLayoutView = inflater.inflate(R.layout.ad_unified, parent, false);
                return new NativeAdViewHolder(unifiedNativeLayoutView);
            case BANNER_AD_VIEW_TYPE:
                View bannerLayoutView = inflater.inflate(R.layout.banner_ad_container, parent, false);
                return new AdViewHolder(bannerLayoutView);
            case MENU_ITEM_VIEW_TYPE:
            default:
                return createItemViewHolder(inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                NativeAd nativeAd = (NativeAd) items.get(position);
                NotificationsAdapter.populateNativeAdView(nativeAd, holder.itemView.findViewById(R.id.ad_view));
                break;
            // An AdView can have only one parent, so it is taken from the container that held it
            // before and this container is emptied first.
            case BANNER_AD_VIEW_TYPE:
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                AdView adView = (AdView) items.get(position);
                ViewGroup adCardView = (ViewGroup) adViewHolder.itemView;
                if (adCardView.getChildCount() > 0) {
                    adCardView.removeAllViews();
                }
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adCardView.addView(adView);
                break;
            case MENU_ITEM_VIEW_TYPE:
            default:
                bindItem(holder, position);
                break;
        }
    }

    /** The view holder of a model row. */
    abstract RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent);

    /** Fills a model row; any other object type at this position fails the model cast. */
    abstract void bindItem(RecyclerView.ViewHolder holder, int position);

    /**
     * Fills the member part of a row: date, last text, badges, name and circular photo. The date
     * has the notifications' form; if parsing fails, the stack trace is printed and the relative
     * time is not set for this bind.
     */
    void bindMember(MemberViewHolder holder, String username, String thumbnail, String message, String date,
                    String accountType, String userStatus) {
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

        try {
            Date parsedDate = formatter.parse(date);
            holder.date.setReferenceTime(parsedDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.message.setText(message);

        // INVISIBLE rather than GONE keeps the badge's space, so rows line up.
        if (accountType.equals("premium")) {
            holder.premiumBadge.setVisibility(View.VISIBLE);
        } else {
            holder.premiumBadge.setVisibility(View.INVISIBLE);
        }

        if (userStatus.equals("online")) {
            holder.onlineBadge.setVisibility(View.VISIBLE);
        } else {
            holder.onlineBadge.setVisibility(View.INVISIBLE);
        }

        holder.name.setText(username);

        RequestOptions options = new RequestOptions();
        options.centerCrop();

        // Loaded as a Bitmap so the target can wrap it in a circular
        // RoundedBitmapDrawable.
        Glide.with(mContext)
                .asBitmap()
                .load(thumbnail)
                .apply(options)
                .into(new BitmapImageViewTarget(holder.thumbnail) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /** A row about a member: photo, name, last text, date and badges. */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView name;
        private final TextView message;
        private final RelativeTimeTextView date;
        private final ImageView onlineBadge;
        private final TextView premiumBadge;

        MemberViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            name = view.findViewById(R.id.name);
            message = view.findViewById(R.id.message);
            date = view.findViewById(R.id.date);
            onlineBadge = view.findViewById(R.id.online_badge);
            premiumBadge = view.findViewById(R.id.premium_badge);
        }
    }
}
