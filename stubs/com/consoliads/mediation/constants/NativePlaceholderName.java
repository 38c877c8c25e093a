package com.consoliads.mediation.constants;

/** Stand-in for the ad SDK's native-ad placements. */
public enum NativePlaceholderName {
    Default
}
