/*
 * Edits the signed-in user's profile (name, best-talker handle, location, bio and photo),
 * prefilled from the session and uploaded as one multipart request. A new photo comes from the
 * camera (request 101) or the gallery (102) and then goes through ImageCropActivity (103 or 104).
 * onActivityResult shows the cropped bitmap and keeps it on disk as pickedFile. saveProfile always
 * attaches a picture: pickedFile if set, else the loaded server photo saved again to a file, else
 * the default icon. A status of "1" stores the returned user info in SessionStore and closes the
 * screen, and leaving deletes pickedFile.
 */
package com.brarora.activity.profile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brarora.R;
import com.brarora.annotation.AfterPermissionGranted;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.PermissionHelper;
import com.brarora.core.SessionHelper;
import com.brarora.core.SessionStore;
import com.brarora.image_crop_new.ImageCropActivity;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.UserInfo;
import com.brarora.swipe.ErrorClearingWatcher;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextInputEditText;
import com.brarora.widgets.CustomTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public class EditProfileActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks {
    private Activity activity = EditProfileActivity.this;
    private AppCompatDialog progressDialog;
    /**
     * Passes the image location as the "image-path" extra. The request code records the source,
     * 103 for camera and 104 for storage, so onActivityResult can revoke the camera URI grant only
     * for 103.
     */
    private void openCropActivity(File file, boolean fromCamera) {
        Intent intent = new Intent(activity, ImageCropActivity.class);
        intent.putExtra("image-path", file.getAbsolutePath());
        if (fromCamera) startActivityForResult(intent, 103);
        else startActivityForResult(intent, 104);
    }

    // Toolbar
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.Edit_profile);
    }

    // Views
    private CircleImageView profileImage;
    private CustomTextInputEditText fullNameEdit, locationEdit, bestTalkerEdit, bioEdit;
    private CustomTextView bioLengthView;

    /**
     * Wires the buttons, photo pickers and field listeners, then fills the fields from the session
     * last, once every view it writes to has been looked up.
     */
    private void setupViews() {
        // Buttons
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btnSave).setOnClickListener(view -> {
            if (validateInputs()) saveProfile();
        });
        findViewById(R.id.tvAddPhoto).setOnClickListener(view -> showImagePickerDialog());

        profileImage = (CircleImageView) findViewById(R.id.ibProfileImage);
        profileImage.setOnClickListener(view -> showImagePickerDialog());

        bioLengthView = (CustomTextView) findViewById(R.id.tvTextLength);

        fullNameEdit = (CustomTextInputEditText) findViewById(R.id.etFullName);
        bestTalkerEdit = (CustomTextInputEditText) findViewById(R.id.etBestTalker);
        locationEdit = (CustomTextInputEditText) findViewById(R.id.etLocation);
        bioEdit = (CustomTextInputEditText) findViewById(R.id.etBio);

        // The bio is fixed at five wrapping lines, so longer text scrolls inside the field.
        bioEdit.setMinLines(5);
        bioEdit.setMaxLines(5);
        bioEdit.setHorizontallyScrolling(false);
        // While a finger is down on the bio, the parent is asked not to steal the gesture, so the
        // bio can scroll its own lines inside a scrolling parent. The request is released on
        // ACTION_UP, and returning false lets the field still handle the touch itself.
        bioEdit.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.etBio) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            return false;
        });

        // Edit text listeners
        bioEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the live character count, whitespace included; the limit itself is not
                // enforced here.
                bioLengthView.setText(String.valueOf(s.toString().length()));
            }
        });
        fullNameEdit.addTextChangedListener(new ErrorClearingWatcher(fullNameEdit));
        locationEdit.addTextChangedListener(new ErrorClearingWatcher(locationEdit));
        bestTalkerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keep a single leading '@'
                if (s.length() > 0 && !s.toString().startsWith("@")) {
                    bestTalkerEdit.getText().insert(0, "@");
                } else {
                    for (int i = 0; i < s.length(); i++)
                        if (i != 0 && s.charAt(i) == '@')
                            bestTalkerEdit.getText().replace(i, i + 1, "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Load data to fields
        loadProfile();
    }

    /**
     * Only the full name is required, at most 20 characters after trimming; location, handle and
     * bio may be empty.
     */
    private boolean validateInputs() {
        boolean valid = false;

        if (!AppUtils.isNotEmpty(fullNameEdit.getText().toString())) {
            fullNameEdit.setError("Please enter your full name.");
            fullNameEdit.requestFocus();
        } else if (fullNameEdit.getText().toString().trim().length() > 20) {
            fullNameEdit.setError("Please enter full name not more than 20 characters.");
            fullNameEdit.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    // Open Image Picker Dialog
    private void showImagePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Item 0 opens the camera, 1 opens the gallery and 2 resets to the default icon. Clearing
        // both imageChanged and pickedFile makes saveProfile upload that icon.
        builder.setTitle("Pick image from").setItems(new String[]{"Camera", "Storage", "Remove Photo"}, (dialog, which) -> {
            if (which == 0) {
                openCamera();
            } else if (which == 1) {
                openGallery();
            } else {
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_app_icon_bg_white)).getBitmap();
                profileImage.setImageBitmap(bitmap);
                imageChanged = false;

                pickedFile = null;
            }
        });
        builder.show();
    }

    // Check image changed to upload image
    private boolean imageChanged = false;
    /**
     * Camera output file, replaced with a new file on every openCamera call; photoUri is its
     * FileProvider URI, granted to camera apps and revoked after the crop.
     */
    private File photoFile = null;
    private Uri photoUri = null;
    /**
     * Cropped image written by onActivityResult; it takes priority in saveProfile and is deleted
     * when a new crop replaces it or the screen is left.
     */
    private File pickedFile = null;

    private void deletePickedFile() {
        if (pickedFile != null) pickedFile.delete();
    }

    // Picasso holds its Target weakly, so it is kept here until the photo arrives
    private Target profileTarget;

    // Load user details from session
    private void loadProfile() {
        // Each text field falls back to "" when the stored value is empty, and the photo loads
        // asynchronously into profileTarget.
        UserInfo userInfo = SessionHelper.getUserInfo();
        assert userInfo != null;

        Picasso.with(activity)
                .load(userInfo.getProfileImageLink())
                .placeholder(R.drawable.ic_app_icon_bg_white)
                .into(profileTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        profileImage.setImageBitmap(bitmap);
                        imageChanged = true;
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

        fullNameEdit.setText(AppUtils.isNotEmpty(userInfo.getFullName()) ? userInfo.getFullName() : "");
        bestTalkerEdit.setText(AppUtils.isNotEmpty(userInfo.getBestTalker()) ? userInfo.getBestTalker() : "");
        locationEdit.setText(AppUtils.isNotEmpty(userInfo.getLocation()) ? userInfo.getLocation() : "");
        bioEdit.setText(AppUtils.isNotEmpty(userInfo.getBio()) ? userInfo.getBio() : "");
    }

    // API - save profile
    private void saveProfile() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            // An empty handle is sent as "". Otherwise the trimmed text is sent as-is if
            // AppUtils.isMention accepts it, or with "@" prefixed: "bob" becomes "@bob".
            String bestTalker = AppUtils.isNotEmpty(bestTalkerEdit.getText()) ? AppUtils.isMention(bestTalkerEdit.getText().toString()) ?
                    bestTalkerEdit.getText().toString().trim() :
                    "@" + bestTalkerEdit.getText().toString().trim() : "";

            RequestBody fullNameBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    fullNameEdit.getText().toString().trim()
            );
            RequestBody bestTalkerBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    bestTalker
            );
            RequestBody locationBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    locationEdit.getText().toString().trim()
            );
            RequestBody bioBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    bioEdit.getText().toString().trim()
            );

            // The four text parts always go out as text/plain, even when empty.
            HashMap<String, RequestBody> multipartBody = new HashMap<>();
            multipartBody.put("FullName", fullNameBody);
            multipartBody.put("BestTalker", bestTalkerBody);
            multipartBody.put("Location", locationBody);
            multipartBody.put("Bio", bioBody);

            MultipartBody.Part multipartImage;
            // Picks the picture part in a fixed order, so a request never goes out without one.
            if (pickedFile != null) {
                // Local pick file
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), pickedFile);
                multipartImage = MultipartBody.Part.createFormData("picture", pickedFile.getName(), requestFile);
            } else if (imageChanged) {
                // The bitmap Picasso placed in the view is written back to a file so it can be
                // re-sent.
                Bitmap bitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                Uri urlImage = AppUtils.saveBitmapToUri(activity, bitmap);
                File imageFile = new File(AppUtils.getPathFromUri(activity, urlImage));

                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
                multipartImage = MultipartBody.Part.createFormData("picture", imageFile.getName(), requestFile);
            } else {
                // Drawable
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_app_icon_bg_white)).getBitmap();
                Uri urlImage = AppUtils.saveBitmapToUri(activity, bitmap);
                File imageFile = new File(AppUtils.getPathFromUri(activity, urlImage));

                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
                multipartImage = MultipartBody.Part.createFormData("picture", imageFile.getName(), requestFile);
            }

            ApiClient.create()
                    .create(BraroraApi.class)
                    .editProfile(SessionHelper.getAccessToken(), multipartBody, multipartImage)
                    .enqueue(new Callback<ApiResponse<AuthResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<AuthResponse>> call, Response<ApiResponse<AuthResponse>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // On status "1" the session copy of the user is replaced with the
                                // server's version before the screen closes; other statuses keep
                                // the screen open and toast the message.
                                if (response.body().getStatus().equals("1")) {
                                    SessionStore.saveUserInfo(response.body().getResult().getUserInfo());
                                    onBackPressed();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("EDITPROFILE response 0", response.body().getMessage());
                            } else {
                                // Non-2xx replies show only the HTTP code.
                                Log.e("EDITPROFIL UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<AuthResponse>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("EDITPROFILE Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Offers the app settings screen after a refusal, with the rationale and button labels.
        PermissionHelper.showSettingsDialog(activity, getString(R.string.rationale_ask_again), R.string.setting, R.string.cancel, null, perms);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to PermissionHelper lets it call onPermissionsGranted or
        // onPermissionsDenied for the codes 1001 and 1002.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, activity);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        boolean ret = false;
        try { //To avoid IndexOutOfBoundsException only.
            ret = super.dispatchTouchEvent(ev);
            if (view instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null) {
                    w.getLocationOnScreen(scrcoords);
                    float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                    float y = ev.getRawY() + w.getTop() - scrcoords[1];

                    if (ev.getAction() == MotionEvent.ACTION_UP
                            && (x < w.getLeft() || x >= w.getRight()
                            || y < w.getTop() || y > w.getBottom())) {

                        AppUtils.hideKeyboard(activity);
                        view.clearFocus();
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * The code 1001 matches the one passed to requestPermissions below.
     */
    @AfterPermissionGranted(1001)
    public void openCamera() {
        // Needs camera plus storage access. Any earlier photoFile is deleted and a new file
        // created, so each capture writes to a new empty file.
        if (PermissionHelper.hasPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            if (photoFile == null) {
                try {
                    photoFile = AppUtils.createImageFile(activity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    photoFile.delete();
                    photoFile = AppUtils.createImageFile(activity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (photoFile != null) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority string must match the app's FileProvider declaration, or
                // getUriForFile throws.
                photoUri = FileProvider.getUriForFile(this,
                        "com.brarora.android.fileprovider", photoFile);

                // Every app that can handle the capture intent is granted read and write access to
                // photoUri, so whichever camera the user picks can write the photo there.
                List<ResolveInfo> resolvedIntentActivities = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolvedIntentActivities != null) {
                    for (int i = 0; i < resolvedIntentActivities.size(); i++)
                        activity.grantUriPermission(resolvedIntentActivities.get(i).activityInfo.packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, 101);
            }
        } else {
            PermissionHelper.requestPermissions(activity, getString(R.string.rationale_all), 1001, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    /**
     * The code 1002 matches the one passed to requestPermissions below.
     */
    @AfterPermissionGranted(1002)
    public void openGallery() {
        if (PermissionHelper.hasPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 102);
        } else {
            PermissionHelper.requestPermissions(activity, getString(R.string.rationale_all), 1002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the current photo unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    if (photoFile != null) openCropActivity(photoFile, true);
                    break;
                case 102:
                    if (data != null) {
                        try {
                            // The gallery item is copied into a local file first, because the crop
                            // screen takes a file path rather than a content URI.
                            File file = AppUtils.createImageFile(activity);

                            // Both streams are closed whether or not the copy succeeds.
                            try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                                 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                AppUtils.copyStream(inputStream, fileOutputStream);
                            }
                            openCropActivity(file, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 103:
                    // Case 103 has no break: it revokes the camera URI grants and then runs the
                    // same steps as 104.
                    activity.revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                case 104:
                    // Deletes the previous crop before storing the new "data" bitmap from the crop
                    // result, which is shown and saved to a file that becomes the new pickedFile.
                    deletePickedFile();
                    Bitmap bitmap = data.getExtras().getParcelable("data");
                    profileImage.setImageBitmap(bitmap);
                    Uri uri = AppUtils.saveBitmapToUri(activity, bitmap);
                    pickedFile = new File(AppUtils.getPathFromUri(activity, uri));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Deleting pickedFile here covers both a manual back and the close after a successful
        // save, when the upload has already finished.
        deletePickedFile();

        super.onBackPressed();

        // Transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Built before setupViews so saveProfile always has a dialog to show.
        progressDialog = AppUtils.createProgressDialog(activity);

        setupToolbar();
        setupViews();
    }
}
