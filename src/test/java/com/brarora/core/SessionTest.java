/*
 * Checks that saving a parsed sign-in reply switches the session on. Before saving there is no
 * login and the token is the empty string. After saving, the token is the token type and access
 * token joined by a space.
 */
package com.brarora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarora.model2.AuthResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends com.brarora.AppTest {

    @Test
    public void savedSignInReplyMakesTheSession() {
        assertFalse(SessionHelper.isLoggedIn());
        assertEquals("", SessionHelper.getAccessToken());

        // The JSON uses the reply's wire names UserInfo, access_token and token_type.
        AuthResponse reply = new Gson().fromJson("{\"UserInfo\":{\"UserName\":\"@alice\",\"FullName\":\"Alice\"},"
                + "\"access_token\":\"abc\",\"token_type\":\"bearer\"}", AuthResponse.class);
        SessionStore.saveLogin(reply);

        assertTrue(SessionHelper.isLoggedIn());
        // "bearer" plus a space plus "abc".
        assertEquals("bearer abc", SessionHelper.getAccessToken());
        assertEquals("@alice", SessionHelper.getUserInfo().getUserName());
    }
}
