/*
 * Lists notifications mixed with native and banner ads in one RecyclerView. The list holds plain
 * objects: NativeAd and AdView entries are ads, and any other entry is treated as a Notification.
 * getItemViewType picks a view type from the entry's class and, for notifications, from the
 * "flash" type. onCreateViewHolder inflates the matching layout and onBindViewHolder fills it.
 * Notification rows show a relative time, a circular thumbnail and badges, and open the sender's
 * profile when tapped.
 */
package com.pelbevo.weldeto.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.pelbevo.weldeto.ViewProfileActivity;
import com.pelbevo.weldeto.model.Notification;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in both create and bind. FLASH
     * changes only the layout; its rows bind like ordinary ones.
     */
    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    private static final int BANNER_AD_VIEW_TYPE = 2;
    private static final int FLASH = 100;

    /**
     * Entries are NativeAd, AdView or Notification; an entry of any other class makes
     * getItemViewType throw ClassCastException.
     */
    private final List<Object> notificationsList;
    private final Context mContext;

    /**
     * The context serves Glide requests and supplies resources for the circular thumbnail
     * drawable.
     */
    public NotificationsAdapter(Context context, List<Object> notifications) {
        mContext = context;
        notificationsList = notifications;
    }

    @Override
    public int getItemCount() {
        return notificationsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object recyclerViewItem = notificationsList.get(position);
        if (recyclerViewItem instanceof NativeAd) {
            return UNIFIED_NATIVE_AD_VIEW_TYPE;
        } else if (recyclerViewItem instanceof AdView) {
            return BANNER_AD_VIEW_TYPE;
        } else {
            // Reaching here means the entry is neither ad type, so it is cast straight to
            // Notification.
            Notification notification = (Notification) notificationsList.get(position);
            if (notification.getType().equals("flash")) {
                return FLASH;
            }
        }
        // A notification whose type is anything other than "flash" gets the ordinary row.
        return MENU_ITEM_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The flash layout and the ordinary layout both back MyViewHolder, so both must contain
        // every id its constructor looks up.
        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                View unifiedNativeLayoutView = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.ad_unified,
                        parent, false);
                return new NativeAdViewHolder(unifiedNativeLayoutView);
            case BANNER_AD_VIEW_TYPE:
                View bannerLayoutView = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.banner_ad_container,
                        parent, false);
                return new AdViewHolder(bannerLayoutView);
            case FLASH:
                View flashLayoutView = inflater.inflate(R.layout.notification_cell_flash, parent, false);
                return new NotificationsAdapter.MyViewHolder(flashLayoutView);
            case MENU_ITEM_VIEW_TYPE:
            default:
                View layoutView = inflater.inflate(R.layout.notification_cell_view, parent, false);
                return new NotificationsAdapter.MyViewHolder(layoutView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // FLASH has no case of its own here and falls to default, so it shares the ordinary
        // binding.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                NativeAd nativeAd = (NativeAd) notificationsList.get(position);
                // The view with id ad_view inside the unified ad layout must be a NativeAdView.
                populateNativeAdView(nativeAd, holder.itemView.findViewById(R.id.ad_view));
                break;
            case BANNER_AD_VIEW_TYPE:
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                AdView adView = (AdView) notificationsList.get(position);
                // A View can have only one parent. So the card is emptied of any banner a recycled
                // holder still holds, and the AdView is detached from its last container before it
                // is added here.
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
                final Notification notification = (Notification) notificationsList.get(position);
                // The pattern needs an RFC 822 offset such as +0200 right after the seconds. A
                // date in another form fails to parse: the trace is printed and the view keeps
                // whatever reference time it had.
                SimpleDateFormat formatter =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

                String dateStr = notification.getDate();

                try {
                    Date date = formatter.parse(dateStr);
                    myViewHolder.date.setReferenceTime(date.getTime());

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (notification.getType().equals("flash")) {
                    myViewHolder.description.setText(R.string.flash_notify);
                } else {
                    myViewHolder.description.setText(R.string.view_notify);
                }

                // Only the exact account type "premium" shows the premium badge, and only the
                // status "online" shows the online badge.
                if (notification.getAccountType().equals("premium")) {
                    myViewHolder.premiumBadge.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space in the row's layout.
                    myViewHolder.premiumBadge.setVisibility(View.INVISIBLE);
                }

                if (notification.getStatus().equals("online")) {
                    myViewHolder.onlineBadge.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.onlineBadge.setVisibility(View.INVISIBLE);
                }

                myViewHolder.name.setText(notification.getUsername());

                RequestOptions options = new RequestOptions();
                options.centerCrop();

                // The bitmap is center-cropped, then setResource wraps it in a
                // RoundedBitmapDrawable marked circular. The thumbnail therefore shows as a circle
                // instead of the plain bitmap.
                Glide.with(mContext)
                        .asBitmap()
                        .load(notification.getThumbnail())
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

                // Opens the profile screen, passing the notification's id and username as the "id"
                // and "username" extras.
                myViewHolder.itemView.setOnClickListener((v) -> {
                    Intent viewProfile = new Intent(v.getContext(), ViewProfileActivity.class);
                    viewProfile.putExtra("id", notification.getId());
                    viewProfile.putExtra("username", notification.getUsername());
                    v.getContext().startActivity(viewProfile);
                });
                break;
        }
    }

    /**
     * Copies the ad's headline, body and call to action into the views the NativeAdView has
     * registered. requireNonNull throws NullPointerException if any needed view is unregistered.
     * Icon, price, store and advertiser are made INVISIBLE, keeping their space, when the ad lacks
     * them. setNativeAd is called last, after every asset view is filled.
     */
    static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());
        ((TextView) Objects.requireNonNull(adView.getBodyView())).setText(nativeAd.getBody());
        ((Button) Objects.requireNonNull(adView.getCallToActionView())).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    /**
     * Holds the views of both notification layouts; description is found under the
     * about_me_card_title id.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView name;
        private final TextView description;
        private final RelativeTimeTextView date;
        private final ImageView onlineBadge;
        private final TextView premiumBadge;

        MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.about_me_card_title);
            date = view.findViewById(R.id.date);
            onlineBadge = view.findViewById(R.id.online_badge);
            premiumBadge = view.findViewById(R.id.premium_badge);
        }
    }
}
