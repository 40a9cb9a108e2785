/*
 * Signs a user in with an email or user name and a password. onCreate inflates the layout, creates
 * one progress dialog and wires the views; the Login button runs validateInputs and then
 * performLogin, and a link opens the password reset screen. performLogin sends the credentials
 * together with the device token, platform and role through Retrofit. A status of "1" saves the
 * returned session through SessionStore and opens the home screen with the task cleared; any other
 * outcome toasts a message, and every callback dismisses the dialog.
 */
package com.brarora.activity.signinup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.core.SessionStore;
import com.brarora.model.Platform;
import com.brarora.model.UserRole;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.swipe.ErrorClearingWatcher;
import com.brarora.widgets.CustomEditText;

import java.util.HashMap;

public class LoginActivity extends AppCompatActivity{

    /*
    *
    * Views
    *
    * */

    private Activity activity;
    private CustomEditText emailField,passwordField;
    private AppCompatDialog progressDialog;

    public LoginActivity(){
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

        // The network call is only made when every check in validateInputs passes.
        findViewById(R.id.btnLogin).setOnClickListener(view -> {

            if (validateInputs())
                performLogin();
        });

        // Opening the reset screen leaves this activity on the back stack, so backing out of the
        // reset screen returns here.
        findViewById(R.id.tvForgotPassword).setOnClickListener(view -> {
            // go to reset screen
            startActivity(new Intent(activity, ForgotPasswordActivity.class));

            // transition
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        });

        // The fields are only assigned here, so validation and login depend on setupViews having
        // run from onCreate.
        emailField = findViewById(R.id.etEmail);
        passwordField = findViewById(R.id.etPassword);

        // textWatchers
        emailField.addTextChangedListener(new ErrorClearingWatcher(emailField));
        passwordField.addTextChangedListener(new ErrorClearingWatcher(passwordField));
    }

    /**
     * Returns true only if all checks pass. They run in order and stop at the first failure, which
     * sets an error on that field and focuses it. The first field holds either an email or a user
     * name, so here it is only checked for being non-empty.
     */
    private boolean validateInputs() {

        boolean good = false;

        if (!AppUtils.isNotEmpty(emailField.getText().toString())) {
            emailField.setError("Please enter your email address or user name.");
            emailField.requestFocus();
        } else if (!AppUtils.isNotEmpty(passwordField.getText().toString())) {
            passwordField.setError("Please enter your password.");
            passwordField.requestFocus();
        } else if ((passwordField.getText().toString().trim().length() < 8) || (passwordField.getText().toString().trim().length() > 20)) {
            passwordField.setError("Please enter password between 8-20 characters.");
            passwordField.requestFocus();
        } else {
            good = true;
        }

        return good;
    }

    /*
    *
    * Network
    *
    * */

    private void performLogin() {

        // With no connection, only the network error is shown and no request is made.
        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            // get device token
            String deviceToken = SessionHelper.getDeviceToken();

            // make request params
            HashMap<String, String> params = new HashMap<>();
            // Input that is not a valid email is treated as a user name and sent with a leading
            // "@", matching how signup stores user names; for example "alex" is sent as "@alex".
            // The email check is on the same trimmed text that is sent.
            params.put("UsernameOrEmail", ( (AppUtils.isValidEmail(emailField.getText().toString().trim())) ? emailField.getText().toString().trim() : ("@"+emailField.getText().toString().trim())));
            // The trimmed password is sent, matching the length that validateInputs checked.
            params.put("Password", passwordField.getText().toString().trim());
            // Numeric enum values are turned into strings with "" + because every request
            // parameter is a String.
            params.put("Platform", "" + Platform.Android.value);
            params.put("DeviceToken", deviceToken);
            params.put("Role", "" + UserRole.MobileUser.value);

            // make network request
            ApiClient.create().create(BraroraApi.class).signIn(params).enqueue(new Callback<ApiResponse<AuthResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<AuthResponse>> call, Response<ApiResponse<AuthResponse>> response) {

                    // Both a 2xx status and a parsed body are required; otherwise the HTTP code is
                    // logged and toasted.
                    if (response.isSuccessful() && response.body() != null) {

                        // Only status "1" counts as success. The session is saved before the home
                        // screen is started, and that launch clears the task so back does not
                        // return to sign-in.
                        if (response.body().getStatus().equals("1")) {

                            SessionStore.saveLogin(response.body().getResult());

                            // go to home
                            AppUtils.startActivityClearTask(activity, HomeActivity.class);

                        } else {

                            // toast error message
                            AppUtils.showToast(response.body().getMessage());
                        }

                        // Logged for any parsed body, whether or not the status was "1".
                        Log.e("LOGIN response 0", response.body().getMessage());
                    } else {
                        Log.e("LOGIN UnSuccessful", "" + response.code());

                        // toast error message
                        AppUtils.showToast("" + response.code());
                    }

                    // Runs after both branches, so the dialog closes for every HTTP response.
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<AuthResponse>> call, Throwable t) {

                    // Reached when no HTTP response is received at all. A null message is shown as
                    // the text "null" because of the "" + concatenation.
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("LOGIN Fail", "" + t.getMessage());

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
    * Activity life cycle
    *
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LAYOUT
        setContentView(R.layout.activity_login);

        // create progress dialog
        progressDialog = AppUtils.createProgressDialog(activity);

        // init views
        setupViews();
    }

    //        Hides keyboard when touched somewhere outside EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is captured before dispatch, so the check only applies when an EditText was
        // focused as the touch began. w is re-read because the touch may have moved focus.
        View v = getCurrentFocus();
        boolean ret = false;
        try {
            ret = super.dispatchTouchEvent(event);
            if(v instanceof EditText){
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null) {
                    w.getLocationOnScreen(scrcoords);
                    // Converts the touch into the parent's coordinates: raw position minus w's
                    // screen position, plus w's left/top. On ACTION_UP, a point outside w's bounds
                    // hides the keyboard and clears focus.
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
            // If dispatch throws this exception, the trace is printed and the method returns
            // false.
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onBackPressed() {

        // Overrides the animation for this activity finishing, after super has handled the back
        // press.
        super.onBackPressed();

        // transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }
}
