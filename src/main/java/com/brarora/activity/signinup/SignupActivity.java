/*
 * Registers a new account from full name, user name, email, password, a terms checkbox and an
 * optional profile photo, sent as a multipart request. The photo comes from the camera or the
 * gallery once permissions are granted, then passes through ImageCropActivity. onActivityResult
 * routes each result by request code: 101 is the camera, 102 the gallery, 103 and 104 the crops.
 * The cropped bitmap is saved to a file held in croppedImageFile, and signUp uploads it, or an app
 * drawable if no photo was picked. That temporary file is deleted on successful signup, on back,
 * and before it is replaced by a new crop.
 */
package com.brarora.activity.signinup;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.WebViewActivity;
import com.brarora.annotation.AfterPermissionGranted;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.PermissionHelper;
import com.brarora.core.SessionHelper;
import com.brarora.core.SessionStore;
import com.brarora.model.Platform;
import com.brarora.model.UserRole;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.image_crop_new.ImageCropActivity;
import com.brarora.swipe.ErrorClearingWatcher;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomEditText;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ShowHidePasswordEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Implements PermissionHelper.PermissionCallbacks so that permission results forwarded from
 * onRequestPermissionsResult can reach this activity.
 */
public class SignupActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks {

    /*
    *
    * views
    *
    * */

    private Activity activity;
    private AppCompatDialog progressDialog;
    private ShowHidePasswordEditText passwordField;
    private CustomEditText emailField,userNameField, fullNameField;
    private CustomTextView termsTextView;
    private AppCompatCheckBox termsCheckBox;
    private CircleImageView profileImageView;

    /*
    *
    * values
    *
    * */

    private File photoFile = null;
    /**
     * Content URI for photoFile from the FileProvider. It is kept so the write grant given to
     * camera apps can be revoked once the camera crop returns.
     */
    private Uri photoUri = null;
    /**
     * The latest cropped image saved as a file. It is null until a crop completes, and while it is
     * null signUp uploads the app drawable instead.
     */
    private File croppedImageFile = null;

    public SignupActivity(){
        // Keeps a reference to this activity for lambdas and callbacks that need an Activity or
        // Context.
        activity = this;
    }

    /*
    *
    * INITIALIZATION
    *
    * */

    private void setupViews() {

        // back button
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());

        // signUp is only reached after every check in validateInputs passes, including the terms
        // checkbox.
        findViewById(R.id.btnSignUp).setOnClickListener(view -> {

            if (validateInputs())
                signUp();
        });

        // The text link and the profile image both open the same picker dialog.
        findViewById(R.id.tvAddPhoto).setOnClickListener(view -> {

            showImagePickerDialog();
        });

        termsCheckBox = findViewById(R.id.checkBox);

        // profile image view
        profileImageView = findViewById(R.id.ibProfileImage);
        profileImageView.setOnClickListener(view -> showImagePickerDialog());

        fullNameField = findViewById(R.id.etFullName);
        userNameField = findViewById(R.id.etUserName);
        emailField = findViewById(R.id.etEmail);
        passwordField = findViewById(R.id.etPassword);

        SpannableString ss = new SpannableString(("I agree to " + "terms and conditions"));
        ss.setSpan(new UnderlineSpan(), "I agree to ".length(), ss.length(), 0);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                // launch
                startActivity(new Intent(activity, WebViewActivity.class));

