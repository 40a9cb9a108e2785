/*
 * Reads login state, tokens and the saved user from keys that SessionStore writes, returning an
 * empty string or null when a key is absent.
 */
package com.brarora.core;

import com.brarora.model2.UserInfo;

public class SessionHelper {

    public static boolean isLoggedIn() {
        // Logged in only when the flag is present and equals "1".
        return (PrefsHelper.contains("BRARORA_ISUSERLOGIN") && PrefsHelper.get("BRARORA_ISUSERLOGIN").equals("1"));
    }

    public static String getAccessToken() {
        return (PrefsHelper.contains("BRARORA_ACCESS_TOKEN") && PrefsHelper.get("BRARORA_ACCESS_TOKEN") != null) ? PrefsHelper.get("BRARORA_ACCESS_TOKEN") : "";
    }

    public static String getDeviceToken() {
        return (PrefsHelper.contains("BRARORA_DEVICE_TOKEN") && PrefsHelper.get("BRARORA_DEVICE_TOKEN") != null) ? PrefsHelper.get("BRARORA_DEVICE_TOKEN") : "";
    }

    public static UserInfo getUserInfo() {
        // Parses the JSON written by SessionStore.saveUserInfo.
        UserInfo user = PrefsHelper.contains("BRARORA_USERINFO") ? new com.google.gson.Gson().fromJson(PrefsHelper.get("BRARORA_USERINFO"), UserInfo.class) : null;
        return user;
    }
}
