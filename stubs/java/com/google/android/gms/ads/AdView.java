/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not served here): a banner that fills at
 * once with the word "Ad" when loadAd is called.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private TextView adText;

    public AdView(Context context) {
        super(context);

        init(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {

        adText = new TextView(context);
        adText.setText("Ad");
        adText.setTextColor(Color.DKGRAY);
        adText.setBackgroundColor(Color.LTGRAY);
        adText.setGravity(Gravity.CENTER);
        adText.setMinHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
        // Shown once an ad is loaded.
        adText.setVisibility(View.GONE);
        addView(adText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // The stand-in has one look whatever the size and the unit.
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {

        adText.setVisibility(View.VISIBLE);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
