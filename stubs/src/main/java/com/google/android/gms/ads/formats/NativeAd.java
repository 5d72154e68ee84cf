// Stand-in for the Google Mobile Ads native ad base: answers the nested NativeAd.Image type
// (getDrawable()) that UnifiedNativeAd.getIcon() returns.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
