package com.melsavel.android.iamhere.commercials;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application. Holds its own instance and the one Volley request queue that the ads
 * feed goes through.
 */
public class VolleyApplication extends Application {
    private static VolleyApplication sInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static VolleyApplication getInstance() {
        return sInstance;
    }

    /**
     * Created on first use, so a run that never asks for the feed starts no network threads.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }
}
