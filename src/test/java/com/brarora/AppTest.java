package com.brarora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.SessionStore;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.Talk;
import com.brarora.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        // Sends the app's media store inserts and queries to MediaStoreStandIn instead of the
        // platform provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // FileProvider keeps the folders of the first test that used it; Robolectric gives each test new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = ApiServer.start();
        // Set only once the server runs, since its base URL is known only then.
        System.setProperty("brarora.api.url", server.baseUrl());
    }

    /** The device's media store as the app uses it: an inserted image is a file, found again by its _data path. */
    public static class MediaStoreStandIn extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file name and the id appended to the uri are both the insert index, so query can
            // look a file up by parseId. The third insert gives media2.jpg with id 2.
            File file = new File(getContext().getCacheDir(), "media" + files.size() + ".jpg");
            Uri item = ContentUris.withAppendedId(uri, files.size());
            files.add(file);
            // Bytes written through openOutputStream on the returned uri go to this file.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            // One row holding the file path for the uri's id; an id never inserted throws
            // IndexOutOfBoundsException.
            cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri)).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without storing the values.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app does while a reply comes in. */
    public static void waitUntil(BooleanSupplier condition) {
        // A 15-second limit, after which the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Posted main-thread tasks run before each check, so replies delivered to the main
            // looper are handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short sleep gives background network threads time to progress between
                // checks.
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

    /** Posts a talk as PostActivity sends it and returns it as the poster's feed lists it. */
    public static Talk postTalk(AuthResponse auth, String title) throws Exception {
        HashMap<String, RequestBody> fields = new HashMap<>();
        fields.put("Title", text(title));
        fields.put("Duration", text("6"));
        MultipartBody.Part audio = MultipartBody.Part.createFormData("audio", "a.mp4",
                RequestBody.create(MediaType.parse("audio/mp4"), new byte[]{1, 2, 3}));
        api().addTalk(bearer(auth), fields, audio).execute();
        HashMap<String, String> query = new HashMap<>();
        query.put("PageIndex", "1");
        return api().getTalks(bearer(auth), query).execute().body().getResult().get(0);
    }

    /** Pulls a list's SwipeRefreshLayout down, as the user does. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Calls the private listener directly, as a finished pull does, without the pull
        // animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Scrolls a full list to its end, so that its next page is asked for, and leaves that page's reply waiting. */
    public static void askForTheNextPageAndHoldItsReply(RecyclerView list) throws InterruptedException {
        // The next page request adds one loading row. For example, 20 rows means waiting for 21
        // after scrolling to row 19.
        int withLoadingRow = list.getAdapter().getItemCount() + 1;
        list.scrollToPosition(withLoadingRow - 2);
        long end = System.currentTimeMillis() + 15000;
        while (list.getAdapter().getItemCount() != withLoadingRow && System.currentTimeMillis() < end) {
            // Runs one task at a time, so it stops as soon as the loading row shows and before the
            // page reply is handled. It sleeps while no task is scheduled.
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(withLoadingRow, list.getAdapter().getItemCount());
        // Gives the request time to reach the server, so its reply waits unhandled.
        Thread.sleep(500);
    }

    /** True once the list holds the given number of rows and no loading row. */
    public static boolean shows(RecyclerView list, int rows) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // The last row having the first row's view type means it is not the loading row.
        return adapter.getItemCount() == rows && adapter.getItemViewType(rows - 1) == adapter.getItemViewType(0);
    }

    /** Waits for a reloaded list's page 1, then checks that a page reply held from before the reload adds nothing. */
    public static void waitForPageOneAlone(RecyclerView list) throws InterruptedException {
        waitUntil(() -> shows(list, 20));
        // The pause lets the page reply held from before the reload come in, and the next idle
        // handles it.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(true, shows(list, 20));
    }

    public static String bearer(AuthResponse auth) {
        return auth.getTokenType() + " " + auth.getAccessToken();
    }
}
