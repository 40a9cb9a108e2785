/*
 * Gson model of one comment on a talk: its id, the commenter's full name, username and profile
 * image, the owning talk's id, the comment text and a ready-made relative time string, all
 * read-only through getters.
 */
package com.brarora.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TalkComment {
    @SerializedName("TalkCommentId")
    @Expose
    private int commentId;
    @SerializedName("CreatorFullname")
    @Expose
    private String creatorFullname;
    @SerializedName("CreatorUsername")
    @Expose
    private String creatorUsername;
    @SerializedName("CreatorProfileImage")
    @Expose
    private String creatorProfileImage;
    /**
     * Keyed TalkID, the same JSON name Talk uses for its own id, which ties each comment to its
     * talk.
     */
    @SerializedName("TalkID")
    @Expose
    private int talkId;
    @SerializedName("CommentText")
    @Expose
    private String commentText;
    @SerializedName("CommentedAgo")
    @Expose
    private String commentedAgo;

    public TalkComment() {
    }

    public int getCommentId() {
        return commentId;
    }

    public String getCreatorFullname() {
        return creatorFullname;
    }

    public String getCreatorUsername() {
        return creatorUsername;
    }

    public String getCreatorProfileImage() {
        return creatorProfileImage;
    }

    public int getTalkId() {
        return talkId;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getCommentedAgo() {
        return commentedAgo;
    }
}
