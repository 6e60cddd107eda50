/*
 * Sends custom events to Firebase Analytics through one lazily created instance. Call getInstance
 * before trackEvent, because getInstance is the only place the shared static FirebaseAnalytics
 * handle is set.
 */
package com.quavaren.fleetstar.support;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class CustomLogEvents {

    private final String CATEGORY = "CATEGORY";
    private final String ACTION = "ACTION";
    private final String EVENT_NAME = "EVENT_NAME";
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static CustomLogEvents getInstance(Context context) {
        if (instance == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            instance = new CustomLogEvents();
        }
        return instance;
    }

    private static CustomLogEvents instance;

    private CustomLogEvents() {
    }

    /**
     * Puts the three strings into one Bundle under the CATEGORY, ACTION and EVENT_NAME keys and
     * logs them all as one "select_content" event, so only the parameters tell events apart.
     */
    public void trackEvent(String category,String action,String eventName){
        Bundle bundle = new Bundle();
        bundle.putString(CATEGORY, category);
        bundle.putString(ACTION, action);
        bundle.putString(EVENT_NAME, eventName);
        mFirebaseAnalytics.logEvent("select_content", bundle);
    }

}
