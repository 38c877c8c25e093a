package com.cylelio.urdu.english.keyboard.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class Config {

    /**
     * Base URL of the theme catalogue, its thumbnails and archives. The system property
     * themes.base.url points it elsewhere, for instance at the stub catalogue on this machine.
     */
    public static String baseUrl() {
        // The property is read on every call, so setting it takes effect on the next call.
        return System.getProperty("themes.base.url", "https://keyboard-themes.example/best_apps/");
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and a network that is still
        // connecting counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The folder name of the applied theme, "" when none. Kept in the default preferences beside
     * custom_theme and theme_saved.
     */
    public static String getThemeApplied(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("theme_applied", "");
    }

    public static void setThemeApplied(Context context, String themeFolderName) {
        // apply writes to disk later, but the in-memory value changes at once, so a following
        // getThemeApplied already sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme_applied", themeFolderName).apply();
    }
}
