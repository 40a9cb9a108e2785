// Stand-in for Firebase Cloud Messaging, which no registry serves: only what com.brarora.fcm calls.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Keeps one device token: the one set with setToken, else a generated one.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // Never null in this stub, unlike Firebase's getToken, which returns null while no token
        // is available yet.
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }

    public synchronized void setToken(String token) {
        this.token = token;
    }
}
