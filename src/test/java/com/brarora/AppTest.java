package com.brarora;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.SessionStore;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.stub.ApiServer;

import org.junit.After;
import org.junit.Before;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Base of the app's job tests: a fresh server stand-in for each test, the app pointed at it, and helpers that
 * wait for replies while the main looper runs.
 */
public abstract class AppTest {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The app holds its Application in statics, as a process does once; Robolectric makes one a test.
        java.lang.reflect.Field app = com.brarora.core.PrefsHelper.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, BraroraLifeApp.getInstance());
        server = ApiServer.start();
        System.setProperty("brarora.api.url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app does while a reply comes in. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static BraroraApi api() {
        return ApiClient.create().create(BraroraApi.class);
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /** Signs a user up on the server, as SignupActivity sends it, and returns the reply. */
    public static AuthResponse signUp(String userName, String password) throws Exception {
        HashMap<String, RequestBody> fields = new HashMap<>();
        fields.put("EmailID", text(userName.substring(1) + "@example.com"));
        fields.put("FullName", text("Full " + userName.substring(1)));
        fields.put("UserName", text(userName));
        fields.put("Password", text(password));
        fields.put("Role", text("2"));
        fields.put("TermsAndConditions", text("true"));
        fields.put("DeviceToken", text(""));
        fields.put("Platform", text("2"));
        MultipartBody.Part picture = MultipartBody.Part.createFormData("picture", "p.png",
                RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2, 3}));
        ApiResponse<AuthResponse> reply = api().signUp(fields, picture).execute().body();
        return reply.getResult();
    }

    /** Signs a user up and keeps the session, as a logged-in app has it. */
    public static AuthResponse logIn(String userName) throws Exception {
        AuthResponse auth = signUp(userName, "password1");
        SessionStore.saveLogin(auth);
        return auth;
    }

    public static String bearer(AuthResponse auth) {
        return auth.getTokenType() + " " + auth.getAccessToken();
    }
}
