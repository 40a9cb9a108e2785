/*
 * Saves a login into PrefsHelper keys that SessionHelper reads back.
 */
package com.brarora.core;

import com.brarora.model2.AuthResponse;
import com.brarora.model2.UserInfo;

public class SessionStore {

    public static void saveLogin(AuthResponse authResponse) {
        saveUserInfo(authResponse.getUserInfo());
        // Token type and token are joined by a space, so "Bearer" and "abc" give "Bearer abc".
        PrefsHelper.put("BRARORA_ACCESS_TOKEN", authResponse.getTokenType() + " " + authResponse.getAccessToken());
        PrefsHelper.put("BRARORA_ISUSERLOGIN", "1");
    }

    public static void saveUserInfo(UserInfo userInfo) {
        PrefsHelper.put("BRARORA_USERINFO", new com.google.gson.Gson().toJson(userInfo));
    }
}
