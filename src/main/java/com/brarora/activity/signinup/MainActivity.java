/*
 * An entry screen with two text buttons that start the login or signup activity, each with the
 * same slide-in transition.
 */
package com.brarora.activity.signinup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brarora.R;

public class MainActivity extends AppCompatActivity {

    private Activity activity;

    public MainActivity(){
        activity = this;
    }

    /**
     * Used by both buttons, so the forward animation pair is defined in one place. The transition
     * is overridden right after startActivity so it applies to that launch.
     */
    private void openActivity(Class theClass) {

        // start activity
        startActivity(new Intent(activity, theClass));

        // transition
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /*
    *
    * INITIALIZATION
    *
    * */

    private void setupListeners() {

        // button login
        findViewById(R.id.tvLogin).setOnClickListener(view -> openActivity(LoginActivity.class));

        // button signup
        findViewById(R.id.tvSignup).setOnClickListener(view -> openActivity(SignupActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_main);

        // setup views
        setupListeners();
    }
}
