/*
 * Drives the settings screens under Robolectric and checks each result on both the screen and the
 * server. Password changes go through typePasswords and are then checked with canLogIn, which
 * signs in over the API directly rather than through a screen. Privacy choices are made in list
 * dialogs through pickFromDialog. They are then read back from the server and from a freshly built
 * SettingActivity. The password checks assume "@me" starts with "password1".
 */
package com.brarora.profile;

import static com.brarora.profile.MyProfileTest.layout;
import static com.brarora.profile.MyProfileTest.text;
import static com.brarora.profile.UserProfileTest.pickFromDialog;
import static com.brarora.profile.UserProfileTest.profileOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.BlockedUserListActivity;
import com.brarora.activity.SettingActivity;
import com.brarora.activity.profile.ChangePasswordActivity;
import com.brarora.activity.signinup.MainActivity;
import com.brarora.core.SessionHelper;
import com.brarora.model2.AuthResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Returns true only when the sign-in reply status is the string "1". An I/O failure is
     * rethrown unchecked, so it fails the test instead of reading as a refused login.
     */
    static boolean canLogIn(String name, String password) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("UsernameOrEmail", name);
        fields.put("Password", password);
        try {
            return api().signIn(fields).execute().body().getStatus().equals("1");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new ChangePasswordActivity for each call, fills the current, new and repeat fields,
     * and taps save. The screen is returned so the caller can wait on its finishing, its toast or
     * a field error.
     */
    static ChangePasswordActivity typePasswords(String current, String fresh, String again) {
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent()).setup().get();
        ((EditText) screen.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(fresh);
        ((EditText) screen.findViewById(R.id.etConfirmPassword)).setText(again);
        screen.findViewById(R.id.btnSave).performClick();
        return screen;
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        logIn("@me");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        settings.findViewById(R.id.setting_rowChangePassword).performClick();
        // The row only starts the password screen; Robolectric does not launch it, so
        // typePasswords builds its own copy.
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ChangePasswordActivity screen = typePasswords("password1", "password2", "password2");
        // Once the screen finishes, the new password must sign in and the old one must not.
        waitUntil(screen::isFinishing);
        assertTrue(canLogIn("@me", "password2"));
        assertFalse(canLogIn("@me", "password1"));
    }

    @Test
    public void wrongCurrentPasswordOrUnmatchedRepeatIsRefused() throws Exception {
        logIn("@me");
        ChangePasswordActivity screen = typePasswords("password9", "password2", "password2");
        // A wrong current password is refused by the server as a toast, and the screen stays open.
        waitUntil(() -> "Your current password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        screen = typePasswords("password1", "password2", "password3");
        // A mismatched repeat is refused on the screen itself, as a field error right after the
        // tap. The final check shows that neither attempt changed the password.
        assertEquals("Password not matched", ((EditText) screen.findViewById(R.id.etConfirmPassword)).getError().toString());
        assertTrue(canLogIn("@me", "password1"));
    }

    @Test
    public void privacySettingsAreSavedAndShownOnTheNextVisit() throws Exception {
        AuthResponse me = logIn("@me");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        // Reads "No" once the settings have loaded; entry 0 of the dialog then turns it to "Yes".
        waitUntil(() -> text(settings.getWindow().getDecorView(), R.id.setting_tvProtectedPost).equals("No"));
        settings.findViewById(R.id.setting_rowProtectedPost).performClick();
        pickFromDialog(settings.getSupportFragmentManager(), 0);
        waitUntil(() -> text(settings.getWindow().getDecorView(), R.id.setting_tvProtectedPost).equals("Yes"));
        settings.findViewById(R.id.setting_rowWhoCanView).performClick();
        pickFromDialog(settings.getSupportFragmentManager(), 1);
        // The server may hold WhoCanView as a number or a string. Joining it to "" and parsing
        // turns 2, 2.0 or "2" into the same Double, so dialog entry 1 is checked as value 2.
        waitUntil(() -> Double.valueOf(2).equals(Double.valueOf("" + server.user("@me").get("WhoCanView"))));
        assertEquals(true, server.user("@me").get("ProtectedPost"));

        // A second screen must show the saved choices: "Yes", and "Only my followers" for value 2.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        waitUntil(() -> true);
        assertEquals("Yes", text(again.getWindow().getDecorView(), R.id.setting_tvProtectedPost));
        assertEquals("Only my followers", text(again.getWindow().getDecorView(), R.id.setting_tvWhoCanView));
        assertTrue(profileOf(me, "@me").getUserInfo().isProtectedPost());
    }

    @Test
    public void blockedAccountIsUnblockedAndSignOutEndsTheSession() throws Exception {
        AuthResponse me = logIn("@me");
        signUp("@bad", "password1");
        api().blockUser(bearer(me), "@bad").execute();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup().get();
        settings.findViewById(R.id.setting_rowBlocked).performClick();
        assertEquals(BlockedUserListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        BlockedUserListActivity blocked = Robolectric.buildActivity(BlockedUserListActivity.class, new Intent()).setup().get();
        RecyclerView list = blocked.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // Laid out so that position 0 has a view holder to read and tap.
        layout(list);
        assertEquals("@bad", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvUserName));
        // Tapping the status area unblocks the account, so the row leaves the list and the
        // server's profile of "@bad" is no longer blocked.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llStatus).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(profileOf(me, "@bad").getUserInfo().isBlock());

        settings.findViewById(R.id.setting_rowSignOut).performClick();
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Sign-out opens MainActivity, empties the stored token, and the old bearer token is then
        // answered with status "0".
        assertEquals("", SessionHelper.getAccessToken());
        assertEquals("0", api().getUserDetails(bearer(me)).execute().body().getStatus());
    }
}
