/*
 * Lets a signed-in user change their password: three fields are checked locally, then sent to the
 * server with the session access token, and a status of "1" closes the screen. onCreate builds the
 * shared progress dialog and the views. The Save button runs validateInputs and calls
 * changePassword only when it passes. changePassword shows the dialog and enqueues the request
 * held in changeCall. The callbacks dismiss the dialog and toast the server's message or the HTTP
 * code, and onDestroy cancels any pending call so its late failure is ignored. Lifting a finger
 * outside a focused text field hides the keyboard.
 */
package com.brarora.activity.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.swipe.ErrorClearingWatcher;
import com.brarora.widgets.CustomTextInputEditText;

import java.util.HashMap;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Used as the Context for the AppUtils dialog, network, toast and keyboard helpers.
     */
    private Activity activity = ChangePasswordActivity.this;
    /**
     * Created once in onCreate, shown by changePassword and dismissed by the callbacks or by
     * onDestroy, so it must exist before Save can be tapped.
     */
    private AppCompatDialog progressDialog;
    // The change request in flight, cancelled when the screen is destroyed
    private Call<ApiResponse<Object>> changeCall;

    // Toolbar
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.Change_password);
    }

    // Views
    private CustomTextInputEditText currentPasswordEdit, newPasswordEdit, confirmPasswordEdit;

    /**
     * Save reaches the server only when validateInputs returns true. Each password field gets its
     * own ErrorClearingWatcher, bound to that same field.
     */
    private void setupViews() {
        // Buttons
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btnSave).setOnClickListener(view -> {
            if (validateInputs()) changePassword();
        });

        currentPasswordEdit = (CustomTextInputEditText) findViewById(R.id.etCurrentPassword);
        newPasswordEdit = (CustomTextInputEditText) findViewById(R.id.etNewPassword);
        confirmPasswordEdit = (CustomTextInputEditText) findViewById(R.id.etConfirmPassword);

        currentPasswordEdit.addTextChangedListener(new ErrorClearingWatcher(currentPasswordEdit));
        newPasswordEdit.addTextChangedListener(new ErrorClearingWatcher(newPasswordEdit));
        confirmPasswordEdit.addTextChangedListener(new ErrorClearingWatcher(confirmPasswordEdit));
    }

    /**
     * Checks the fields top to bottom and stops at the first failure, setting that field's error
     * and focus, so at most one error shows at a time. Lengths are measured after trim: "  abcdefg
     * " trims to 7 characters and fails the 8-20 rule, while exactly 20 characters pass. The
     * confirm field must equal the new password once both are trimmed.
     */
    private boolean validateInputs() {
        boolean valid = false;

        if (!AppUtils.isNotEmpty(currentPasswordEdit.getText().toString())) {
            currentPasswordEdit.setError("Please enter your current password.");
            currentPasswordEdit.requestFocus();
        } else if (currentPasswordEdit.getText().toString().trim().length() < 8 || currentPasswordEdit.getText().toString().trim().length() > 20) {
            currentPasswordEdit.setError("Please enter current password between 8-20 characters.");
            currentPasswordEdit.requestFocus();
        } else if (!AppUtils.isNotEmpty(newPasswordEdit.getText().toString())) {
            newPasswordEdit.setError("Please enter your new password.");
            newPasswordEdit.requestFocus();
        } else if (newPasswordEdit.getText().toString().trim().length() < 8 || newPasswordEdit.getText().toString().trim().length() > 20) {
            newPasswordEdit.setError("Please enter new password between 8-20 characters.");
            newPasswordEdit.requestFocus();
        } else if (!AppUtils.isNotEmpty(confirmPasswordEdit.getText().toString())) {
            confirmPasswordEdit.setError("Please enter your cunfirm password.");
            confirmPasswordEdit.requestFocus();
        } else if (!confirmPasswordEdit.getText().toString().trim().equals(newPasswordEdit.getText().toString().trim())) {
            confirmPasswordEdit.setError("Password not matched");
            confirmPasswordEdit.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    // API - change password
    private void changePassword() {
        // With no network nothing is sent and only the network error is shown.
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            // The server gets the trimmed values, the same strings whose lengths validateInputs
            // checked.
            HashMap<String, String> params = new HashMap<>();
            params.put("CurrentPassword", currentPasswordEdit.getText().toString().trim());
            params.put("NewPassword", newPasswordEdit.getText().toString().trim());
            params.put("ConfirmPassword", confirmPasswordEdit.getText().toString().trim());

            // Stored in the field so onDestroy can cancel it if the screen closes first.
            changeCall = ApiClient.create()
                    .create(BraroraApi.class)
                    .changePassword(SessionHelper.getAccessToken(), params);
            changeCall.enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Status "1" means success and closes the screen; the server's
                                // message is toasted whether or not the status was "1".
                                if (response.body().getStatus().equals("1")) onBackPressed();
                                Log.e("CHANGEPASS response 0", response.body().getMessage());
                                AppUtils.showToast(response.body().getMessage());
                            } else {
                                // Non-2xx replies fall here and show response.code() rather than a
                                // body message.
                                Log.e("CHANGEPASS UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            // A failure caused by the cancel in onDestroy returns early, because
                            // onDestroy already dismisses the dialog and the screen is gone.
                            if (call.isCanceled()) return;
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("CHANGEPASS Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before the touch is dispatched, so the check below runs only when a text
        // field was focused as this touch arrived.
        View view = getCurrentFocus();
        boolean ret = false;
        try { //To avoid IndexOutOfBoundsException only.
            ret = super.dispatchTouchEvent(ev);
            if (view instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null) {
                    w.getLocationOnScreen(scrcoords);
                    // Turns the raw screen point into the coordinates of w's parent, which getLeft
                    // and getRight use. With w at left 40 and on-screen x 100, a touch at raw x 90
                    // gives 90 + 40 - 100 = 30, which is left of 40 and so outside.
                    float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                    float y = ev.getRawY() + w.getTop() - scrcoords[1];

                    // Only a finger lift outside the field hides the keyboard and drops focus;
                    // touches inside leave typing alone.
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

    @Override
    public void onBackPressed() {
        // The exit animation is also applied when a successful change closes the screen, since
        // that path calls this method too.
        super.onBackPressed();

        // Transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onDestroy() {
        // A running request is cancelled and its progress dialog closed with the screen.
        if (changeCall != null) changeCall.cancel();
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Built before setupViews so the Save handler always has a dialog to show.
        progressDialog = AppUtils.createProgressDialog(activity);

        setupToolbar();
        setupViews();
    }
}
