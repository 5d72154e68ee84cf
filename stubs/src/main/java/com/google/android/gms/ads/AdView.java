// Stand-in for the Google Mobile Ads banner view: a plain FrameLayout that layouts can hold.
// loadAd reports onAdLoaded when a fill is left (MobileAds.fillAds), else onAdFailedToLoad;
// resume, pause and destroy do nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private String adUnitId;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Nothing checks that the ad unit id and size are set, while the real AdView throws
     * IllegalStateException when either is missing.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = MobileAds.takeFill();
        MobileAds.post(() -> MobileAds.reportLoad(adListener, filled));
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
