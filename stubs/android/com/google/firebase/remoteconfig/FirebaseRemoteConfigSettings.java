// Local stand-in of Firebase Remote Config (FirebaseRemoteConfigSettings) for this project.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final long mMinimumFetchInterval;

    private FirebaseRemoteConfigSettings(long minimumFetchInterval) { mMinimumFetchInterval = minimumFetchInterval; }

    public long getMinimumFetchIntervalInSeconds() { return mMinimumFetchInterval; }

    public static class Builder {
        private long mMinimumFetchInterval = 43200L;

        /**
         * Takes any value, even a negative one, which Firebase's builder rejects with
         * IllegalArgumentException.
         */
        public Builder setMinimumFetchIntervalInSeconds(long seconds) { mMinimumFetchInterval = seconds; return this; }

        public FirebaseRemoteConfigSettings build() { return new FirebaseRemoteConfigSettings(mMinimumFetchInterval); }
    }
}
