/*
 * Fetches the list of downloadable keyboard themes over HTTP and shows it in a RecyclerView, with
 * banner, interstitial and native ads around it. onCreate binds the views, then calls
 * setRetrofitApi before loadThemes, because loadThemes uses the themeApi that setRetrofitApi
 * builds. A successful response fills themesList and attaches a ThemeAdapter. loadConsoliAds then
 * splices a native ad into the same list and attaches a new adapter over it. A failed call or a
 * non-2xx reply hides the progress view and shows a retry image and a toast. The OkHttp cache
 * opened in setRetrofitApi is closed in onDestroy.
 */
package com.cylelio.urdu.english.keyboard.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.consoliads.mediation.ConsoliAds;
import com.consoliads.mediation.constants.NativePlaceholderName;
import com.consoliads.mediation.nativeads.ConsoliAdsNativeListener;
import com.consoliads.mediation.nativeads.MediatedNativeAd;
import com.cylelio.urdu.english.keyboard.R;
import com.cylelio.urdu.english.keyboard.adapters.ThemeAdapter;
import com.cylelio.urdu.english.keyboard.interfaces.ThemeApi;
import com.cylelio.urdu.english.keyboard.models.Theme;
import com.cylelio.urdu.english.keyboard.models.ThemeItem;
import com.cylelio.urdu.english.keyboard.utils.AdsHandling;
import com.cylelio.urdu.english.keyboard.utils.Config;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ThemeActivity extends AppCompatActivity implements ThemeAdapter.OnThemeDownloaded {

    RecyclerView themesRecycler;
    LinearLayout progressLayout;
    private Retrofit retrofit;
    private ThemeApi themeApi;
    private ThemeAdapter themeAdapter;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor editor;
    private Cache cache;

    /**
     * Holds the ThemeItem objects from the server and, once an ad loads, MediatedNativeAd objects
     * mixed in among them; ThemeAdapter picks each row's layout by the element's type.
     */
    ArrayList<Object> themesList;

    ThemeAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);

        AdsHandling.getInstance().loadBannerAd(this, findViewById(R.id.ad_container));
        progressLayout = findViewById(R.id.progress_layout);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        themesRecycler = findViewById(R.id.themes_recycler);
        themesRecycler.setLayoutManager(new LinearLayoutManager(this));


        setRetrofitApi();
        loadThemes();

        AdsHandling.getInstance().showInterstitial(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each activity opens its own cache on the same folder, so it is closed before the next.
        try {
            cache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void setRetrofitApi() {
        int cacheSize = 10 * 1024 * 1024; // 10 MB
        cache = new Cache(getCacheDir(), cacheSize);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Online, a max-age of 1 second makes almost every request go back to the
                    // server. Offline, only-if-cached accepts a stored response up to 604800
                    // seconds (7 days) old. If nothing is cached, OkHttp answers 504, onResponse
                    // hands that to onFailure, and onFailure shows the retry image.
                    if (Config.hasNetwork(this))
                        request = request.newBuilder().header("Cache-Control", "public, max-age=" + 1).build();
                    else
                        request = request.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7).build();


                    return chain.proceed(request);
                }).build();

        retrofit = new Retrofit.Builder()
                .baseUrl(Config.baseUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        themeApi = retrofit.create(ThemeApi.class);
    }

    private void loadThemes() {
        themeApi.getAllThemes().enqueue(new Callback<Theme>() {
            @Override
            public void onResponse(Call<Theme> call, Response<Theme> response) {
                // A non-2xx reply has no usable body here, so it is routed to onFailure with the
                // status code as the toast text, e.g. "HTTP 404".
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }

                // The list is first shown without ads so the themes appear at once; loadConsoliAds
                // later rebuilds the adapter over this same list with ads inserted.
                progressLayout.setVisibility(View.GONE);
                themesList = new ArrayList<>();
                themesList.addAll(response.body().getThemes());

                themeAdapter = new ThemeAdapter(themesList);
                themeAdapter.setOnThemeDownloaded(ThemeActivity.this);
                themesRecycler.setAdapter(themeAdapter);
                loadConsoliAds();



            }

            @Override
            public void onFailure(Call<Theme> call, Throwable t) {
                // The progress view is hidden on failure as well as on success, so the spinner
                // does not stay up when the call fails.
                findViewById(R.id.retry_img).setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ThemeActivity.this, "Network Problem: " + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadConsoliAds() {
        ConsoliAds.Instance().loadNativeAd(NativePlaceholderName.Default, this, new ConsoliAdsNativeListener() {
            @Override
            public void onNativeAdLoaded(MediatedNativeAd mediatedNativeAd) {
                if (themesList != null) {
                    // place the native ad between the themes, every five positions
                    int index = 1;
                    // The ad goes at index 1, 6, 11 and so on, leaving four themes between two
                    // ads, and the same ad object fills every slot. The bound size() / 4 is read
                    // again after each insert: with 20 themes, inserts land at 1, 6, 11 and 16,
                    // and as the list grows to 24 also at 21, for 25 rows. Fewer than 8 themes get
                    // no ad.
                    for (int i = 1; i < themesList.size() / 4; i++) {
                        if (index < themesList.size()) {
                            themesList.add(index, mediatedNativeAd);
                            index += 5;
                        }
                    }
                } else {
                    // With no list yet, the ad becomes the only row.
                    themesList = new ArrayList<>();
                    themesList.add(mediatedNativeAd);
                }

                // A fresh adapter over the grown list replaces the one from onResponse, and the
                // listener is set again because it belongs to the adapter object.
                themeAdapter = new ThemeAdapter(themesList);
                themeAdapter.setOnThemeDownloaded(ThemeActivity.this);
                themesRecycler.setAdapter(themeAdapter);

            }

            @Override
            public void onNativeAdLoadFailed() {
                // When no ad loads, the ad-free adapter from onResponse stays in place.
                Log.i("ConsoliAdsListners", "onNativeAdLoadFailed");
            }
        });
    }


    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }


    @Override
    public void onThemeDownloadComplete(ThemeItem themeItem) {
    }
}
