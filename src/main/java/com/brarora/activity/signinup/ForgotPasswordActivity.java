/*
 * Lets a user ask for a password reset by email. onCreate inflates the layout, builds one progress
 * dialog and wires the toolbar and listeners; each Submit tap then runs validateInputs and, only
 * if that passes, submitPasswordReset. The request runs asynchronously through Retrofit, and every
 * callback path dismisses the shared dialog and toasts either the server message, the HTTP status
 * code or the failure message. Touches outside a focused EditText hide the keyboard, and going
 * back plays a reverse transition.
 */
package com.brarora.activity.signinup;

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
import com.brarora.model2.ApiResponse;
import com.brarora.swipe.ErrorClearingWatcher;
import com.brarora.widgets.CustomEditText;

import java.util.HashMap;

public class ForgotPasswordActivity extends AppCompatActivity {

    /*
    *
    *  VIEWS
    *
    * */

    private Activity activity;
    private CustomEditText emailField;
    private AppCompatDialog progressDialog;

    public ForgotPasswordActivity(){
        // Keeps a reference to this activity so lambdas and anonymous callbacks can pass it
        // wherever an Activity or Context is needed.
        activity = this;
    }

    /*
    *
    * INITIALIZATION
    *
    * */

    private void initToolbar() {

        //toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // tv title
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.Forgot_password);
    }


    private void setupListeners() {

        // back button
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());

        findViewById(R.id.btnSubmit).setOnClickListener(view -> {

            if (validateInputs())
                submitPasswordReset();
        });

        // The field is only assigned here, so validateInputs and submitPasswordReset depend on
        // setupListeners having run in onCreate before any tap.
        emailField = findViewById(R.id.etEmail);
        emailField.addTextChangedListener(new ErrorClearingWatcher(emailField));
    }

    private boolean validateInputs() {

        // Starts false and is set true only in the final branch, so any failed check leaves the
        // result false.
        boolean good = false;

        // Checks run in order and stop at the first failure, which puts an error on the field and
        // moves focus to it. Emptiness is tested on the raw text, while the format check uses the
        // trimmed text that is later sent.
        if (!AppUtils.isNotEmpty(emailField.getText().toString())) {
            emailField.setError("Please enter your email address.");
            emailField.requestFocus();
        } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
            emailField.setError("Please enter valid email address.");
            emailField.requestFocus();
        } else {
            good = true;
        }

        return good;
    }

    /*
    *
    * NETWORK
    *
    * */

    private void submitPasswordReset() {

        // With no connection, no dialog is shown and no request is made; only the network error is
        // reported.
        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            // make request params
            HashMap<String, String> params = new HashMap<>();
            // The address is trimmed, so the value checked in validateInputs is the same value
            // sent under the EmailID key.
            params.put("EmailID", emailField.getText().toString().trim());

            // make network request
            ApiClient.create().create(BraroraApi.class).forgotPassword(params).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {

                    // A 2xx status alone is not enough; the body must also have parsed, or the
                    // else branch reports the HTTP code instead.
                    if (response.isSuccessful() && response.body() != null) {

                        if (response.body().getStatus().equals("1")) {
                        }

                        // The server message is logged and toasted whatever the status value, so
                        // both the success text and the rejection text reach the user.
                        Log.e("FORGOT response 0", response.body().getMessage());

                        // toast response message
                        AppUtils.showToast(response.body().getMessage());

                    } else {
                        // Non-2xx or empty body: the HTTP code is logged and shown.
                        Log.e("FORGOT UnSuccessful", "" + response.code());

                        // toast error message
                        AppUtils.showToast("" + response.code());
                    }

                    // Placed after both branches, so the dialog closes for every HTTP response
                    // that arrives.
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {

                    // Covers transport failures that never produce an HTTP response. Prefixing
                    // with "" turns a null message into the text "null" rather than passing null
                    // on.
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("FORGOT Fail", "" + t.getMessage());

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
    *
    * ACTIVITY LIFE CYCLE
    *
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SET CONTENT VIEW
        setContentView(R.layout.activity_forgot_password);

        // create progress dialog
        progressDialog = AppUtils.createProgressDialog(activity);

        // init views
        initToolbar();
        setupListeners();
    }

    //        Hides keyboard when touched somewhere outside EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch, so keyboard hiding only applies when an EditText was
        // focused as the touch began. w is read again afterwards because the touch itself may move
        // focus.
        View v = getCurrentFocus();
        boolean ret = false;
        try {
            ret = super.dispatchTouchEvent(event);
            if(v instanceof EditText){
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null) {
                    w.getLocationOnScreen(scrcoords);
                    // The touch's raw screen position minus w's screen position gives a point
                    // inside w, and adding getLeft/getTop moves it into the parent's coordinates
                    // to compare with w's bounds. For example, with left 40, right 340 and screen
                    // x 40, a raw x of 400 gives 400 + 40 - 40 = 400, which is at least 340, so it
                    // counts as outside.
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
            // If dispatch throws this exception, the trace is printed and false is returned,
            // because ret was never assigned.
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onBackPressed() {

        // The transition is overridden after super so that it applies to this activity finishing.
        super.onBackPressed();

        // transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }
}