                // transition
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        }, "I agree to ".length(), ss.length(), 0);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), "I agree to ".length(), ss.length(), 0);
        termsTextView = findViewById(R.id.tvTermsAndConditions);
        // A ClickableSpan receives taps only when the TextView has LinkMovementMethod set, so this
        // must stay alongside the span.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setText(ss);

        // Checking or unchecking the box clears any error shown on the terms text.
        termsCheckBox.setOnCheckedChangeListener((compoundButton, b) -> termsTextView.setError(null));

        // set text change listeners
        fullNameField.addTextChangedListener(new ErrorClearingWatcher(fullNameField));

        // Keeps the user name starting with a single "@": typing "a" into an empty field becomes
        // "@a", and any "@" after the first position is deleted. Each insert or replace edits the
        // field's text, so the watcher runs again on the edited text.
        userNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first branch handles text that does not start with "@"; otherwise the loop
                // removes "@" characters at positions after 0.
                if (s.length() > 0 && !s.toString().startsWith("@")) userNameField.getText().insert(0, "@");
                else for (int i = 0; i < s.length(); i++) if (i != 0 && s.charAt(i) == '@')userNameField.getText().replace(i, i + 1, "");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        emailField.addTextChangedListener(new ErrorClearingWatcher(emailField));
        passwordField.addTextChangedListener(new ErrorClearingWatcher(passwordField));
    }

    private boolean validateInputs() {

        boolean good = false;

        // Checks run in field order and stop at the first failure, which sets an error and focuses
        // that field. The terms check only shows a toast.
        if (!AppUtils.isNotEmpty(fullNameField.getText().toString())) {
            fullNameField.setError("Please enter your full name.");
            fullNameField.requestFocus();
        } else if (fullNameField.getText().toString().trim().length() > 20) {
            fullNameField.setError("Please enter full name not more than 20 characters.");
            fullNameField.requestFocus();
        } else if (!AppUtils.isNotEmpty(userNameField.getText().toString())) {
            userNameField.setError("Please enter user name.");
            userNameField.requestFocus();
        } else if ((userNameField.getText().toString().trim().length() < 6) || (userNameField.getText().toString().trim().length() > 20)) {
            userNameField.setError("Please enter user name between 6-20 characters.");
            userNameField.requestFocus();
        } else if (!AppUtils.isNotEmpty(emailField.getText().toString())) {
            emailField.setError("Please enter your email address.");
            emailField.requestFocus();
        } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
            emailField.setError("Please enter valid email address.");
            emailField.requestFocus();
        } else if (!AppUtils.isNotEmpty(passwordField.getText().toString())) {
            passwordField.setError("Please enter your password.");
            passwordField.requestFocus();
        } else if ((passwordField.getText().toString().trim().length() < 8) || (passwordField.getText().toString().trim().length() > 20)) {
            // The trimmed password must have 8 to 20 characters inclusive, the same range the
            // login screen enforces.
            passwordField.setError("Please enter password between 8-20 characters.");
            passwordField.requestFocus();
        } else if (!termsCheckBox.isChecked()) {
            AppUtils.showToast("Please Accept terms and conditions.");
        } else {
            good = true;
        }

        return good;
    }

    private void showImagePickerDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Add a list
        String[] options = {"Camera", "Storage"};
        builder.setTitle("Pick image from");
        // Index 0 is "Camera" and any other index is "Storage", matching the order of the options
        // array.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                openCamera();
            } else {
                openGallery();
            }
        });

        builder.show();
    }

    /**
     * The crop screen receives the file path under the "image-path" extra. The request code
     * records where the image came from: 103 for the camera and 104 for the gallery.
     */
    private void startImageCrop(File theFile, boolean fromCamera) {

        // init intent
        Intent intent = new Intent(this, ImageCropActivity.class);

        // put path extra
        intent.putExtra("image-path", theFile.getAbsolutePath());

        if (fromCamera) {
            // Code 103 lets onActivityResult revoke the camera's URI grant before it handles the
            // crop.
            startActivityForResult(intent, 103);
        } else {
            startActivityForResult(intent, 104);
        }
    }

    private void deleteTempImage() {

        // Only the cropped copy is deleted here; photoFile is handled separately in openCamera.
        if (croppedImageFile != null)
            croppedImageFile.delete();

    }

    /*
    *
    * NETWORK
    *
    * */

    private void signUp() {

        // With no connection, only the network error is shown and nothing is sent.
        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            // If AppUtils.isMention rejects the trimmed name, "@" is prefixed before sending, so
            // the name is sent in the same "@" form that login uses for user names.
            String userName = userNameField.getText().toString().trim();
            if (!AppUtils.isMention(userName))
                userName = "@" + userName;

            // make request params
            RequestBody RB_fName = RequestBody.create(MediaType.parse("text/plain"), fullNameField.getText().toString().trim());
            RequestBody RB_userName = RequestBody.create(MediaType.parse("text/plain"), userName);
            RequestBody RB_email = RequestBody.create(MediaType.parse("text/plain"), emailField.getText().toString().trim());
            RequestBody RB_pass = RequestBody.create(MediaType.parse("text/plain"), passwordField.getText().toString().trim());
            RequestBody RB_role = RequestBody.create(MediaType.parse("text/plain"), "" + UserRole.MobileUser.value);
            // signUp only runs after validateInputs has required the box to be checked, so this
            // part carries the box's checked state, true.
            RequestBody RB_terms = RequestBody.create(MediaType.parse("text/plain"), "" + termsCheckBox.isChecked());
            RequestBody RB_deviceToken = RequestBody.create(MediaType.parse("text/plain"), SessionHelper.getDeviceToken());
            RequestBody RB_platform = RequestBody.create(MediaType.parse("text/plain"), "" + Platform.Android.value);
            // The map keys become the multipart part names that the signUp call sends alongside
            // the picture part.
            HashMap<String, RequestBody> params = new HashMap<>();
            params.put("EmailID", RB_email);
            params.put("FullName", RB_fName);
            params.put("UserName", RB_userName);
            params.put("Password", RB_pass);
            params.put("Role", RB_role);
            params.put("TermsAndConditions", RB_terms);
            params.put("DeviceToken", RB_deviceToken);
            params.put("Platform", RB_platform);

            // make request params with images
            RequestBody RB_file;
            MultipartBody.Part profileImage;

            // A picture part is always built: the cropped file if there is one, otherwise the app
            // drawable below.
            if (croppedImageFile != null) {
                RB_file = RequestBody.create(MediaType.parse("multipart/form-data"), croppedImageFile);
                profileImage = MultipartBody.Part.createFormData("picture", croppedImageFile.getName(), RB_file);
            } else {

                // get bitmap
                Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_app_icon_bg_white)).getBitmap();

                // get Uri of bitmap
                Uri trialUri = AppUtils.saveBitmapToUri(activity, bitmap);

                // create file from bitmap
                File trialFile = new File(AppUtils.getPathFromUri(activity, trialUri));

                RB_file = RequestBody.create(MediaType.parse("multipart/form-data"), trialFile);
                profileImage = MultipartBody.Part.createFormData("picture", trialFile.getName(), RB_file);
            }

            // make network request
            ApiClient.create().create(BraroraApi.class).signUp(params, profileImage).enqueue(new Callback<ApiResponse<AuthResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<AuthResponse>> call, Response<ApiResponse<AuthResponse>> response) {

                    // Both a 2xx status and a parsed body are required; otherwise the HTTP code is
                    // logged and toasted.
                    if (response.isSuccessful() && response.body() != null) {

                        // On status "1", the session is saved, the temporary crop file is deleted,
                        // and home is started with the task cleared. Any other status toasts the
                        // server message and keeps the form open.
                        if (response.body().getStatus().equals("1")) {

                            SessionStore.saveLogin(response.body().getResult());

                            deleteTempImage();

                            // go to home screen
                            AppUtils.startActivityClearTask(activity, HomeActivity.class);

                        } else {

                            // toast error message
                            AppUtils.showToast(response.body().getMessage());
                        }

                        Log.e("SIGNUP response 0", response.body().getMessage());

                    } else {
                        Log.e("SIGNUP UnSuccessful", "" + response.code());

                        // toast error message
                        AppUtils.showToast("" + response.code());
                    }

                    // Runs after both branches, so the dialog closes for every HTTP response.
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<AuthResponse>> call, Throwable t) {

                    // Reached when no HTTP response arrives. A null message becomes the text
                    // "null" through the "" + concatenation.
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("SIGNUP Fail", "" + t.getMessage());

                    // toast error message
                    AppUtils.showToast("" + t.getMessage());
                }
            });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /*
    *
    * permission handling
    *
    * */

    /**
     *
     * Some permission granted.
     * @param perms List of granted permissions.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     *
     * At least one permission denied.
     * @param perms List of denied permissions.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        // Shows a dialog with the ask-again rationale and Settings and Cancel buttons, built from
        // the denied permission list.
        PermissionHelper.showSettingsDialog(activity, getString(R.string.rationale_ask_again),
                R.string.setting, R.string.cancel, null, perms);
    }

//        Hides keyboard when touched somewhere outside EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is captured before dispatch, so this only applies when an EditText was focused as
        // the touch began. w is re-read after dispatch in case focus moved.
        View v = getCurrentFocus();
        boolean ret = false;
        try {
            ret = super.dispatchTouchEvent(event);
            if(v instanceof EditText){
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null) {
                    w.getLocationOnScreen(scrcoords);
                    // Raw position minus w's screen position, plus w's left/top, puts the touch in
                    // the parent's coordinates. For example, left 0, right 300, screen x 0 and raw
                    // x 320 give 320, which is outside, so on ACTION_UP the keyboard hides.
                    float x = event.getRawX() + w.getLeft() - scrcoords[0];
                    float y = event.getRawY() + w.getTop() - scrcoords[1];
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        if (x < w.getLeft() || x >= w.getRight()
                                || y < w.getTop() || y > w.getBottom()) {
                            AppUtils.hideKeyboard(activity);
                            v.clearFocus();
                        }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // If dispatch throws this exception, the trace is printed and false is returned.
            e.printStackTrace();
        }
        return ret;
    }



    /*
    *
    * camera and gallery
    *
    * */

    @AfterPermissionGranted(1001)
    public void openCamera() {

        // check permissions
        String[] perms = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        // Without all three permissions, it requests them with code 1001, the value in this
        // method's @AfterPermissionGranted annotation.
        if (PermissionHelper.hasPermissions(activity, perms)) {

            /*
            *
            * MAKE FILE
            * */
            if (photoFile == null) {
                try {
                    // If creating the file throws, photoFile stays null and no camera intent is
                    // launched.
                    photoFile = AppUtils.createImageFile(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Each capture gets a fresh file; the previous capture is deleted first.
                    photoFile.delete();
                    photoFile = AppUtils.createImageFile(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            /*
            *
            * GET URIs
            * */
            if (photoFile != null) {

                Intent callCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera app writes through a content URI from this FileProvider authority
                // instead of a raw file path.
                photoUri = FileProvider.getUriForFile(this, "com.brarora.android.fileprovider", photoFile);

                // package manager
                PackageManager packageManager = activity.getPackageManager();
                // Every activity that can handle the capture intent gets read and write access to
                // photoUri, because the user may pick any of them. The grant is revoked in the 103
                // case.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(callCameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (activities != null) {
                    for (int i = 0; i < activities.size(); i++)
                        grantUriPermission(activities.get(i).activityInfo.packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                // put Uri in intent
                callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // launch
                startActivityForResult(callCameraIntent, 101);
            }
        } else {

            /*
             *
             * REQUEST PERMISSIONS
             * */
            PermissionHelper.requestPermissions(activity, getString(R.string.rationale_all), 1001, perms);
        }
    }

    @AfterPermissionGranted(1002)
    public void openGallery() {

        // check permissions
        String[] perms = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        // Request code 1002 here matches the @AfterPermissionGranted on this method, used for the permission
        // flow.
        if (PermissionHelper.hasPermissions(activity, perms)) {

            /*
            *
            * OPEN GALLERY
            * */
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // launch
            startActivityForResult(intent, 102);
        } else {

            /*
             *
             * REQUEST PERMISSIONS
             * */
            PermissionHelper.requestPermissions(activity, getString(R.string.rationale_all), 1002, perms);
        }
    }

    /*
    *
    * on activity callback
    *
    * */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, so a cancelled crop leaves the previous image
        // and croppedImageFile in place.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 101: // for camera -> crop photo

                    // start crop Activity
                    if (photoFile != null) startImageCrop(photoFile, true);
                    break;

                case 102: // for gallery -> copy file

                    // The picked content URI is copied into a new app file, because the crop
                    // screen takes a file path.
                    if (data != null) {
                        try {
                            File newFile = AppUtils.createImageFile(activity);

                            // Both streams are closed whether or not the copy succeeds. If copying
                            // throws, the crop does not start.
                            try (InputStream in = getContentResolver().openInputStream(data.getData());
                                 OutputStream out = new FileOutputStream(newFile)) {
                                AppUtils.copyStream(in, out);
                            }

                            // start crop Activity
                            startImageCrop(newFile, false);

                        } catch (Exception e) {
                            // Any failure, such as a null data URI or an IOException, is printed,
                            // and no crop starts.
                            e.printStackTrace();
                        }
                    }
                    break;

                // This case has no break, so after the grant is revoked, execution continues into
                // case 104 and the camera crop is handled like a gallery crop.
                case 103: // camera crop

                    // revoke permissions
                    revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                case 104: // gallery crop

                    // The previous crop file is removed before croppedImageFile is replaced, so
                    // only the newest crop remains on disk.
                    deleteTempImage();

                    // set image
                    Bitmap bitmap = data.getExtras().getParcelable("data");
                    // The bitmap comes back in the "data" extra of the crop result. It is shown at
                    // once and then saved to a file for upload.
                    profileImageView.setImageBitmap(bitmap);

                    Uri trialUri = AppUtils.saveBitmapToUri(activity, bitmap);
                    // From here on, signUp uploads this file instead of the drawable fallback.
                    croppedImageFile = new File(AppUtils.getPathFromUri(activity, trialUri));

                    break;
            }
        }
    }

    /*
    *
    * Activity life cycle
    *
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout, dialog and views are set up in this order, because setupViews looks up views in
        // the layout that has just been set.
        super.onCreate(savedInstanceState);

        // SET CONTENT VIEW
        setContentView(R.layout.activity_signup);

        // create progress dialog
        progressDialog = AppUtils.createProgressDialog(activity);

        // init views
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After the default handling, the result is passed to PermissionHelper together with this
        // activity, which implements its callbacks.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // send to PermissionHelper
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, activity);
    }

    @Override
    public void onBackPressed() {

        // The cropped file is deleted before leaving, so abandoning signup leaves no temporary
        // image behind.
        deleteTempImage();

        super.onBackPressed();

        // transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }
}
