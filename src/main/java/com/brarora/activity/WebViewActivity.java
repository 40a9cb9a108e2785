/*
 * Loads the terms page from the address in a string resource into a WebView under a toolbar. Both
 * the toolbar's back button and system back leave with the reverse slide animation.
 */
package com.brarora.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarora.R;

/**
 * Shows the terms and conditions page that ships in the app's assets.
 */
public class WebViewActivity extends AppCompatActivity {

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
        tvTitle.setText(R.string.web_terms_title);

        // back button
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());
    }

    /*
    *
    * ACTIVITY LIFE CYCLE
    *
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        initToolbar();

        WebView webView = findViewById(R.id.webView);
        // The address is read from R.string.web_terms_url and loaded with the WebView's default
        // settings.
        webView.loadUrl(getString(R.string.web_terms_url));
    }

    @Override
    public void onBackPressed() {

        // The finish has to be requested before the transition is overridden, since the override
        // applies to it.
        super.onBackPressed();

        // transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }
}
