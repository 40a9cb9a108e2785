/*
 * Gson- and Parcel-backed record of a user who retalked a post: id, username, full name, profile
 * image link, an integer status and an is-me flag. The Parcel constructor and writeToParcel must
 * move the six fields in the same order, because a Parcel is read by position, not by name.
 */
package com.brarora.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RetalkUser implements Parcelable {
    @SerializedName("Id")
    @Expose
    private int userId;
    @SerializedName("UserName")
    @Expose
    private String userName;
    @SerializedName("FullName")
    @Expose
    private String fullName;
    @SerializedName("ProfileImageLink")
    @Expose
    private String profileImageLink;
    @SerializedName("Status")
    @Expose
    private int status;
    @SerializedName("IsMe")
    @Expose
    private boolean isMe;

    protected RetalkUser(Parcel in) {
        userId = in.readInt();
        userName = in.readString();
        fullName = in.readString();
        profileImageLink = in.readString();
        status = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        isMe = in.readByte() != 0;
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR to rebuild single
     * instances and arrays from a Parcel.
     */
    public static final Creator<RetalkUser> CREATOR = new Creator<RetalkUser>() {
        @Override
        public RetalkUser createFromParcel(Parcel in) {
            return new RetalkUser(in);
        }

        @Override
        public RetalkUser[] newArray(int size) {
            return new RetalkUser[size];
        }
    };

    public String getUserName() {
        return userName;
    }

    /**
     * status is the one field with a setter, so it can change locally without a new reply.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfileImageLink() {
        return profileImageLink;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMe() {
        return isMe;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(fullName);
        dest.writeString(profileImageLink);
        dest.writeInt(status);
        dest.writeByte((byte) (isMe ? 1 : 0));
    }
}
