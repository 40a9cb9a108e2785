/*
 * Drives the sign-up screen end to end against the test's server. The first test fills the form,
 * takes a camera photo, crops it and submits, then checks both the app's session and the server's
 * copy of the user, including the stored picture. The second test shows that a refused request
 * surfaces as a toast carrying the server's message and leaves nobody signed in. The third walks
 * through the screen's field checks one field at a time, then the terms check, then the terms
 * link.
 */
package com.brarora.signinup;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.WebViewActivity;
import com.brarora.activity.signinup.MainActivity;
import com.brarora.activity.signinup.SignupActivity;
import com.brarora.core.SessionHelper;
import com.brarora.image_crop_new.ImageCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignupTest extends AppTest {

    /**
     * Reaches SignupActivity the way a user does, through MainActivity's sign-up link. It builds
     * the activity from the intent MainActivity started, so any extras that intent carries are
     * present.
     */
    private static SignupActivity openSignup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvSignup).performClick();
        return Robolectric.buildActivity(SignupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Setting the text runs the field's text watchers, which is why the user-name field ends up
     * with a leading "@" in the assertions.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void signUpWithACroppedCameraPhotoOpensHome() throws Exception {
        // With all three permissions already granted, the camera row starts the capture intent
        // straight away instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        SignupActivity signup = openSignup();
        type(signup, R.id.etFullName, "Alice Doe");
        type(signup, R.id.etUserName, "alice_d");
        type(signup, R.id.etEmail, "alice@example.com");
        type(signup, R.id.etPassword, "password1");
        // Ticks the terms box; without it the submit stops at the terms toast, as the third test
        // shows.
        signup.findViewById(R.id.checkBox).performClick();
        assertEquals("@alice_d", ((EditText) signup.findViewById(R.id.etUserName)).getText().toString());

        // Camera: the device's camera app writes a photo where it was told to.
        signup.findViewById(R.id.tvAddPhoto).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the picker is the camera.
        picker.getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent carries the URI the app expects the photo at. The test plays the
        // camera app by writing a JPEG to that place.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 400x300 picture: its shorter side, 300, fixes the crop size checked at the end.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The FileProvider's "pictures" root is the app's external Pictures folder.
        assertEquals("pictures", output.getPathSegments().get(0));
        // Puts the file under the URI's last segment in the Pictures folder, so the app finds the
        // photo there when the result arrives.
        File file = new File(signup.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the capture request with no data intent, since the photo is
        // already at the output URI.
        shadowOf(signup).receiveResult(camera, Activity.RESULT_OK, null);

        // Crop screen: done returns the framed square.
        Intent cropIntent = shadowOf(signup).getNextStartedActivityForResult().intent;
        // The app answers the photo by starting its own crop screen for a result.
        assertEquals(ImageCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        // visible() attaches the window, so the crop screen's views are shown before done is
        // pressed.
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().visible().get();
        crop.findViewById(R.id.tvDone).performClick();
        // Hands the crop screen's result intent back to the sign-up screen as the answer to the
        // crop request.
        shadowOf(signup).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        // Drops the intents queued by the photo steps, so the next intent read is the one the
        // submit starts.
        shadowOf(signup).clearNextStartedActivities();
        signup.findViewById(R.id.btnSignUp).performClick();
        // Submitting goes over the network, so the test polls until the screen has started its
        // next activity.
        waitUntil(() -> shadowOf(signup).peekNextStartedActivity() != null);

        Intent home = shadowOf(signup).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TASK means home replaces the sign-in screens in the back stack.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("@alice_d", SessionHelper.getUserInfo().getUserName());
        Map<String, Object> user = server.user("@alice_d");
        assertEquals("alice@example.com", user.get("Email"));
        // The server holds the cropped square: 80% of the photo's shorter side.
        try (InputStream in = new URL((String) user.get("ProfileImageLink")).openStream()) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            // 0.8 × 300 = 240 for both sides.
            assertEquals(240, picture.getWidth());
            assertEquals(240, picture.getHeight());
        }
    }

    @Test
    public void takenUserNameShowsTheServersMessage() throws Exception {
        // Registers @taken_name first so the screen's request is refused. The final assertion
        // checks that account's e-mail, showing the refused request changed nothing.
        signUp("@taken_name", "password1");
        SignupActivity signup = openSignup();
        type(signup, R.id.etFullName, "Other Person");
        // Typed without "@"; the field adds it, so the request asks for "@taken_name".
        type(signup, R.id.etUserName, "taken_name");
        type(signup, R.id.etEmail, "other@example.com");
        type(signup, R.id.etPassword, "password2");
        signup.findViewById(R.id.checkBox).performClick();

        signup.findViewById(R.id.btnSignUp).performClick();
        // The refusal arrives later as a toast; the test polls until one is shown.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("The user name @taken_name is already taken", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertFalse(SessionHelper.isLoggedIn());
        assertEquals("taken_name@example.com", server.user("@taken_name").get("Email"));
    }

    @Test
    public void fieldChecksShowTheirErrorAndSendNothing() {
        SignupActivity signup = openSignup();
        EditText fullName = signup.findViewById(R.id.etFullName), userName = signup.findViewById(R.id.etUserName),
                email = signup.findViewById(R.id.etEmail), password = signup.findViewById(R.id.etPassword);
        View button = signup.findViewById(R.id.btnSignUp);

        // Pressed with every field empty. Each press in this test is set up so that the field
        // asserted is the first one that fails, in the screen's order: full name, user name,
        // e-mail, password, terms.
        button.performClick();
        assertEquals("Please enter your full name.", fullName.getError());
        type(signup, R.id.etFullName, "Checked Person");
        // Typing into a field clears the error it was showing.
        assertNull(fullName.getError());

        // "abc" is below the 6-20 range named in the error.
        type(signup, R.id.etUserName, "abc");
        button.performClick();
        assertEquals("Please enter user name between 6-20 characters.", userName.getError());
        // The "@" typed inside the name is dropped, and the field keeps only its own leading one,
        // giving "@checkedname".
        type(signup, R.id.etUserName, "checked@name");
        assertEquals("@checkedname", userName.getText().toString());
        assertNull(userName.getError());

        type(signup, R.id.etEmail, "not-an-email");
        button.performClick();
        assertEquals("Please enter valid email address.", email.getError());
        type(signup, R.id.etEmail, "checked@example.com");
        assertNull(email.getError());

        // "short" has 5 characters, below 8.
        type(signup, R.id.etPassword, "short");
        button.performClick();
        assertEquals("Please enter password between 8-20 characters.", password.getError());
        // "long enough" has 11 characters, counting the space, which is inside 8-20.
        type(signup, R.id.etPassword, "long enough");
        assertNull(password.getError());

        // Every field is now valid but the terms box was never ticked, so the press stops at the
        // terms toast.
        button.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please Accept terms and conditions.", ShadowToast.getTextOfLatestToast());
        // The refused submit sent nothing: the server has no such user.
        assertNull(server.user("@checkedname"));

        // The terms link opens the terms page.
        TextView terms = signup.findViewById(R.id.tvTermsAndConditions);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        // Only the started class is checked, not which page it loads.
        assertEquals(WebViewActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
    }
}
