/*
 * Passes each banner, interstitial and native-ad request from the screens straight to the
 * ConsoliAds mediation singleton, adding no logic or state of its own; callers reach it through
 * getInstance.
 */
package com.cylelio.urdu.english.keyboard.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.consoliads.mediation.ConsoliAds;
import com.consoliads.mediation.nativeads.CANativeAdView;
import com.consoliads.mediation.nativeads.MediatedNativeAd;

/**
 * One place through which the screens show banners, interstitials and native ads.
 */
public class AdsHandling {
    private static AdsHandling instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * nothing ever clears it.
     */
    public static AdsHandling getInstance() {
        if (instance == null)
            instance = new AdsHandling();
        return instance;
    }

    public void loadBannerAd(Context context, ViewGroup container) {
        ConsoliAds.Instance().showBanner(context, container);
    }

    public void showInterstitial(Context context) {
        ConsoliAds.Instance().showInterstitial(context);
    }

    public void inflateNativeAd(Context context, MediatedNativeAd mediatedNativeAd, CANativeAdView nativeAdView) {
        ConsoliAds.Instance().showNativeAd(context, mediatedNativeAd, nativeAdView);
    }
}
