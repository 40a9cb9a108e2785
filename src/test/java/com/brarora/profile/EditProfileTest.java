/*
 * Drives the profile editing screen under Robolectric against the base class's test server, and
 * checks that saved edits reach the server, the session's user info and the profile screen. The
 * gallery test first saves an empty full name and expects a field error. It then fills the fields
 * and picks a picture through the chooser dialog, the pick intent and the crop activity in turn,
 * with each result fed back by hand before the next started activity is read. The camera test
 * follows the same chooser, crop and save chain from the camera choice. Both read the old picture
 * link first, so a changed link after saving shows an upload happened.
 */
package com.brarora.profile;

import static com.brarora.profile.MyProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.profile.EditProfileActivity;
import com.brarora.image_crop_new.ImageCropActivity;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.core.SessionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest extends AppTest {

    @Test
    public void editedProfileWithAGalleryPictureIsSavedStoredAndShown() throws Exception {
        logIn("@me");
        // Read before any edit so the final assertNotEquals can show that saving replaced the
        // stored picture link.
        Object oldPicture = server.user("@me").get("ProfileImageLink");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, new Intent()).setup().get();
        // The form opens already filled with the logged-in user's current full name.
        assertEquals("Full me", ((EditText) screen.findViewById(R.id.etFullName)).getText().toString());

        ((EditText) screen.findViewById(R.id.etFullName)).setText("");
        // A save with an empty full name does not go through; the message is set as the error of
        // the name field itself.
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter your full name.", ((EditText) screen.findViewById(R.id.etFullName)).getError().toString());

        ((EditText) screen.findViewById(R.id.etFullName)).setText("New Name");
        ((EditText) screen.findViewById(R.id.etBestTalker)).setText("star");
        ((EditText) screen.findViewById(R.id.etLocation)).setText("Paris");
        ((EditText) screen.findViewById(R.id.etBio)).setText("I talk a lot");
        assertEquals("12", text(screen.getWindow().getDecorView(), R.id.tvTextLength));

        screen.findViewById(R.id.tvAddPhoto).performClick();
        AlertDialog chooser = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Position 1 in the chooser list is the gallery choice, which the ACTION_PICK check below
        // confirms; the camera test clicks position 0.
        chooser.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A real 8×8 PNG is written to disk so the Uri returned as the pick result points at
        // decodable image data.
        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Handing back the pick result makes the screen start the crop activity, which is captured
        // on the next line.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop result carries the cropped bitmap under the "data" extra.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        screen.findViewById(R.id.btnSave).performClick();
        // The save completes asynchronously, so server state is read only after the screen starts
        // finishing.
        waitUntil(screen::isFinishing);
        assertEquals("New Name", server.user("@me").get("FullName"));
        // The best talker was typed as "star" and is stored with a leading "@".
        assertEquals("@star", server.user("@me").get("BestTalker"));
        assertEquals("Paris", server.user("@me").get("Location"));
        assertEquals("I talk a lot", server.user("@me").get("Bio"));
        assertNotEquals(oldPicture, server.user("@me").get("ProfileImageLink"));
        // The session copy is updated as well and holds the same image link as the server.
        assertEquals("I talk a lot", SessionHelper.getUserInfo().getBio());
        assertEquals(server.user("@me").get("ProfileImageLink"), SessionHelper.getUserInfo().getProfileImageLink());

        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent().putExtra("UserName", "@me")).setup().get();
        // The profile screen fills its views asynchronously, so the test waits for the bio before
        // reading the other fields.
        waitUntil(() -> text(profile.getWindow().getDecorView(), R.id.tvBio).equals("I talk a lot"));
        assertEquals("New Name", text(profile.getWindow().getDecorView(), R.id.tvFullName));
        assertEquals("@star", text(profile.getWindow().getDecorView(), R.id.tvBestTalker));
    }

    @Test
    public void cameraPictureGoesThroughTheCropScreenAndIsUploaded() throws Exception {
        logIn("@me");
        Object oldPicture = server.user("@me").get("ProfileImageLink");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, new Intent()).setup().get();
        // Tapping the profile image opens the same chooser, where item 0 is the camera choice.
        screen.findViewById(R.id.ibProfileImage).performClick();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera returns no data intent, and a null result still leads on to the crop screen.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        screen.findViewById(R.id.btnSave).performClick();
        waitUntil(screen::isFinishing);
        assertNotEquals(oldPicture, server.user("@me").get("ProfileImageLink"));
    }
}
