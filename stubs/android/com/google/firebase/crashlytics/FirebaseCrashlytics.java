// Local stand-in of Firebase Crashlytics (FirebaseCrashlytics) for this project; it records nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {}

    public void recordException(Throwable throwable) {}

    public void log(String message) {}
}
