// Local stand-in of Firebase Remote Config (FirebaseRemoteConfigValue) for this project.
package com.google.firebase.remoteconfig;

/**
 * Only asBoolean; Firebase also offers asString, asLong and asDouble.
 */
public interface FirebaseRemoteConfigValue {
    boolean asBoolean();
}
