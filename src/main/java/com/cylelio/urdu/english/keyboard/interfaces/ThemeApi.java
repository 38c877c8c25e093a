package com.cylelio.urdu.english.keyboard.interfaces;

import com.cylelio.urdu.english.keyboard.models.Theme;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The remote theme catalogue, relative to the base URL of Config.baseUrl().
 */
public interface ThemeApi {
    /**
     * Relative path. Retrofit rejects a base URL that does not end in a slash.
     */
    @GET("themes.json")
    Call<Theme> getAllThemes();
}
