package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, whose served versions need AndroidX: it only records the events
 * it is given, in order.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** The events logged so far: name and parameters. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Kept in memory only; Firebase itself uploads events.
        events.add(Pair.create(name, params));
    }
}
