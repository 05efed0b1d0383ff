// Local stand-in of Firebase Analytics (FirebaseAnalytics) for this project; it records nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public void setAnalyticsCollectionEnabled(boolean enabled) {}

    public void logEvent(String name, Bundle params) {}
}
