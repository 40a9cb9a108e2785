/*
 * Checks the login and forgot-password screens, opened the way a user reaches them: MainActivity,
 * then LoginActivity, then ForgotPasswordActivity. Each screen is built from the intent the
 * previous screen started. Valid input must reach the server and either open HomeActivity or show
 * the server's message as a toast. Invalid input must stop at a field error, with no toast and no
 * new screen.
 */
package com.brarora.signinup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.signinup.ForgotPasswordActivity;
import com.brarora.activity.signinup.LoginActivity;
import com.brarora.activity.signinup.MainActivity;
import com.brarora.core.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    private static LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvLogin).performClick();
        // The login screen is built from the intent MainActivity started, so it gets the same
        // extras a user would.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ForgotPasswordActivity openForgotPassword() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.tvForgotPassword).performClick();
        return Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Waits for any toast, then returns its text. This fits checks where a toast is the only
     * result.
     */
    private static String toastAfterReply() {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logInWithUserNameOpensHome() throws Exception {
        signUp("@bob_login", "password1");
        LoginActivity login = openLogin();
        // A user name is typed without "@"; the screen sends it as "@bob_login".
        type(login, R.id.etEmail, "bob_login");
        type(login, R.id.etPassword, "password1");

        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TASK is set, so going back from home does not return to the login screens.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("@bob_login", SessionHelper.getUserInfo().getUserName());
        // The stored session is one the server knows.
        assertEquals("@bob_login", api().getUserDetails(SessionHelper.getAccessToken()).execute().body().getResult().getUserName());
    }

    @Test
    public void logInWithEmailAndATrailingSpaceOpensHome() throws Exception {
        signUp("@bob_login", "password1");
        LoginActivity login = openLogin();
        // Keyboards often add a space after a word such as an email.
        type(login, R.id.etEmail, "bob_login@example.com ");
        type(login, R.id.etPassword, "password1");

        login.findViewById(R.id.btnLogin).performClick();
        // Waits for either result, so a failure toast ends the wait and is caught by the next
        // assertion.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);

        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signUp("@bob_login", "password1");
        LoginActivity login = openLogin();
        type(login, R.id.etEmail, "bob_login@example.com");
        type(login, R.id.etPassword, "password2");

        login.findViewById(R.id.btnLogin).performClick();

        assertEquals("Invalid user name, e-mail or password", toastAfterReply());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves no session.
        assertFalse(SessionHelper.isLoggedIn());
    }

    @Test
    public void loginFieldChecksShowTheirErrorAndSendNothing() {
        LoginActivity login = openLogin();
        EditText email = login.findViewById(R.id.etEmail), password = login.findViewById(R.id.etPassword);
        View button = login.findViewById(R.id.btnLogin);

        button.performClick();
        // Checks run in order on each tap: email first, then password presence, then its length.
        assertEquals("Please enter your email address or user name.", email.getError());
        type(login, R.id.etEmail, "nobody1");
        // Typing into the field clears its error.
        assertNull(email.getError());

        button.performClick();
        assertEquals("Please enter your password.", password.getError());
        type(login, R.id.etPassword, "short");
        button.performClick();
        // "short" has 5 characters, below the 8 to 20 range.
        assertEquals("Please enter password between 8-20 characters.", password.getError());

        waitUntil(() -> true);
        // No toast and no started screen after the checks show that nothing was sent.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        signUp("@bob_login", "password1");
        ForgotPasswordActivity forgot = openForgotPassword();
        type(forgot, R.id.etEmail, "bob_login@example.com");

        forgot.findViewById(R.id.btnSubmit).performClick();

        assertEquals("A link to reset your password has been sent to bob_login@example.com", toastAfterReply());
    }

    @Test
    public void forgotPasswordFieldChecksShowTheirErrorAndSendNothing() {
        ForgotPasswordActivity forgot = openForgotPassword();
        EditText email = forgot.findViewById(R.id.etEmail);
        View button = forgot.findViewById(R.id.btnSubmit);

        button.performClick();
        assertEquals("Please enter your email address.", email.getError());
        type(forgot, R.id.etEmail, "bob_login");
        assertNull(email.getError());
        button.performClick();
        // "bob_login" fills the field but is not an email address, so the second check rejects it.
        assertEquals("Please enter valid email address.", email.getError());

        waitUntil(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
