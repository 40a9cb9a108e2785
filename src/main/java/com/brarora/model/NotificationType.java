/*
 * Notification kinds with numeric codes; each code here equals its ordinal, 0 through 4.
 */
package com.brarora.model;

public enum NotificationType {

    Admin_Notification(0),
    FollowRequest(1),
    FollowApproved(2),
    ReTalked(3),
    Mentioned(4);

    public int code;

    NotificationType(int code) {
        this.code = code;
    }
}
