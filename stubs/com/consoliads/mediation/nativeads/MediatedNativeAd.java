package com.consoliads.mediation.nativeads;

/** Stand-in for a loaded native ad of the ad SDK; it carries nothing. */
public class MediatedNativeAd {
}
