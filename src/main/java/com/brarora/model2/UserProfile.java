/*
 * Gson- and Parcel-backed profile page: a nested UserInfo, the user's Talk list, talk, following,
 * follower and retalk totals, and a follow status. The Parcel layout is the UserInfo value, then a
 * flag byte and the optional talk list, then five integers. The constructor must read them in that
 * same order.
 */
package com.brarora.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserProfile implements Parcelable {
    @SerializedName("UserInfo")
    @Expose
    private UserInfo userInfo;
    @SerializedName("UserTalks")
    @Expose
    private List<Talk> userTalks = null;
    @SerializedName("TalkCount")
    @Expose
    private int talkCount;
    @SerializedName("FollowingCount")
    @Expose
    private int followingCount;
    @SerializedName("FollowerCount")
    @Expose
    private int followerCount;
    @SerializedName("RetalkCount")
    @Expose
    private int retalkCount;
    @SerializedName("FollowStatus")
    @Expose
    private int followStatus;

    protected UserProfile(Parcel in) {
        // readValue returns the nested UserInfo or null, matching writeValue below, and needs
        // UserInfo's class loader to find its CREATOR.
        userInfo = (UserInfo) in.readValue(UserInfo.class.getClassLoader());
        // A leading flag byte tells whether the list was written
        if (in.readByte() == 0x01) {
            userTalks = new ArrayList<Talk>();
            // Each Talk inside is rebuilt by its own CREATOR, which in turn restores its nested
            // TalkResponse.
            in.readList(userTalks, Talk.class.getClassLoader());
        } else {
            userTalks = null;
        }
        // The counts come after the list, so they can only be read once the list has been
        // consumed.
        talkCount = in.readInt();
        followingCount = in.readInt();
        followerCount = in.readInt();
        retalkCount = in.readInt();
        followStatus = in.readInt();
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Only retalk count, talk count and follow status have setters; the following and follower
     * counts change only through a new reply or Parcel.
     */
    public void setRetalkCount(int retalkCount) {
        this.retalkCount = retalkCount;
    }

    public void setTalkCount(int talkCount) {
        this.talkCount = talkCount;
    }

    public List<Talk> getUserTalks() {
        return userTalks;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public int getTalkCount() {
        return talkCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getRetalkCount() {
        return retalkCount;
    }

    public int getFollowStatus() {
        return followStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(userInfo);
        if (userTalks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(userTalks);
        }
        dest.writeInt(talkCount);
        dest.writeInt(followingCount);
        dest.writeInt(followerCount);
        dest.writeInt(retalkCount);
        dest.writeInt(followStatus);
    }
}
