/*
 * Tests the sign-up screen's photo picker under Robolectric. Choosing a picker row makes the
 * screen request runtime permissions, and the test then hands the activity a granted or denied
 * result by calling onRequestPermissionsResult itself. A full grant should end in the camera
 * capture intent. A denial for which Android shows no rationale should end in a dialog whose
 * positive button opens the app's details page in Settings.
 */
package com.brarora.signinup;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.signinup.SignupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/** The photo buttons of the sign-up screen ask for their permissions through PermissionHelper. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest extends AppTest {

    /**
     * Builds a fresh SignupActivity through its whole lifecycle, opens the photo picker and clicks
     * the row at the given position. In these tests row 0 requests three permissions with code
     * 1001, and row 1 requests two permissions with code 1002.
     */
    private static SignupActivity pickPhotoFrom(int option) {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.tvAddPhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        return signup;
    }

    @Test
    public void grantRunsTheAnnotatedMethod() {
        SignupActivity signup = pickPhotoFrom(0);
        PermissionsRequest request = shadowOf(signup).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The system asks the user; nothing else opens yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(signup).getNextStartedActivity().getAction());
        // The permission request shows up as a started activity. Once it is taken off the queue,
        // the queue must be empty, so the camera was not opened before the grant.
        assertNull(shadowOf(signup).getNextStartedActivity());

        // Grants in the shadow application as well as in the result array, so permission checks
        // the screen makes after the callback find the permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        signup.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{granted, granted, granted});

        // openCamera ran again and now opens the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(signup).getNextStartedActivity().getAction());
    }

    @Test
    public void permanentDenialShowsTheSettingsDialog() {
        SignupActivity signup = pickPhotoFrom(1);
        PermissionsRequest request = shadowOf(signup).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        // Removes the request intent from the queue, so the null check below sees only activities
        // started because of the denial.
        shadowOf(signup).clearNextStartedActivities();

        // "Don't ask again": denied, and Android no longer shows a rationale.
        int denied = PackageManager.PERMISSION_DENIED;
        // Two results, one for each of the two permissions that row 1 requested. Neither is
        // granted in the shadow application.
        signup.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{denied, denied});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(signup.getString(R.string.rationale_ask_again),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the dialog appears at this point: nothing is started until its positive button is
        // pressed.
        assertNull(shadowOf(signup).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(signup).getNextStartedActivity().getAction());
    }
}
