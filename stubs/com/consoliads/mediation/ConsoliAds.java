package com.consoliads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.consoliads.mediation.constants.NativePlaceholderName;
import com.consoliads.mediation.nativeads.CANativeAdView;
import com.consoliads.mediation.nativeads.ConsoliAdsNativeListener;
import com.consoliads.mediation.nativeads.MediatedNativeAd;

/**
 * Stand-in for the ad mediation SDK, an ad service that is not rebuilt here. A native-ad load
 * answers on the main thread with a new MediatedNativeAd; banners, interstitials and native ads
 * show nothing.
 */
public class ConsoliAds {
    private static final ConsoliAds INSTANCE = new ConsoliAds();

    public static ConsoliAds Instance() {
        return INSTANCE;
    }

    public void loadNativeAd(NativePlaceholderName placeholderName, Activity activity, ConsoliAdsNativeListener listener) {
        loadNativeAd(activity, listener);
    }

    public void loadNativeAd(Activity activity, ConsoliAdsNativeListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(new MediatedNativeAd()));
    }

    public void showBanner(Context context, ViewGroup container) {
    }

    public void showInterstitial(Context context) {
    }

    public void showNativeAd(Context context, MediatedNativeAd nativeAd, CANativeAdView nativeAdView) {
    }
}
