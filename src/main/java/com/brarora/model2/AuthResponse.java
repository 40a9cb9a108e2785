/*
 * Gson model of a sign-in reply that bundles the user's UserInfo with an access token string and
 * its token type; every field is read-only after deserialization.
 */
package com.brarora.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    @SerializedName("UserInfo")
    @Expose
    private UserInfo userInfo;
    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName("token_type")
    @Expose
    private String tokenType;

    public AuthResponse() {
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }
}
