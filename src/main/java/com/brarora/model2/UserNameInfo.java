/*
 * Gson model holding only a UserName string, read through its single getter.
 */
package com.brarora.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserNameInfo {
    @SerializedName("UserName")
    @Expose
    private String userName;

    public UserNameInfo() {
    }

    public String getUserName() {
        return userName;
    }
}
