/*
 * Gson model pairing one Talk with its TalkComment list; comments stays null when the reply has no
 * Comments key.
 */
package com.brarora.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TalkDetails {
    @SerializedName("Talk")
    @Expose
    private Talk talk;
    @SerializedName("Comments")
    @Expose
    private List<TalkComment> comments = null;

    public TalkDetails() {
    }

    public Talk getTalk() {
        return talk;
    }

    public List<TalkComment> getComments() {
        return comments;
    }
}
