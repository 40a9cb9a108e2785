/*
 * Checks the notifications tab of HomeActivity: paging, answering follow requests, opening rows,
 * and refreshing. The first test builds 21 notifications, newest first: "@carl"'s and "@bob"'s
 * follow requests, "@dave"'s retalk, then 18 mentions from "@eve". So the first page holds 20 and
 * the last mention arrives with page 2. Rows are read only through row and text, which scroll and
 * lay out before each lookup.
 */
package com.brarora.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.RetalkUser;
import com.brarora.widgets.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTest {

    /**
     * Set by each test to the notifications list; row and text read from it.
     */
    private RecyclerView list;

    private View row(int position) {
        list.scrollToPosition(position);
        // Gives the main looper 50 ms of simulated time, so the scroll is laid out before the
        // holder is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.tvFullName)).getText().toString();
    }

    @Test
    public void notificationsListPageAnswerRequestsAndOpen() throws Exception {
        AuthResponse me = logIn("@host");
        AuthResponse eve = signUp("@eve", "password1");
        for (int i = 0; i < 18; i++) SearchTest.postTalk(eve, "hello @host " + i);
        SearchTest.postTalk(me, "my talk");
        AuthResponse dave = signUp("@dave", "password1");
        HashMap<String, String> retalk = new HashMap<>();
        // "@host" has posted only "my talk", so entry 0 is the talk that "@dave" retalks.
        retalk.put("TalkID", api().getUserTalks(bearer(dave), userName("@host")).execute().body().getResult().get(0).getTalkId() + "");
        retalk.put("HasRetalked", "true");
        api().saveAsReTalk(bearer(dave), retalk).execute();
        HashMap<String, String> settings = new HashMap<>();
        settings.put("ProtectedPost", "true");
        // A protected account makes the follows below arrive as requests that can be accepted or
        // rejected.
        api().updateSettings(bearer(me), settings).execute();
        AuthResponse bob = signUp("@bob", "password1");
        api().sendFollowRequest(bearer(bob), "@host").execute();
        AuthResponse carl = signUp("@carl", "password1");
        api().sendFollowRequest(bearer(carl), "@host").execute();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        ((CustomViewPager) home.findViewById(R.id.home_viewPager)).setCurrentItem(2);
        View page = home.getSupportFragmentManager().getFragments().get(2).getView();
        list = page.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("@carl wants to follow you", text(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.llRequest).getVisibility());
        assertEquals("@dave retalked your talk", text(2));
        assertEquals(View.GONE, row(2).findViewById(R.id.llRequest).getVisibility());
        row(19);
        // Reaching row 19 loads page 2, whose only row is the oldest mention.
        waitUntil(() -> list.getAdapter().getItemCount() == 21 && text(20).startsWith("@eve mentioned you"));

        row(0).findViewById(R.id.ibAccept).performClick();
        waitUntil(() -> text(0).equals("You accepted the follow request of @carl"));
        row(1).findViewById(R.id.ibReject).performClick();
        waitUntil(() -> text(1).equals("You rejected the follow request of @bob"));
        List<RetalkUser> followers = api().getFollowers(bearer(me), new HashMap<>()).execute().body().getResult();
        assertEquals(1, followers.size());
        assertEquals("@carl", followers.get(0).getUserName());
        // The rejected "@bob" follows nobody, and "@carl" is the only follower.
        assertEquals(0, api().getFollowing(bearer(bob), new HashMap<>()).execute().body().getResult().size());

        row(2).findViewById(R.id.llMain).performClick();
        // A retalk row opens the comments for the talk at once, while a mention row opens the
        // profile later, which is why only the second click is waited on.
        Intent comments = shadowOf(home).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(Integer.parseInt(retalk.get("TalkID")), comments.getIntExtra("TalkID", 0));
        row(3).findViewById(R.id.llMain).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("@eve", profile.getStringExtra("UserName"));

        pullToRefresh(page.findViewById(R.id.swipeRefresh));
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("You accepted the follow request of @carl", text(0));
        assertEquals(View.GONE, row(0).findViewById(R.id.llRequest).getVisibility());
        // After a refresh, the rejected request is gone, so the retalk moves up to row 1.
        assertEquals("@dave retalked your talk", text(1));
    }

    private static HashMap<String, String> userName(String name) {
        HashMap<String, String> query = new HashMap<>();
        query.put("UserName", name);
        return query;
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsPageOneOnly() throws Exception {
        logIn("@host");
        AuthResponse eve = signUp("@eve", "password1");
        // Twenty-five mentions leave 5 for page 2, so a next-page request is pending when the
        // refresh starts.
        for (int i = 0; i < 25; i++) SearchTest.postTalk(eve, "hello @host " + i);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        ((CustomViewPager) home.findViewById(R.id.home_viewPager)).setCurrentItem(2);
        View page = home.getSupportFragmentManager().getFragments().get(2).getView();
        list = page.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        askForTheNextPageAndHoldItsReply(list);
        pullToRefresh(page.findViewById(R.id.swipeRefresh));
        waitForPageOneAlone(list);
    }
}
