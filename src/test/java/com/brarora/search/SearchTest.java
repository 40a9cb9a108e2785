/*
 * Checks the search tab of HomeActivity in both modes. In user mode, typing shows matching users
 * that open a profile. In talk mode, rows open comments, can be liked, and have a menu whose
 * entries copy a link and block the author. The fields home and page are set by the test before
 * list, type and menuItem can be used.
 */
package com.brarora.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.adapter.TalkAdapter2;
import com.brarora.adapter.UserSearchAdapter;
import com.brarora.model2.AuthResponse;
import com.brarora.widgets.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

    private HomeActivity home;
    private View page;

    /**
     * Measures the list at exactly 1080 by 1920 and lays it out on each call, so newly bound rows
     * have view holders to read.
     */
    private RecyclerView list() {
        RecyclerView rv = page.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private void type(String text) {
        ((TextView) page.findViewById(R.id.etSearch)).setText(text);
        // Runs main-looper tasks due within 200 ms of simulated time, so work posted with a delay
        // up to that long runs before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }


    private void menuItem(View row, int item) {
        row.findViewById(R.id.ivMenu).performClick();
        waitUntil(() -> true);
        // The row menu is the first child fragment of the search page, which is fragment 1 of the
        // home screen.
        Fragment menu = home.getSupportFragmentManager().getFragments().get(1).getChildFragmentManager().getFragments().get(0);
        RecyclerView items = menu.getView().findViewById(R.id.list);
        // Passing 0 for both specs is UNSPECIFIED with size 0; the layout call then gives the menu
        // list a real frame.
        items.measure(0, 0);
        items.layout(0, 0, 1080, 1920);
        items.findViewHolderForAdapterPosition(item).itemView.findViewById(R.id.text).performClick();
        waitUntil(() -> true);
    }

    /**
     * Reports whether the first talk the query finds is liked by me, rethrowing I/O failures
     * unchecked.
     */
    private static boolean liked(AuthResponse me, HashMap<String, String> query) {
        try {
            return api().searchTalks(bearer(me), query).execute().body().getResult().get(0).getTalkResponse().isHasLiked();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void searchFindsUsersAndTalksAndOpensThem() throws Exception {
        AuthResponse me = logIn("@seeker");
        postTalk(signUp("@alice", "password1"), "Morning news from the lake");
        home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        ((CustomViewPager) home.findViewById(R.id.home_viewPager)).setCurrentItem(1);
        waitUntil(() -> true);
        page = home.getSupportFragmentManager().getFragments().get(1).getView();

        type("ali");
        waitUntil(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(UserSearchAdapter.class, list().getAdapter().getClass());
        View row = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("@alice", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        row.findViewById(R.id.llMain).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("@alice", profile.getStringExtra("UserName"));

        type("");
        // Clearing the text empties the list.
        assertEquals(0, list().getAdapter().getItemCount());

        page.findViewById(R.id.rbTalk).performClick();
        assertEquals(TalkAdapter2.class, list().getAdapter().getClass());
        type("lake");
        waitUntil(() -> list().getAdapter().getItemCount() == 1);
        row = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Morning news from the lake", ((TextView) row.findViewById(R.id.tvDescription)).getText().toString());
        row.findViewById(R.id.llDetail).performClick();
        assertEquals(CommentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.cbFav).performClick();
        HashMap<String, String> query = new HashMap<>();
        query.put("SearchText", "lake");
        waitUntil(() -> liked(me, query));
        // Entry 2 copies a link ending in ".mp4", and entry 3 blocks the talk's author, which
        // removes the row.
        menuItem(row, 2);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(".mp4"));
        menuItem(row, 3);
        waitUntil(() -> list().getAdapter().getItemCount() == 0);
        // a tap on the row as it goes away does nothing
        row.findViewById(R.id.cbFav).performClick();
        assertEquals("@alice", api().getBlockedAccounts(bearer(me)).execute().body().getResult().get(0).getUserName());

        page.findViewById(R.id.rbUser).performClick();
        // Switching back to users clears both the search text and the list.
        assertEquals("", ((TextView) page.findViewById(R.id.etSearch)).getText().toString());
        assertEquals(0, list().getAdapter().getItemCount());
    }
}
