// Stand-in for the Google Mobile Ads native ad: the plain ad that a filled native load hands to
// its OnUnifiedNativeAdLoadedListener. It answers fixed texts for headline, body, call to action
// and advertiser, and no icon (getIcon() is null).
package com.google.android.gms.ads.formats;

public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public UnifiedNativeAd() {
    }

    /**
     * This is fixed text, while the real ad returns the headline the ad network served.
     */
    public String getHeadline() {
        return "Stand-in ad";
    }

    public String getBody() {
        return "An ad of the stand-in ad service";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getAdvertiser() {
        return "Stand-in advertiser";
    }

    public NativeAd.Image getIcon() {
        return null;
    }
}
