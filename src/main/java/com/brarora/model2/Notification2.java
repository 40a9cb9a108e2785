/*
 * Gson model of one notification entry: its row key, display text, a numeric status, and the
 * sender's username and profile image link, each exposed by a getter.
 */
package com.brarora.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification2 {
    @SerializedName("TablePrimaryID")
    @Expose
    private String tablePrimaryId;
    @SerializedName("NotificationText")
    @Expose
    private String notificationText;
    @SerializedName("NotificationStatus")
    @Expose
    private int notificationStatus;
    @SerializedName("ProfileImageLink")
    @Expose
    private String profileImageLink;
    @SerializedName("Username")
    @Expose
    private String username;

    public Notification2() {
    }

    public String getTablePrimaryId() {
        return tablePrimaryId;
    }

    /**
     * The only setter, so the text is the one field a caller can change after Gson fills the
     * object.
     */
    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public int getNotificationStatus() {
        return notificationStatus;
    }

    public String getProfileImageLink() {
        return profileImageLink;
    }

    public String getUsername() {
        return username;
    }
}
