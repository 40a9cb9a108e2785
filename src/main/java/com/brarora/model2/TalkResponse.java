/*
 * Gson- and Parcel-backed engagement summary for one talk: whether the current viewer has
 * listened, retalked, commented or liked, the matching totals, and the list of users who retalked.
 * Setters cover the listened, retalked and liked flags and the retalked and liked counts. A flag
 * and its count are separate fields, so changing one leaves the other untouched. The Parcel
 * constructor and writeToParcel share one field order.
 */
package com.brarora.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TalkResponse implements Parcelable {
    @SerializedName("TalkResponseId")
    @Expose
    private int talkResponseId;
    @SerializedName("TalkId")
    @Expose
    private int talkId;
    @SerializedName("HasListened")
    @Expose
    private boolean hasListened;
    @SerializedName("HasRetalked")
    @Expose
    private boolean hasRetalked;
    @SerializedName("HasCommented")
    @Expose
    private boolean hasCommented;
    @SerializedName("HasLiked")
    @Expose
    private boolean hasLiked;
    @SerializedName("ListenedCount")
    @Expose
    private int listenedCount;
    @SerializedName("RetalkedCount")
    @Expose
    private int retalkedCount;
    @SerializedName("CommentedCount")
    @Expose
    private int commentedCount;
    @SerializedName("LikedCount")
    @Expose
    private int likedCount;
    @SerializedName("RetalkUser")
    @Expose
    List<RetalkUser> retalkUsers;

    /**
     * Reads the ten scalar fields in the order writeToParcel writes them, then the optional
     * retalker list.
     */
    protected TalkResponse(Parcel in) {
        talkResponseId = in.readInt();
        talkId = in.readInt();
        hasListened = in.readByte() != 0;
        hasRetalked = in.readByte() != 0;
        hasCommented = in.readByte() != 0;
        hasLiked = in.readByte() != 0;
        listenedCount = in.readInt();
        retalkedCount = in.readInt();
        commentedCount = in.readInt();
        likedCount = in.readInt();
        // A leading flag byte tells whether the list was written
        if (in.readByte() == 0x01) {
            retalkUsers = new ArrayList<RetalkUser>();
            // readList fills the new list element by element, using RetalkUser's class loader to
            // locate its CREATOR.
            in.readList(retalkUsers, RetalkUser.class.getClassLoader());
        } else {
            // Keeps null distinct from empty: an empty list was written with flag 1 and no
            // elements, so it comes back as an empty list, while null comes back as null.
            retalkUsers = null;
        }
    }

    public static final Creator<TalkResponse> CREATOR = new Creator<TalkResponse>() {
        @Override
        public TalkResponse createFromParcel(Parcel in) {
            return new TalkResponse(in);
        }

        @Override
        public TalkResponse[] newArray(int size) {
            return new TalkResponse[size];
        }
    };

    public List<RetalkUser> getRetalkUsers() {
        return retalkUsers;
    }

    /**
     * Changes only the count; hasRetalked is set through its own setter.
     */
    public void setRetalkedCount(int retalkedCount) {
        this.retalkedCount = retalkedCount;
    }

    public void setHasListened(boolean hasListened) {
        this.hasListened = hasListened;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }

    public void setHasRetalked(boolean hasRetalked) {
        this.hasRetalked = hasRetalked;
    }

    public boolean isHasListened() {
        return hasListened;
    }

    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    public boolean isHasRetalked() {
        return hasRetalked;
    }

    public boolean isHasCommented() {
        return hasCommented;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isHasLiked() {
        return hasLiked;
    }

    public int getListenedCount() {
        return listenedCount;
    }

    public int getRetalkedCount() {
        return retalkedCount;
    }

    public int getCommentedCount() {
        return commentedCount;
    }

    public int getLikedCount() {
        return likedCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(talkResponseId);
        dest.writeInt(talkId);
        dest.writeByte((byte) (hasListened ? 1 : 0));
        dest.writeByte((byte) (hasRetalked ? 1 : 0));
        dest.writeByte((byte) (hasCommented ? 1 : 0));
        dest.writeByte((byte) (hasLiked ? 1 : 0));
        dest.writeInt(listenedCount);
        dest.writeInt(retalkedCount);
        dest.writeInt(commentedCount);
        dest.writeInt(likedCount);
        // The flag byte lets the reader tell a missing list from an empty one before it calls
        // readList.
        if (retalkUsers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(retalkUsers);
        }
    }
}
