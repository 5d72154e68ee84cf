// Stand-in for the Google Mobile Ads native media view: a plain FrameLayout that layouts can
// hold. It shows nothing by itself.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
