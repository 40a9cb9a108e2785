/*
 * Gson- and Parcel-backed profile of a user: name, string id, email, integer role, display fields,
 * privacy switches and a block flag. It travels through a Parcel as a Parcelable, and toString
 * renders it as a JSON object string that uses the reply's key names. The Parcel constructor and
 * writeToParcel must keep one field order, because a Parcel is read by position.
 */
package com.brarora.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {
    @SerializedName("UserName")
    @Expose
    private String userName;
    /**
     * Held as a String here, while RetalkUser maps its Id as an int.
     */
    @SerializedName("UserId")
    @Expose
    private String userId;
    @SerializedName("Email")
    @Expose
    private String email;
    @SerializedName("Role")
    @Expose
    private int role;
    @SerializedName("FullName")
    @Expose
    private String fullName;
    @SerializedName("ProfileImageLink")
    @Expose
    private String profileImageLink;
    @SerializedName("BestTalker")
    @Expose
    private String bestTalker;
    @SerializedName("Location")
    @Expose
    private String location;
    @SerializedName("Bio")
    @Expose
    private String bio;
    @SerializedName("CanFollow")
    @Expose
    private boolean canFollow;
    @SerializedName("CanSearch")
    @Expose
    private boolean canSearch;
    /**
     * whoCanMention and whoCanView are raw integer levels from the reply; this class attaches no
     * meaning to their values.
     */
    @SerializedName("WhoCanMention")
    @Expose
    private int whoCanMention;
    @SerializedName("WhoCanView")
    @Expose
    private int whoCanView;
    @SerializedName("ProtectedPost")
    @Expose
    private boolean protectedPost;
    @SerializedName("IsBlock")
    @Expose
    private boolean isBlock;

    /**
     * Reads the fifteen fields in exactly the order writeToParcel writes them; a mismatch shifts
     * every later read.
     */
    protected UserInfo(Parcel in) {
        userName = in.readString();
        userId = in.readString();
        email = in.readString();
        role = in.readInt();
        fullName = in.readString();
        profileImageLink = in.readString();
        bestTalker = in.readString();
        location = in.readString();
        bio = in.readString();
        canFollow = in.readByte() != 0;
        canSearch = in.readByte() != 0;
        whoCanMention = in.readInt();
        whoCanView = in.readInt();
        protectedPost = in.readByte() != 0;
        isBlock = in.readByte() != 0;
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public boolean isBlock() {
        return isBlock;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getRole() {
        return role;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfileImageLink() {
        return profileImageLink;
    }

    public String getBestTalker() {
        return bestTalker;
    }

    public String getLocation() {
        return location;
    }

    public String getBio() {
        return bio;
    }

    public boolean canFollow() {
        return canFollow;
    }

    public boolean canSearch() {
        return canSearch;
    }

    public int getWhoCanMention() {
        return whoCanMention;
    }

    public int getWhoCanView() {
        return whoCanView;
    }

    public boolean isProtectedPost() {
        return protectedPost;
    }

    /**
     * Builds a JSON object string from fourteen of the fields; isBlock is not among its keys.
     * Because JSONObject.put with a null value removes the key, a null bio, for example, leaves no
     * Bio entry instead of a JSON null.
     */
    @Override
    public String toString() {
        JSONObject userInfoRaw = new JSONObject();
        try {
            // Strings go in as given, while ints and booleans become JSON numbers and true or
            // false, so a role of 2 appears as the number 2, not as text.
            userInfoRaw.put("UserName", getUserName());
            userInfoRaw.put("UserId", getUserId());
            userInfoRaw.put("Role", getRole());
            userInfoRaw.put("Email", getEmail());
            userInfoRaw.put("FullName", getFullName());
            userInfoRaw.put("ProfileImageLink", getProfileImageLink());
            userInfoRaw.put("BestTalker", getBestTalker());
            userInfoRaw.put("Location", getLocation());
            userInfoRaw.put("Bio", getBio());
            userInfoRaw.put("CanFollow", canFollow());
            userInfoRaw.put("CanSearch", canSearch());
            userInfoRaw.put("WhoCanMention", getWhoCanMention());
            userInfoRaw.put("WhoCanView", getWhoCanView());
            userInfoRaw.put("ProtectedPost", isProtectedPost());
            return userInfoRaw.toString();
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the method falls through to return
            // an empty string instead of partial JSON.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeInt(role);
        dest.writeString(fullName);
        dest.writeString(profileImageLink);
        dest.writeString(bestTalker);
        dest.writeString(location);
        dest.writeString(bio);
        // Booleans are written as single bytes, 1 or 0, matching the != 0 checks in the
        // constructor.
        dest.writeByte((byte) (canFollow ? 1 : 0));
        dest.writeByte((byte) (canSearch ? 1 : 0));
        dest.writeInt(whoCanMention);
        dest.writeInt(whoCanView);
        dest.writeByte((byte) (protectedPost ? 1 : 0));
        dest.writeByte((byte) (isBlock ? 1 : 0));
    }
}
