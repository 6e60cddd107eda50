package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Analytics client, which no registry here serves. It sends nothing
 * anywhere: it keeps the screens and events it is given, in order, for the app's run to read.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Screen names given to setCurrentScreen. */
    public final List<String> screens = new ArrayList<>();
    /** Event names given to logEvent, each paired with its parameters in eventParams. */
    public final List<String> events = new ArrayList<>();
    public final List<Bundle> eventParams = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screens.add(screenName);
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        eventParams.add(params);
    }
}
