/* Stand-in for Google Mobile Ads' AdView: a plain grey banner-sized view; no ad is fetched. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdRequest lastRequest;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Only stores the request; the real AdView fetches and shows an ad.
        this.lastRequest = request;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightDp = adSize != null ? adSize.getHeight() : 0;
        float density = getResources().getDisplayMetrics().density;
        int height = Math.round(heightDp * density);
        setMeasuredDimension(width, height);
    }
}
