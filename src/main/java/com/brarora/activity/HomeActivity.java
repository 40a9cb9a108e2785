package com.brarora.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.brarora.R;
import com.brarora.activity.talkrecord.TalknListenActivity;
import com.brarora.fragment.HomeFragment;
import com.brarora.fragment.MyProfileFragment;
import com.brarora.fragment.NotificationFragment;
import com.brarora.fragment.SearchFragment;
import com.brarora.widgets.CustomViewPager;

/**
 * Main screen: the feed, search, notifications and the user's own profile as pages of a pager
 * that only the bottom bar switches, plus the centre Talk button that opens the recorder.
 */
public class HomeActivity extends AppCompatActivity implements SearchFragment.SearchFragmentListener {

    // Page order of the pager; the Talk button in the middle of the bar is not a page.
    private static final int PAGE_HOME = 0;
    private static final int PAGE_SEARCH = 1;
    private static final int PAGE_NOTIFICATION = 2;
    private static final int PAGE_PROFILE = 3;

    private Activity activity = this;

    /**
     * Set from the "ISNOTIFICATION" extra; NotificationFragment loads its list on view creation
     * while it is true and then resets it.
     */
    public boolean fromNotification = false;

    private CustomViewPager viewPager;
    private View bottomBar;
    private TextView[] tabs;

    // True while the search field has focus; the bar stays hidden until it loses it.
    private boolean searchFocused = false;

    private void setupViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.home_viewPager);
        // Swiping is off, so the page only changes through setCurrentItem.
        viewPager.setPagingEnabled(false);
        // All four pages are created up front, so each has resumed before it first becomes
        // visible; Notification and MyProfile only load on a visibility change after that.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the bar's highlight in step with every page change, including the jump
                // made for a notification launch.
                selectTab(position);
            }
        });
    }

    private void setupBottomBar() {
        bottomBar = findViewById(R.id.home_bottomBar);

        // Indexed by page number.
        tabs = new TextView[]{
                (TextView) findViewById(R.id.home_tabHome),
                (TextView) findViewById(R.id.home_tabSearch),
                (TextView) findViewById(R.id.home_tabNotification),
                (TextView) findViewById(R.id.home_tabProfile)};

        for (int i = 0; i < tabs.length; i++) {
            final int page = i;
            // No smooth scroll, so the pages between the old and new one are not passed through.
            tabs[i].setOnClickListener(v -> viewPager.setCurrentItem(page, false));
        }

        findViewById(R.id.home_tabTalk).setOnClickListener(v -> {
            startActivity(new Intent(activity, TalknListenActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        });
    }

    /**
     * A page outside 0 to 3 leaves every tab unselected.
     */
    private void selectTab(int page) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == page);
            tabs[i].setTextColor(ContextCompat.getColor(activity,
                    i == page ? R.color.colorPrimaryDark : android.R.color.darker_gray));
        }
    }

    /**
     * A launch from a notification opens on the notifications page.
     */
    private void showNotificationsIfFlagged() {
        if (fromNotification) {
            viewPager.setCurrentItem(PAGE_NOTIFICATION, false);
        }
    }

    public void hideViews() {
        hideBottomBars();
    }

    public void showViews() {
        showBottomBars();
    }

    public void hideBottomBars() {
        bottomBar.setVisibility(View.GONE);
    }

    public void showBottomBars() {
        // The bar stays hidden while the search field has focus.
        if (!searchFocused) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFocusChanged(boolean focused) {
        // The bar is hidden while the search field has focus, so it does not sit above the
        // keyboard.
        searchFocused = focused;
        if (focused) {
            hideBottomBars();
        } else {
            showBottomBars();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The flag must be set before the pages are created, since NotificationFragment reads it
        // when its view is created.
        fromNotification = getIntent().getBooleanExtra("ISNOTIFICATION", false);
        // The tabs must exist before the pager can report a page change, because selectTab indexes
        // them.
        setupBottomBar();
        setupViewPager();
        showNotificationsIfFlagged();
        // Page 0 is the default and never fires onPageSelected, so the highlight is set here too.
        selectTab(viewPager.getCurrentItem());
    }

    private static class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment manager only asks for a page it does not already hold. Any other
            // position gets the feed.
            switch (position) {
                case PAGE_SEARCH:
                    return SearchFragment.newInstance();
                case PAGE_NOTIFICATION:
                    return NotificationFragment.newInstance();
                case PAGE_PROFILE:
                    return MyProfileFragment.newInstance();
                case PAGE_HOME:
                default:
                    return HomeFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs and page constants. With an offscreen limit of 3, all
            // four pages stay alive.
            return 4;
        }
    }
}
