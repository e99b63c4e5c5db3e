package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.pelbevo.weldeto.AdViewHolder;
import com.pelbevo.weldeto.NativeAdViewHolder;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewContactRequestActivity;
import com.pelbevo.weldeto.model.ContactRequest;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Mixed list of NativeAd, AdView banner and ContactRequest items, each with its own view type, as
 * in NotificationsAdapter. Any other object type fails the ContactRequest cast.
 */
public class ContactRequestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int BANNER_AD_VIEW_TYPE = 2;

    private final List<Object> contactRequestsList;
    private final Context mContext;

    public ContactRequestsAdapter(Context context, List<Object> contactRequests) {
        mContext = context;
        contactRequestsList = contactRequests;
    }

    @Override
    public int getItemCount() {
        return contactRequestsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object recyclerViewItem = contactRequestsList.get(position);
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
                View layoutView = inflater.inflate(R.layout.contact_request_cell_view, parent, false);
                return new ContactRequestsAdapter.MyViewHolder(layoutView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                NativeAd nativeAd = (NativeAd) contactRequestsList.get(position);
                NativeAdViewHolder.populateNativeAdView(nativeAd, (NativeAdView) holder.itemView.findViewById(R.id.ad_view));
                break;
            // An AdView can have only one parent, so it is taken from the container that held it
            // before and this container is emptied first.
            case BANNER_AD_VIEW_TYPE:
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                AdView adView = (AdView) contactRequestsList.get(position);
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
                MyViewHolder myViewHolder = (MyViewHolder) holder;
                final ContactRequest contactRequest = (ContactRequest) contactRequestsList.get(position);
                // Same date form as the notifications. If parsing fails, the stack trace is
                // printed and the relative time is not set for this bind.
                SimpleDateFormat formatter =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

                try {
                    Date date = formatter.parse(contactRequest.getDate());
                    myViewHolder.date.setReferenceTime(date.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                myViewHolder.message.setText(contactRequest.getMessage());

                // INVISIBLE rather than GONE keeps the badge's space, so rows line up.
                if (contactRequest.getAccountType().equals("premium")) {
                    myViewHolder.premiumBadge.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.premiumBadge.setVisibility(View.INVISIBLE);
                }

                if (contactRequest.getUserStatus().equals("online")) {
                    myViewHolder.onlineBadge.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.onlineBadge.setVisibility(View.INVISIBLE);
                }

                myViewHolder.name.setText(contactRequest.getUsername());

                RequestOptions options = new RequestOptions();
                options.centerCrop();

                // Loaded as a Bitmap so the target can wrap it in a circular
                // RoundedBitmapDrawable.
                Glide.with(mContext)
                        .asBitmap()
                        .load(contactRequest.getThumbnail())
                        .apply(options)
                        .into(new BitmapImageViewTarget(myViewHolder.thumbnail) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                myViewHolder.thumbnail.setImageDrawable(circularBitmapDrawable);
                            }
                        });

                // Tapping a request opens it, passing the requester's "username" and "id"
                // extras, where it can be accepted or refused.
                myViewHolder.itemView.setOnClickListener((v) -> {
                    Intent viewRequest = new Intent(v.getContext(), ViewContactRequestActivity.class);
                    viewRequest.putExtra("username", contactRequest.getUsername());
                    viewRequest.putExtra("id", contactRequest.getId());
                    v.getContext().startActivity(viewRequest);
                });
                break;
        }
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView name;
        private final TextView message;
        private final RelativeTimeTextView date;
        private final ImageView onlineBadge;
        private final TextView premiumBadge;

        MyViewHolder(View view) {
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
