package com.consoliads.mediation.nativeads;

/** Stand-in for the ad SDK's native-ad callbacks. */
public abstract class ConsoliAdsNativeListener {
    public void onNativeAdLoaded(MediatedNativeAd mediatedNativeAd) {
    }

    public void onNativeAdLoadFailed() {
    }
}
