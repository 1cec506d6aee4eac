package com.melsavel.android.iamhere.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit API for the push server. The server's address is the setting
 * iamhere.api.url (ending in "/"); the API is built again only when that setting changes.
 * Answers are handed to the callbacks on the main thread, where the callers touch their views.
 */
public class RetrofitApiHelper {
    private static String baseUrl;
    private static RetrofitAPI retrofitAPI;

    public static synchronized RetrofitAPI getRetrofitAPI() {
        String url = System.getProperty("iamhere.api.url", "http://localhost:8080/");
        if (retrofitAPI == null || !url.equals(baseUrl)) {
            retrofitAPI = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(RetrofitAPI.class);
            baseUrl = url;
        }
        return retrofitAPI;
    }
}
