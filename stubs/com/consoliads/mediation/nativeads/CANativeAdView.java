package com.consoliads.mediation.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for the ad SDK's native-ad container, used in layouts. */
public class CANativeAdView extends FrameLayout {
    public CANativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
