package com.brarora.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.brarora.annotation.AfterPermissionGranted;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission checks and requests. Results are passed on to the receiver's
 * PermissionCallbacks, and once a request is fully granted its @AfterPermissionGranted method runs
 * again.
 */
public class PermissionHelper {

    /**
     * Told which permissions of a request were granted and which were denied.
     */
    public interface PermissionCallbacks {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Before Marshmallow permissions are granted at install time, so this is always true there.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Below Marshmallow the perms are never checked. With no perms at all, the answer is also
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the rationale first when Android says the user should see one; declining it counts
     * as a denial of every permission in perms.
     */
    public static void requestPermissions(final Activity activity, String rationale, final int requestCode, final String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            // One permission needing a rationale is enough to show it for the whole request.
            showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }

        if (showRationale) {
            // The dialog cannot be cancelled, so the user must press a button and a decline always
            // reaches the denied path.
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, perms, requestCode))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // An activity that does not implement the callbacks gets no word of the
                        // decline.
                        if (activity instanceof PermissionCallbacks) {
                            ((PermissionCallbacks) activity).onPermissionsDenied(requestCode, Arrays.asList(perms));
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    /**
     * Called from the receiver's onRequestPermissionsResult. The annotated method only runs when
     * nothing was denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object receiver) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are parallel arrays. Empty arrays produce no callbacks and
        // no annotated run.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }

        // The receiver can be any object, for example a fragment, not only the activity.
        if (receiver instanceof PermissionCallbacks) {
            if (!granted.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
            }
            if (!denied.isEmpty()) {
                ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }

        // A partial grant only reaches the callbacks; the annotated method needs every permission.
        if (!granted.isEmpty() && denied.isEmpty()) {
            runAnnotatedMethods(receiver, requestCode);
        }
    }

    /**
     * Shows a dialog leading to the app's settings when any of deniedPerms was denied for good
     * ("don't ask again"); otherwise does nothing.
     */
    public static void showSettingsDialog(final Activity activity, String rationale, @StringRes int positiveButton,
                                          @StringRes int negativeButton, DialogInterface.OnClickListener negativeListener,
                                          List<String> deniedPerms) {
        for (String perm : deniedPerms) {
            // A permission that was never asked also has no rationale flag, so it counts as denied
            // for good here.
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton, (dialog, which) ->
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null))))
                        .setNegativeButton(negativeButton, negativeListener)
                        .show();
                // Only one dialog is shown, even when several permissions qualify.
                return;
            }
        }
    }

    /**
     * Looks through the receiver's class and its superclasses, so private methods are found too.
     */
    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // The walk ends after Object, whose getSuperclass is null.
        for (Class<?> clazz = receiver.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation != null && annotation.value() == requestCode) {
                    try {
                        // Needed so private annotated methods can be invoked.
                        method.setAccessible(true);
                        // Every method with a matching code runs, in subclass-first order.
                        method.invoke(receiver);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // Errors are printed and the remaining methods still run. Nothing reaches
                        // the caller.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
