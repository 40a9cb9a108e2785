/*
 * Gson- and Parcel-backed model of a single talk post: creator details, an audio file URL,
 * duration, title, timing text and a nested TalkResponse holding engagement counters. Besides the
 * JSON fields, it carries a local selected flag that also crosses Parcel boundaries. The Parcel
 * constructor and writeToParcel must list fields in identical order, because a Parcel has no field
 * names.
 */
package com.brarora.model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Talk implements Parcelable {
    @SerializedName("TalkID")
    @Expose
    private int talkId;
    @SerializedName("IsMe")
    @Expose
    private boolean isMe;
    @SerializedName("ProtectedPost")
    @Expose
    private boolean protectedPost;
    @SerializedName("IsBlock")
    @Expose
    private boolean isBlock;
    @SerializedName("CreatorFullname")
    @Expose
    private String creatorFullname;
    @SerializedName("CreatorUsername")
    @Expose
    private String creatorUsername;
    @SerializedName("CreatorProfileImage")
    @Expose
    private String creatorProfileImage;
    @SerializedName("FileUrl")
    @Expose
    private String fileUrl;
    /**
     * Stored as a double, but getDuration hands it out truncated to whole units.
     */
    @SerializedName("Duration")
    @Expose
    private double duration;
    @SerializedName("Title")
    @Expose
    private String title;
    @SerializedName("CreatedDate")
    @Expose
    private String createdDate;
    @SerializedName("CreatedAgo")
    @Expose
    private String createdAgo;
    @SerializedName("TalkResponse")
    @Expose
    private TalkResponse talkResponse;

    // Local state only; not mapped from JSON
    private boolean selected = false;

    /**
     * Reads fields in exactly the order writeToParcel wrote them; adding or moving a field needs
     * the same change in both places, or every later read shifts.
     */
    protected Talk(Parcel in) {
        talkId = in.readInt();
        isMe = in.readByte() != 0;
        protectedPost = in.readByte() != 0;
        isBlock = in.readByte() != 0;
        creatorFullname = in.readString();
        creatorUsername = in.readString();
        creatorProfileImage = in.readString();
        fileUrl = in.readString();
        duration = in.readDouble();
        title = in.readString();
        createdDate = in.readString();
        createdAgo = in.readString();
        // readValue restores the nested TalkResponse, or null if none was written, using its class
        // loader to find TalkResponse's CREATOR.
        talkResponse = (TalkResponse) in.readValue(TalkResponse.class.getClassLoader());
        // selected is read last because it was written last, so a local selection is kept when the
        // talk is parceled.
        selected = in.readByte() != 0;
    }

    public static final Creator<Talk> CREATOR = new Creator<Talk>() {
        @Override
        public Talk createFromParcel(Parcel in) {
            return new Talk(in);
        }

        @Override
        public Talk[] newArray(int size) {
            return new Talk[size];
        }
    };

    public int getTalkId() {
        return talkId;
    }

    /**
     * Replaces the whole nested counters object; the talk's other fields are left as they are.
     */
    public void setTalkResponse(TalkResponse talkResponse) {
        this.talkResponse = talkResponse;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMe() {
        return isMe;
    }

    public String getCreatorFullname() {
        return creatorFullname;
    }

    public String getCreatorUsername() {
        return creatorUsername;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreatorProfileImage() {
        return creatorProfileImage;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * The cast truncates toward zero, so 12.9 becomes 12 and 0.4 becomes 0.
     */
    public int getDuration() {
        return (int) duration;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatedAgo() {
        return createdAgo;
    }

    public TalkResponse getTalkResponse() {
        return talkResponse;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(talkId);
        dest.writeByte((byte) (isMe ? 1 : 0));
        dest.writeByte((byte) (protectedPost ? 1 : 0));
        dest.writeByte((byte) (isBlock ? 1 : 0));
        dest.writeString(creatorFullname);
        dest.writeString(creatorUsername);
        dest.writeString(creatorProfileImage);
        dest.writeString(fileUrl);
        dest.writeDouble(duration);
        dest.writeString(title);
        dest.writeString(createdDate);
        dest.writeString(createdAgo);
        // writeValue records the value's type before a Parcelable's contents, or a null marker
        // when talkResponse is null, so the readValue call in the constructor can mirror it.
        dest.writeValue(talkResponse);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
