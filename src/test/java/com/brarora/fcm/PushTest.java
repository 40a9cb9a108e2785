/*
 * Robolectric tests for push handling. A received message posts a notification only while someone
 * is logged in, and tapping it opens the home screen on its notifications page. Device tokens from
 * onTokenRefresh reach the server with sign-up and with each log-in, and the server drops the
 * token on sign-out. receive() builds the follow message shared by two tests, and logInOnScreen
 * fills and submits the login form. Posted notifications are read from the Robolectric
 * notification manager shadow, and tokens and users from the base class's fake server.
 */
package com.brarora.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.SettingActivity;
import com.brarora.activity.signinup.LoginActivity;
import com.brarora.activity.signinup.SignupActivity;
import com.brarora.fragment.NotificationFragment;
import com.brarora.widgets.CustomViewPager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    private static NotificationManager notifications() {
        // This is the system service whose shadow records every posted notification.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void receive() {
        // A follow message from @fan with title "Brarora" and body "@fan wants to follow you". The
        // body is what the first test expects as the content text.
        HashMap<String, String> data = new HashMap<>();
        data.put("TablePrimaryID", "7");
        data.put("Name", "@fan");
        data.put("Role", "2");
        data.put("NotificationStatus", "1");
        // The service is created and called directly, standing in for the platform's delivery of
        // an incoming message.
        Robolectric.buildService(FirebaseMessageHandleService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, "Brarora", "@fan wants to follow you"));
    }

    @Test
    public void pushMessageWhileLoggedInOpensTheNotificationsPage() throws Exception {
        HashMap<String, String> settings = new HashMap<>();
        // ProtectedPost is turned on for @star before @fan sends a follow request, so the
        // notifications page has exactly one entry to show after the tap.
        settings.put("ProtectedPost", "true");
        api().updateSettings(bearer(logIn("@star")), settings).execute();
        api().sendFollowRequest(bearer(signUp("@fan", "password1")), "@star").execute();

        receive();
        // The first posted notification is taken; an empty list fails here with
        // IndexOutOfBoundsException.
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("@fan wants to follow you", shadowOf(posted).getContentText().toString());
        // contentIntent is a PendingIntent, and its shadow returns the Intent it wraps, which is
        // then replayed to build the tapped screen.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        // Page 2 of the home pager is the notifications page.
        assertEquals(2, ((CustomViewPager) home.findViewById(R.id.home_viewPager)).getCurrentItem());
        // The notifications list is found by fragment type instead of by pager index.
        RecyclerView list = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NotificationFragment).findFirst().get().getView().findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aDataOnlyPushMessageIsPostedToo() throws Exception {
        logIn("@star");
        HashMap<String, String> data = new HashMap<>();
        data.put("TablePrimaryID", "7");
        data.put("Name", "@fan");
        data.put("Role", "2");
        data.put("NotificationStatus", "1");
        // Title and body are both null, which makes a data-only message, and a notification is
        // still expected.
        Robolectric.buildService(FirebaseMessageHandleService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", data, null, null));
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(HomeActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessageWhileLoggedOutPostsNothing() {
        // No one has logged in here, so the same message must post nothing.
        receive();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    private static void logInOnScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etEmail)).setText("newcomer");
        ((TextView) login.findViewById(R.id.etPassword)).setText("password1");
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void refreshedTokenIsWhatSignUpAndSignInSendAndSignOutKeepsIt() throws Exception {
        // The token is stored through onTokenRefresh before any account exists, so the sign-up
        // must carry the stored token and not one fetched later.
        FirebaseInstanceId.getInstance().setToken("device-token-1");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((TextView) signup.findViewById(R.id.etFullName)).setText("New Comer");
        ((TextView) signup.findViewById(R.id.etUserName)).setText("newcomer");
        ((TextView) signup.findViewById(R.id.etEmail)).setText("newcomer@example.com");
        ((TextView) signup.findViewById(R.id.etPassword)).setText("password1");
        signup.findViewById(R.id.checkBox).performClick();
        signup.findViewById(R.id.btnSignUp).performClick();
        // Sign-up runs asynchronously, so the account appears only after a wait. Its recorded
        // device token must then be the first refreshed one.
        waitUntil(() -> server.user("@newcomer") != null);
        assertEquals("device-token-1", server.deviceToken("@newcomer"));

        FirebaseInstanceId.getInstance().setToken("device-token-2");
        // A second refresh replaces the stored token, and the next log-in must send
        // "device-token-2".
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        logInOnScreen();
        waitUntil(() -> "device-token-2".equals(server.deviceToken("@newcomer")));

        // The server drops the signed-out device's token; the next log-in sends it again.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_rowSignOut).performClick();
        // Once sign-out starts its next screen, the server should hold no token for the account.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertNull(server.deviceToken("@newcomer"));
        logInOnScreen();
        // The second log-in sends "device-token-2" again, which shows the app kept the token
        // through sign-out.
        waitUntil(() -> "device-token-2".equals(server.deviceToken("@newcomer")));
    }
}
