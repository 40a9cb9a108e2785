/*
 * Static helpers shared across screens: date formats, progress dialogs, toasts, keyboard and
 * network checks, media and image files, and hashtag, mention and email checks. Dialog and toast
 * changes are not run directly. They are posted through a Handler on the calling thread's looper,
 * so they run after the current message finishes. openFollowingScreen ties most of these together:
 * it builds a progress dialog, checks connectivity, shows the dialog, calls the API with the
 * stored access token, then dismisses the dialog before acting on the result.
 */
package com.brarora.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brarora.R;
import com.brarora.BraroraLifeApp;
import com.brarora.activity.FollowingNFollowersForRetalkActivity;
import com.brarora.api.BraroraApi;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.RetalkUser;
import com.brarora.model2.Talk;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Shown by showNetworkError; public and mutable, so any caller can replace the text.
     */
    public static String networkErrorMessage = "Internet not available";
    public static String serverErrorMessage = "Network / Server error";


    /**
     * Shared format instances in the device locale; this one gives day, short month, year, then
     * 12-hour time with an AM/PM marker.
     */
    public static DateFormat dateTimeFormat = new SimpleDateFormat("dd MMM,yyyy hh:mm aa", Locale.getDefault());
    public static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    public static DateFormat longDateTimeFormat = new SimpleDateFormat("dd MMMM yyyy | HH:mm aa", Locale.getDefault());
    public static DateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    public static DateFormat monthDayYearFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
    public static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    public static DateFormat usDateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());


    /**
     * Inserts the bitmap into the device media store titled "Title" with no description, and
     * returns the location string it gives back, parsed as a Uri.
     */
    public static Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the file path column from the first row returned for the content Uri, closing the
     * cursor before returning.
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(index);
        cursor.close();
        return path;
    }


    public static void showNetworkError() {
        AppUtils.showToast(networkErrorMessage);
    }

    public static void hideKeyboard(Activity context) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = context.getCurrentFocus();
        // With no focused view, a throwaway View supplies the window token so the call still goes
        // through.
        inputManager.hideSoftInputFromWindow((view == null ? new View(context) : view).getWindowToken(), 0);
    }

    /**
     * Looks up who retalked the given talk and opens the retalk followers screen with that list;
     * with no connection it only shows the network toast and sends no request.
     */
    public static void openFollowingScreen(Activity activity, Talk talk) {
        AppCompatDialog dialog = AppUtils.createProgressDialog(activity);
        if (AppUtils.isNetworkAvailable(activity)) {
            showDialog(dialog);
            final HashMap<String, String> params = new HashMap<>();
            params.put("UserName", talk.getCreatorUsername());
            // String concatenation converts the talk id, so an id of 42 is sent as "42".
            params.put("TalkID", "" + talk.getTalkId());

            // A new Retrofit instance is built for each call; the token is an empty string when
            // none is saved.
            Call<ApiResponse<List<RetalkUser>>> call = ApiClient.create()
                    .create(BraroraApi.class)
                    .getRetalksByUsername(SessionHelper.getAccessToken(), params);

            call.enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<RetalkUser>>> call, Response<ApiResponse<List<RetalkUser>>> response) {
                    // Dismissed first on every outcome, because the dialog cannot be cancelled by
                    // the user.
                    AppUtils.dismissDialog(dialog);
                    if (response.isSuccessful() && response.body() != null) {
                        // Status "1" means success; the params map travels as the "Name" extra and
                        // the user list as "FullName".
                        if (response.body().getStatus().equals("1")) {
                            List<RetalkUser> userList = response.body().getResult();
                            activity.startActivity(new Intent(activity, FollowingNFollowersForRetalkActivity.class)
                                    .putExtra("Name", params)
                                    .putParcelableArrayListExtra("FullName", new ArrayList<Parcelable>(userList)));
                        } else {
                            AppUtils.showToast(response.body().getMessage());

                        }
                        Log.e("FOLLOWING response 0", response.body().getMessage());
                    } else {
                        Log.e("FOLLOWING UnSuccessful", "" + response.code());
                        // HTTP error or empty body: the toast shows only the status code, for
                        // example "404".
                        AppUtils.showToast("" + response.code());

                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable t) {
                    AppUtils.dismissDialog(dialog);
                    Log.e("FOLLOWING Fail", "" + t.getMessage());
                    // Transport failure such as a timeout; the toast shows the exception message,
                    // or "null" when there is none.
                    AppUtils.showToast("" + t.getMessage());

                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes every activity in the task, so the new one starts alone;
     * the transition is overridden after finish to play the slide-in and scale-down animations.
     */
    public static void startActivityClearTask(Activity context, Class myClass) {
        Intent intent = new Intent(context, myClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.finish();
        context.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }


    public static void showDialog(AppCompatDialog dialog) {
        // Acts only on a non-null dialog that is not already visible; the show is posted, so it
        // happens after the caller's current work.
        if(dialog!=null && !dialog.isShowing()) new Handler().post(ShowDialogRunnable.create(dialog));
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        // read returns -1 at end of stream, so 2500 bytes go out as chunks of 1024, 1024 and 452;
        // neither stream is flushed or closed here.
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public static void logMessage(String message) {
        // A null message is logged as the literal "null" under a separate tag.
        if (message != null) Log.e("TAG", message);
        else Log.e("Message", "null");
    }

    public static boolean isNotEmpty(CharSequence s) {
        // Whitespace-only text counts as empty: "  " gives false, " a " gives true.
        return s != null && !s.toString().trim().isEmpty();
    }

    public static void dismissDialog(AppCompatDialog dialog) {
        // Mirror of showDialog: only a showing dialog is dismissed, later, through the posted
        // runnable.
        if (dialog != null && dialog.isShowing())
            new Handler().post(DismissDialogRunnable.create(dialog));
    }

    public static void showToast(String msg) {
        // Uses the application instance as context, so the toast does not depend on any activity;
        // the caller's thread must have a looper.
        new Handler().post(() -> Toast.makeText(BraroraLifeApp.getInstance(), msg, Toast.LENGTH_LONG).show());
    }

    public static boolean isNetworkAvailable(Activity context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assert connectivityManager != null;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports connected; with no active network
        // the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Builds a full-screen, transparent progress dialog that back presses and outside touches
     * cannot close; callers show and hide it through showDialog and dismissDialog.
     */
    public static AppCompatDialog createProgressDialog(Activity activity) {
        final AppCompatDialog dialog = new AppCompatDialog(activity, R.style.TransparentProgressDialog);
        dialog.setContentView(R.layout.dialog_progress);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(activity.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

            // Status bar colouring needs Lollipop, so older versions keep the default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dialog.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            }
        }
        return dialog;
    }

    public static boolean isHashtag(String word) {
        Pattern pattern = Pattern.compile("#(\\S+)");
        // matches() requires the whole trimmed word to fit: "#fun" and " #fun " are true, "#" and
        // "a#fun" are false.
        return pattern.matcher(word.trim()).matches();
    }

    public static File createImageFile(Activity activity) throws IOException {
        // Create an image file name
        String imageFileName = "BraroraLife_img";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique number between prefix and suffix, so each call makes a new
        // file; a null directory falls back to the system temp directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    public static boolean isMention(String word) {
        Pattern pattern = Pattern.compile("@(\\S+)");
        // Same rule as isHashtag with "@": "@sam" is true, "@" is false.
        return pattern.matcher(word.trim()).matches();
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails.
     */
    public static String getAppVersion(Activity activity) {
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        String version = "";
        try {
            info = manager.getPackageInfo(activity.getPackageName(), 0);
            AppUtils.logMessage("VERSION: " + info.versionName);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
