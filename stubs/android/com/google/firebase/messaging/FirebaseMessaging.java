// Local stand-in of Firebase Cloud Messaging (FirebaseMessaging) for this project; there is no messaging service.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** Fails: no messaging service is reachable. */
    public Task<Void> subscribeToTopic(String topic) {
        // Unlike Firebase, which subscribes over the network, this task always fails.
        return Task.forException(new IllegalStateException("Messaging is not available"));
    }
}
