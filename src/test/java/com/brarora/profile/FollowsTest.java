/*
 * Tests the screen that lists whom a user follows or who follows them, with users and follow links
 * created through the API before the screen opens. openList builds that screen for one user and
 * list kind, and row lays the list out before fetching a holder, so rows can be read by adapter
 * position. The tests check paging in steps of 20, a pull-to-refresh dropping back to one page,
 * and unfollow, follow-back and reject actions shown on the server. They also check that tapping a
 * row opens that user's profile and that a refresh while a next page is pending leaves page one
 * alone.
 */
package com.brarora.profile;

import static com.brarora.profile.MyProfileTest.layout;
import static com.brarora.profile.MyProfileTest.text;
import static com.brarora.profile.UserProfileTest.opened;
import static com.brarora.profile.UserProfileTest.profileOf;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.FollowingNFollowersActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.model2.AuthResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FollowsTest extends AppTest {

    /**
     * The "ISFOLLOWING" extra picks the list: true shows whom the user follows, false shows their
     * followers.
     */
    static FollowingNFollowersActivity openList(boolean following, String name) {
        return Robolectric.buildActivity(FollowingNFollowersActivity.class,
                new Intent().putExtra("ISFOLLOWING", following).putExtra("UserName", name)).setup().get();
    }

    /**
     * Without a measure and layout pass, the RecyclerView binds no holders and
     * findViewHolderForAdapterPosition returns null.
     */
    static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void followingListPagesRefreshesUnfollowsAndOpensAProfile() throws Exception {
        AuthResponse me = logIn("@me");
        // 21 follows give one full page of 20 and a second page holding a single user.
        for (int i = 1; i <= 21; i++) {
            signUp("@u" + i, "password1");
            api().sendFollowRequest(bearer(me), "@u" + i).execute();
        }
        FollowingNFollowersActivity screen = openList(true, "@me");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        layout(list);
        // Scrolling far past the end makes the list ask for page two, which brings the count from
        // 20 to 21.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() == 21);

        // A refresh reloads only the first page, so the count falls back from 21 to 20.
        pullToRefresh(screen.findViewById(R.id.swipeRefresh));
        waitUntil(() -> list.getAdapter().getItemCount() == 20);

        list.scrollToPosition(0);
        // The newest follow comes first, so "@u21" heads the list.
        assertEquals("@u21", text(row(list, 0), R.id.tvUserName));
        assertEquals("Unfollow", text(row(list, 0), R.id.tvStatus));
        row(list, 0).findViewById(R.id.tvStatus).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 19);
        // Unfollowing removes the row, and the server's following count drops from 21 to 20.
        assertEquals(20, profileOf(me, "@me").getFollowingCount());

        row(list, 0).findViewById(R.id.llMain).performClick();
        Intent open = opened(screen);
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        // After "@u21" is removed, "@u20" moves up to row 0.
        assertEquals("@u20", open.getStringExtra("UserName"));
    }

    @Test
    public void followersListFollowsBackAndRejectsARequest() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse fan = signUp("@fan", "password1");
        api().sendFollowRequest(bearer(fan), "@me").execute();
        HashMap<String, String> settings = new HashMap<>();
        // With protected posts on, the next follow request is expected to wait as a request, as
        // the accept row asserted below shows.
        settings.put("ProtectedPost", "true");
        api().updateSettings(bearer(me), settings).execute();
        AuthResponse asker = signUp("@asker", "password1");
        api().sendFollowRequest(bearer(asker), "@me").execute();

        FollowingNFollowersActivity screen = openList(false, "@me");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // The pending request is listed first with its accept controls, and the plain follower
        // below offers "Follow".
        assertEquals("@asker", text(row(list, 0), R.id.tvUserName));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.llAccept).getVisibility());
        assertEquals("Follow", text(row(list, 1), R.id.tvStatus));

        row(list, 1).findViewById(R.id.tvStatus).performClick();
        waitUntil(() -> text(row(list, 1), R.id.tvStatus).equals("Unfollow"));
        assertEquals(2, profileOf(me, "@fan").getFollowStatus());

        row(list, 0).findViewById(R.id.ibReject).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, profileOf(asker, "@me").getFollowStatus());
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsPageOneOnly() throws Exception {
        AuthResponse me = logIn("@me");
        // 25 follows in each direction give both lists a second page of 5.
        for (int i = 1; i <= 25; i++) {
            AuthResponse user = signUp("@u" + i, "password1");
            api().sendFollowRequest(bearer(me), "@u" + i).execute();
            api().sendFollowRequest(bearer(user), "@me").execute();
        }
        for (boolean following : new boolean[]{true, false}) {
            FollowingNFollowersActivity screen = openList(following, "@me");
            RecyclerView list = screen.findViewById(R.id.recyclerView);
            waitUntil(() -> list.getAdapter().getItemCount() == 20);
            layout(list);
            // The page-two reply is held back, so the refresh below arrives while that page is
            // still pending.
            askForTheNextPageAndHoldItsReply(list);
            pullToRefresh(screen.findViewById(R.id.swipeRefresh));
            waitForPageOneAlone(list);
        }
    }
}
