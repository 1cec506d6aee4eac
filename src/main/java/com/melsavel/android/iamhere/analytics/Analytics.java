/*
 * Keeps one FirebaseAnalytics instance per process; the synchronized getter creates it from the
 * first caller's context and returns it after that.
 */
package com.melsavel.android.iamhere.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

class Analytics {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static synchronized FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return mFirebaseAnalytics;
    }
}
