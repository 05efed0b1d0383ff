// Local stand-in of Firebase Remote Config (FirebaseRemoteConfig) for this project.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;

/** No remote values: fetchAndActivate completes and activates nothing, so getAll holds only defaults (none are set). */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, FirebaseRemoteConfigValue> mValues = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings;

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Stored only; unlike Firebase, the fetch interval here affects nothing.
        mSettings = settings;
        return Task.forResult(null);
    }

    /** Completes; true would mean new values were activated, and there are none. */
    public Task<Boolean> fetchAndActivate() { return Task.forResult(false); }

    public Map<String, FirebaseRemoteConfigValue> getAll() { return new HashMap<>(mValues); }
}
