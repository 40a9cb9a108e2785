/*
 * Builds and posts high-priority notifications. showNotification assembles a NotificationCompat
 * notification with default sound, vibration and lights, a big-text style and auto-cancel. It then
 * hands the notification to postNotification, which posts it through the system
 * NotificationManager.
 */
package com.brarora.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brarora.R;
import com.brarora.activity.HomeActivity;

public class NotificationHelper {

    /**
     * Only the ISNOTIFICATION extra is set; the other arguments do not reach the intent.
     */
    public static Intent createHomeIntent(Context context, int tablePrimaryId, String name, int role, int status) {
        Intent mainActivityIntent = new Intent(context, HomeActivity.class);
        mainActivityIntent.putExtra("ISNOTIFICATION", true);
        return mainActivityIntent;
    }

    private static void postNotification(Context context,
                                         Notification notification, int notificationId) {
        NotificationManager notificationManager = ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE));
        assert notificationManager != null;
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notificationManager.notify(notificationId, notification);
    }

    public static void showNotification(Context context, String title, String message,
                                        PendingIntent pendingIntent, int status) {
        Notification mNotification = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setNumber(status)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title))
                .setAutoCancel(true)
                .build();
        // status doubles as the id: two messages with status 3 leave one notification, the second,
        // while statuses 3 and 4 show side by side.
        postNotification(context, mNotification, status);
    }


}
