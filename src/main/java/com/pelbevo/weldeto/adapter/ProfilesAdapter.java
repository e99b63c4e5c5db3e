/*
 * Binds a list of Profile entries to RecyclerView cards and supplies Glide preload requests for
 * their thumbnails. The constructor reads the stored account type once and builds two reusable
 * Glide request templates. onCreateViewHolder inflates a grid or list card, and onBindViewHolder
 * fills in the text, badges and image and sets a tap listener. On a tap, a "free" account first
 * loads and shows an interstitial ad, and the profile screen starts when that ad is dismissed,
 * fails to show or fails to load; any other account type opens the profile at once.
 * getPreloadItems and getPreloadRequestBuilder feed a ListPreloader one profile per adapter
 * position.
 */
package com.pelbevo.weldeto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.pelbevo.weldeto.GlideApp;
import com.pelbevo.weldeto.GlideRequest;
import com.pelbevo.weldeto.GlideRequests;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewProfileActivity;
import com.pelbevo.weldeto.model.Profile;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.List;

public class ProfilesAdapter extends RecyclerView.Adapter<ProfilesAdapter.MyViewHolder> implements ListPreloader.PreloadModelProvider<Profile> {

    /**
     * Holds the views of one card, each looked up once when the item view is inflated;
     * premiumBadge is only touched while binding in grid mode.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title, count;
        ImageView thumbnail;
        TextView premiumBadge;
        ImageView onlineBadge;
        ProgressBar progressBar;

        MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            count = view.findViewById(R.id.count);
            thumbnail = view.findViewById(R.id.thumbnail);
            premiumBadge = view.findViewById(R.id.premium_badge);
            onlineBadge = view.findViewById(R.id.online_badge);
            progressBar = view.findViewById(R.id.progress);
        }
    }


    /**
     * Holds the interstitial from the latest load, shared by all taps; it is set when an ad loads
     * and cleared once that ad has shown or a load has failed.
     */
    private InterstitialAd mInterstitialAd;
    private final Context mContext;
    private final List<Profile> profileList;
    /**
     * Picks both the card layout and whether the premium badge is set; as a boxed Boolean it is
     * unboxed at each check, so null would throw NullPointerException.
     */
    private final Boolean displayGrid;
    /**
     * Read once from shared preferences, with "free" when nothing is stored, so a later change of
     * account type is not seen by this adapter.
     */
    private final String userAccountType;
    private final GlideRequest<Drawable> fullRequest;
    private final GlideRequest<Drawable> thumbRequest;

    public ProfilesAdapter(Context mContext, List<Profile> profilesList, Boolean displayGrid) {
        this.mContext = mContext;
        this.profileList = profilesList;
        this.displayGrid = displayGrid;
        SharedPreferences userDetails = mContext.getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        userAccountType = userDetails.getString("accountType", "free");

        GlideRequests glideRequests = GlideApp.with(mContext);

        // Full-size template, centre-cropped with a grey placeholder; only
        // getPreloadRequestBuilder uses it.
        fullRequest = glideRequests
                .asDrawable()
                .centerCrop()
                .placeholder(new ColorDrawable(Color.GRAY));

        // Thumbnail template that keeps the original downloaded data in the disk cache and
        // cross-fades into view.
        thumbRequest = glideRequests
                .asDrawable()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transition(DrawableTransitionOptions.withCrossFade());
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        if (displayGrid) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_card_grid, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_card, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Profile profile = profileList.get(position);

        holder.title.setText(profile.getName());
        // The format string gets the age first and then the city name, so the placeholders in
        // profile_card_subtitle must follow that order.
        holder.count.setText(String.format(mContext.getString(R.string.profile_card_subtitle), profile.getAge(), profile.getCityName()));

        if (profile.getStatus().equals("online")) {
            holder.onlineBadge.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space so the card layout does not shift, and it resets a
            // recycled holder that last showed an online profile.
            holder.onlineBadge.setVisibility(View.INVISIBLE);
        }

        // Only grid cards set the premium badge; in list mode the badge view is left as inflated.
        if (displayGrid) {
            if (profile.getAccountType().equals("premium")) {
                holder.premiumBadge.setVisibility(View.VISIBLE);
            } else {
                holder.premiumBadge.setVisibility(View.INVISIBLE);
            }
        }

        // Loads with plain Glide and the bg_temp placeholder rather than the templates; loading
        // into the same ImageView replaces the request a recycled holder had before.
        Glide.with(mContext)
                .load(profile.getThumbnail()).placeholder(R.drawable.bg_temp)
                .into(holder.thumbnail);

        // The listener is replaced on each bind so a recycled holder opens the profile now bound
        // to it. Each tap has its own intent, so a tap made while an earlier ad is pending opens
        // its own profile.
        holder.thumbnail.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, ViewProfileActivity.class);
            intent.putExtra("id", profile.getId());
            intent.putExtra("username", profile.getName());

            // Only the exact value "free" gets an ad; "premium" or any other stored value opens
            // the profile directly.
            if (userAccountType.equals("free")) {
                AdRequest adRequest = new AdRequest.Builder().build();
                String adUnitId = "ca-app-pub-0000000000000000/1111111111";

                // A new ad is requested on every tap, so the profile opens only from one of the
                // callbacks below once loading ends.
                InterstitialAd.load(mContext, adUnitId, adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mContext.startActivity(intent);
                                Log.d("TAG", "The ad was dismissed.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError err) {
                                mContext.startActivity(intent);
                                Log.d("TAG", "The ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Dropped once shown, so the field never keeps an ad that has
                                // already been displayed.
                                mInterstitialAd = null;
                                Log.d("TAG", "The ad was shown.");
                            }
                        });

                        // The cast needs the adapter to have been built with an Activity context;
                        // any other Context throws ClassCastException here.
                        mInterstitialAd.show((Activity) mContext);

                        Log.i("PROFILE", "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.i("PROFILE", loadAdError.getMessage());

                        // A failed load still opens the profile, so the tap is never lost.
                        mContext.startActivity(intent);
                        mInterstitialAd = null;
                    }
                });
            } else {
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return profileList.size();
    }

    @NonNull
    @Override
    public List<Profile> getPreloadItems(int position) {
        // Returns a one-element view of the list, for example position 3 gives only item 3;
        // position + 1 must not exceed the list size.
        return profileList.subList(position, position + 1);
    }

    @Override
    @NonNull
    public RequestBuilder<Drawable> getPreloadRequestBuilder(@NonNull Profile profile) {
        // The same thumbnail URL is requested twice: the disk-cached cross-fading request serves
        // as the thumbnail of the centre-cropped full request.
        return fullRequest
                .thumbnail(thumbRequest.load(profile.getThumbnail()))
                .load(profile.getThumbnail());
    }

}
