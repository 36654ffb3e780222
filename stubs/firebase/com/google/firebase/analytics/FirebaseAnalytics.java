package com.google.firebase.analytics;

/*
 * Stand-in for the analytics service, which no registry here serves. It keeps the calls the app
 * makes and writes each event to the app's log instead of sending it.
 */

import android.content.Context;
import android.os.Bundle;

import com.prireria.logic.logger.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    public static class Param {
        public static final String VALUE = "value";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Logs the event name and its parameters; params may be null.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("event: ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(", ").append(key).append('=').append(params.get(key));
            }
        }
        Log.d(TAG, sb.toString());
    }
}
