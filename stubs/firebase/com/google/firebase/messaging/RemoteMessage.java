// Stand-in for Firebase Cloud Messaging, which no registry serves: only what com.brarora.fcm calls.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A received message: sender, data payload and an optional notification payload.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** With a null title and body the message is data-only, so getNotification() returns null. */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        this.from = from;
        this.data = data;
        this.notification = title == null && body == null ? null : new Notification(title, body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        /** The stand-in carries no icon. */
        public String getIcon() {
            return null;
        }

        /** The stand-in carries no sound. */
        public String getSound() {
            return null;
        }
    }
}
