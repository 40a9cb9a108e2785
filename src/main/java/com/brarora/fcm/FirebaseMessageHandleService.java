/*
 * Turns incoming FCM messages into system notifications that open HomeActivity. onMessageReceived
 * logs the sender and every data entry, parses the numeric fields from the data map and takes the
 * title and body from the notification payload. It posts the notification only while SessionHelper
 * reports a logged-in session, through NotificationHelper.showNotification.
 */
package com.brarora.fcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brarora.activity.HomeActivity;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;

import java.util.Map;

public class FirebaseMessageHandleService extends FirebaseMessagingService {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent;
     * each new message replaces that intent's extras with its own.
     */
    private void showNotification(Context context, int tablePrimaryId, String name,
                                  String title, int role, int status, String message) {
        Intent mainActivityIntent = new Intent(context, HomeActivity.class);
        mainActivityIntent.putExtra("ISNOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // NotificationHelper uses status both as the notification id and as its number.
        NotificationHelper.showNotification(context, title, message, pendingIntent, status);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtils.logMessage("From: " + remoteMessage.getFrom());
        Map<String, String> map = remoteMessage.getData();
        for (String key : map.keySet()) {
            AppUtils.logMessage("FIRE " + key + " = " + map.get(key));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AppUtils.logMessage("FIRE1 " + remoteMessage.getNotification().getTitle());
            AppUtils.logMessage("FIRE1 " + remoteMessage.getNotification().getBody());
            AppUtils.logMessage("FIRE1 " + remoteMessage.getNotification().getIcon());
            AppUtils.logMessage("FIRE1 " + remoteMessage.getNotification().getSound());
        }
        // Integer.valueOf throws NumberFormatException for a missing key (null) or a non-numeric
        // value, so a message lacking TablePrimaryID, Role or NotificationStatus fails here before
        // any notification is shown, logged in or not.
        int tableId = Integer.valueOf(map.get("TablePrimaryID"));
        String name = map.get("Name");
        int role = Integer.valueOf(map.get("Role"));
        int status = Integer.valueOf(map.get("NotificationStatus"));
        // Title and message come from the notification payload; a data-only message has none.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String message = notification != null ? notification.getBody() : null;
        // When no session is active, the message is only logged.
        if (SessionHelper.isLoggedIn())
            showNotification(this, tableId, name, title, role, status, message);
    }
}
