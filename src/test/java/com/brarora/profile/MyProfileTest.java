/*
 * Tests the own-profile page, both as the home screen's profile tab and as a standalone activity,
 * and holds the view helpers that the other profile tests import. Data is seeded through the API,
 * then the tests check header counts, talks and retalks paged in steps of 20, swipe-to-delete of a
 * talk, and the intents sent by the header buttons. They also check that every reload, whether a
 * count tap, a tab switch or a pause and resume, starts paging over, so a reply for an older page
 * is not appended and the next scroll asks for page two again. layout must run before rows are
 * read or scrolled, since nothing else sizes the views here.
 */
package com.brarora.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.FollowingNFollowersActivity;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.SettingActivity;
import com.brarora.activity.profile.EditProfileActivity;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.adapter.TalkAdapter6;
import com.brarora.fragment.MyProfileFragment;
import com.brarora.model2.AuthResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest extends AppTest {


    /**
     * Measures and lays out at a fixed 1080×1920 so a RecyclerView binds holders and can scroll;
     * callers repeat it after the data changes.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Throws if the id is absent or is not a TextView, which makes a wrong id fail the test at
     * once.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Scrolls a shown list from its top to its end and runs the posted paging check, which may ask for a page. */
    static void scrollToEnd(RecyclerView list) {
        // Lets pending main-thread work run first so the scrolls act on the current adapter
        // contents.
        shadowOf(Looper.getMainLooper()).idle();
        // Going to the top first means the scroll to the end always moves by a real distance, even
        // when the list is already at its end.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a row leftwards with real touch events, as a finger does, and lets it settle. */
    static void swipeLeft(RecyclerView list, View row, float distance) {
        // The drag starts at x 1000, near the right edge of the 1080-wide layout, and at the row's
        // vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = 1000;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 10 ms apart each cover a tenth of the distance, so a distance of 300 gives
            // x values 970, 940 and on down to 700.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - distance * step / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - distance, y, 0));
        // Advancing the main looper by one second lets any settle animation after release run to
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A draw pass is run so that offsets applied while drawing are in place before callers
        // read translations.
        list.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void profilePageShowsHeaderCountsPagedTalksAndDeletesASwipedTalk() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse fan = signUp("@fan", "password1");
        api().sendFollowRequest(bearer(fan), "@me").execute();
        // 21 talks fill page one with 20 and leave one for page two.
        for (int i = 1; i <= 21; i++) postTalk(me, "talk " + i);
        postTalk(fan, "fan talk");
        HashMap<String, String> retalk = new HashMap<>();
        // Fetches the fan's first talk id so "@me" can retalk it.
        retalk.put("TalkID", "" + api().getUserTalks(bearer(fan), new HashMap<String, String>() {{
            put("UserName", "@fan");
        }}).execute().body().getResult().get(0).getTalkId());
        retalk.put("HasRetalked", "true");
        api().saveAsReTalk(bearer(me), retalk).execute();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        home.findViewById(R.id.home_tabProfile).performClick();
        MyProfileFragment page = null;
        // The profile tab's fragment is found by its type among all attached fragments.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyProfileFragment) page = (MyProfileFragment) f;
        }
        View root = page.getView();
        waitUntil(() -> text(root, R.id.tvTalks).startsWith("21"));
        assertEquals("Full me", text(root, R.id.tvFullName));
        assertEquals("@me", text(root, R.id.tvUserName));
        // "@me" follows nobody and has one follower and one retalk.
        assertEquals("0\nFollowing", text(root, R.id.tvFollowing));
        assertEquals("1\nFollowers", text(root, R.id.tvFollowers));
        assertEquals("1\nRetalk", text(root, R.id.tvRetalk));

        RecyclerView talks = root.findViewById(R.id.rvTalk);
        assertEquals(20, talks.getAdapter().getItemCount());
        layout(talks);
        talks.scrollBy(0, 100000);
        waitUntil(() -> talks.getAdapter().getItemCount() == 21);

        talks.scrollToPosition(0);
        layout(talks);
        TalkAdapter6.TalkViewHolder row = (TalkAdapter6.TalkViewHolder) talks.findViewHolderForAdapterPosition(0);
        assertTrue(row.actionContainer.getWidth() > 0);
        // Dragging 50 px past the action width opens it fully, so the detail panel should sit
        // translated by exactly minus that width.
        swipeLeft(talks, row.itemView, row.actionContainer.getWidth() + 50);
        assertEquals(-row.actionContainer.getWidth(), row.detailContainer.getTranslationX(), 0.5f);
        row.actionContainer.performClick();
        waitUntil(() -> talks.getAdapter().getItemCount() == 20);
        assertEquals("20\nTalks", text(root, R.id.tvTalks));
        // The server's own talk count confirms that the delete went through, not just the row's
        // removal.
        assertEquals(20, api().getUserProfile(bearer(me), "@me").execute().body().getResult().getTalkCount());

        root.findViewById(R.id.tvRetalk).performClick();
        RecyclerView retalks = root.findViewById(R.id.rvRetalk);
        waitUntil(() -> retalks.getAdapter().getItemCount() == 1);
        layout(retalks);
        assertEquals("fan talk", text(retalks.findViewHolderForAdapterPosition(0).itemView, R.id.tvDescription));

        root.findViewById(R.id.btnEditProfile).performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.ibSettings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.tvFollowers).performClick();
        Intent followers = shadowOf(home).getNextStartedActivity();
        assertEquals(FollowingNFollowersActivity.class.getName(), followers.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(false, followers.getBooleanExtra("ISFOLLOWING", true));
        root.findViewById(R.id.tvFollowing).performClick();
        assertEquals(true, shadowOf(home).getNextStartedActivity().getBooleanExtra("ISFOLLOWING", false));
    }

    @Test
    public void reloadsWhileAPageLoadsOrAfterPagingStartOverAtPageTwo() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse fan = signUp("@fan", "password1");
        // 41 talks give two full pages of 20 and a third page of one.
        for (int i = 1; i <= 41; i++) postTalk(me, "talk " + i);
        for (int i = 1; i <= 21; i++) {
            HashMap<String, String> retalk = new HashMap<>();
            retalk.put("TalkID", "" + postTalk(fan, "fan talk " + i).getTalkId());
            retalk.put("HasRetalked", "true");
            api().saveAsReTalk(bearer(me), retalk).execute();
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        home.findViewById(R.id.home_tabProfile).performClick();
        View root = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyProfileFragment).findFirst().get().getView();
        waitUntil(() -> text(root, R.id.tvTalks).startsWith("41"));
        RecyclerView talks = root.findViewById(R.id.rvTalk);
        layout(talks);
        // the talks count is tapped while page 2 is on its way
        askForTheNextPageAndHoldItsReply(talks);
        root.findViewById(R.id.tvTalks).performClick();
        waitForPageOneAlone(talks);

        // paged on, then reloaded as the page comes back into view: the next scroll brings page 2
        layout(talks);
        talks.scrollBy(0, 100000);
        waitUntil(() -> talks.getAdapter().getItemCount() == 40);
        home.findViewById(R.id.home_tabHome).performClick();
        home.findViewById(R.id.home_tabProfile).performClick();
        // Coming back to the tab reloads the list to page one, dropping it from 40 to 20.
        waitUntil(() -> talks.getAdapter().getItemCount() == 20);
        layout(talks);
        talks.scrollBy(0, 100000);
        // The next scroll brings exactly 40 again, so page two followed the reload rather than
        // page three.
        waitUntil(() -> talks.getAdapter().getItemCount() == 40 && talks.getAdapter().getItemViewType(39) == 1);

        // the retalk count is tapped while the next retalk page is on its way
        RecyclerView retalks = root.findViewById(R.id.rvRetalk);
        root.findViewById(R.id.tvRetalk).performClick();
        waitUntil(() -> shows(retalks, 20));
        askForTheNextPageAndHoldItsReply(retalks);
        root.findViewById(R.id.tvRetalk).performClick();
        waitForPageOneAlone(retalks);
    }

    @Test
    public void myProfileScreenRestartsPagingOnEveryReload() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse fan = signUp("@fan", "password1");
        // 21 own talks and 21 retalks give each list a page two with one item.
        for (int i = 1; i <= 21; i++) {
            postTalk(me, "talk " + i);
            HashMap<String, String> retalk = new HashMap<>();
            retalk.put("TalkID", "" + postTalk(fan, "fan talk " + i).getTalkId());
            retalk.put("HasRetalked", "true");
            api().saveAsReTalk(bearer(me), retalk).execute();
        }
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent().putExtra("UserName", "@me")).setup();
        View root = controller.get().getWindow().getDecorView();
        RecyclerView talks = root.findViewById(R.id.rvTalk), retalks = root.findViewById(R.id.rvRetalk);
        waitUntil(() -> shows(talks, 20));

        // A reload while the next page is on its way shows page 1 alone.
        askForTheNextPageAndHoldItsReply(talks);
        root.findViewById(R.id.tvTalks).performClick();
        waitForPageOneAlone(talks);

        // After paging, a reload on resume pages from page 2 again.
        scrollToEnd(talks);
        waitUntil(() -> shows(talks, 21));
        // Pausing and resuming reloads the list, dropping it back from 21 to 20.
        controller.pause().resume();
        waitUntil(() -> shows(talks, 20));
        scrollToEnd(talks);
        // The scroll after the reload yields 21, so paging restarted at page two.
        waitUntil(() -> shows(talks, 21));

        root.findViewById(R.id.tvRetalk).performClick();
        waitUntil(() -> shows(retalks, 20));
        // The retalk list gets the same check: a tap on its count while its next page is held back
        // must leave page one alone.
        askForTheNextPageAndHoldItsReply(retalks);
        root.findViewById(R.id.tvRetalk).performClick();
        waitForPageOneAlone(retalks);
    }
}
