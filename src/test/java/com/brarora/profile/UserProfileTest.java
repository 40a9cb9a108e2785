/*
 * Walks another user's profile screen through loading, talks, following, blocking and reloads, and
 * checks each step against the server with profileOf. Screens are reached the way the app opens
 * them: ProfileOpenTask or a tap starts an intent, opened waits for that intent, and the test
 * builds the activity from it. Follow status is read as 0 with "Follow", 1 with "Pending" and 2
 * with "Unfollow". The static helpers are shared with the other profile tests.
 */
package com.brarora.profile;

import static com.brarora.profile.MyProfileTest.layout;
import static com.brarora.profile.MyProfileTest.postTalk;
import static com.brarora.profile.MyProfileTest.scrollToEnd;
import static com.brarora.profile.MyProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.FollowingNFollowersActivity;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.core.SessionStore;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.UserProfile;
import com.brarora.widgets.ProfileOpenTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends AppTest {

    /**
     * Fetches the profile of name as seen by viewer, and rethrows an I/O failure unchecked so
     * callers need not catch it.
     */
    static UserProfile profileOf(AuthResponse viewer, String name) {
        try {
            return api().getUserProfile(bearer(viewer), name).execute().body().getResult();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the index-th entry of the list dialog the screen shows. */
    static void pickFromDialog(FragmentManager manager, int index) {
        waitUntil(() -> true);
        DialogFragment dialog = null;
        // Keeps the last DialogFragment found. If there is none, dialog stays null and the next
        // line throws, which fails the test.
        for (Fragment f : manager.getFragments()) if (f instanceof DialogFragment) dialog = (DialogFragment) f;
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // Without a layout pass, the list has no view holder at index to tap.
        layout(list);
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.text).performClick();
    }

    /**
     * Waits until from has started an activity, then takes that intent off the queue so a later
     * check sees only newer ones.
     */
    static Intent opened(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void profileOfAnotherUserShowsTalksAndFollowsUnfollowsBlocksUnblocks() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse star = signUp("@star", "password1");
        postTalk(star, "hello @me");

        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        new ProfileOpenTask(home, false, "@star").execute();
        Intent open = opened(home);
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        UserProfileActivity page = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
        assertEquals("Full star", text(page.getWindow().getDecorView(), R.id.tvFullName));
        // One talk was posted by "@star", so the count reads "1" over "Talks".
        assertEquals("1\nTalks", text(page.getWindow().getDecorView(), R.id.tvTalks));
        assertEquals("Follow", text(page.getWindow().getDecorView(), R.id.btnFollow));

        RecyclerView talks = page.findViewById(R.id.recyclerView);
        layout(talks);
        TextView title = talks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDescription);
        ((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].onClick(title);
        assertEquals(MyProfileActivity.class.getName(), opened(page).getComponent().getClassName());
        talks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cbFav).performClick();
        waitUntil(() -> profileOf(me, "@star").getUserTalks().get(0).getTalkResponse().isHasLiked());

        page.findViewById(R.id.btnFollow).performClick();
        waitUntil(() -> text(page.getWindow().getDecorView(), R.id.btnFollow).equals("Unfollow"));
        // The account is not protected, so one tap follows at once, with status 2.
        assertEquals(2, profileOf(me, "@star").getFollowStatus());
        page.findViewById(R.id.btnFollow).performClick();
        waitUntil(() -> text(page.getWindow().getDecorView(), R.id.btnFollow).equals("Follow"));
        assertEquals(0, profileOf(me, "@star").getFollowStatus());

        page.findViewById(R.id.ibMenu).performClick();
        // Entry 0 of the profile menu blocks here and unblocks on the second pass, so the same tap
        // toggles.
        pickFromDialog(page.getSupportFragmentManager(), 0);
        waitUntil(() -> page.userProfile.getUserInfo().isBlock());
        assertTrue(profileOf(me, "@star").getUserInfo().isBlock());
        page.findViewById(R.id.ibMenu).performClick();
        pickFromDialog(page.getSupportFragmentManager(), 0);
        waitUntil(() -> !page.userProfile.getUserInfo().isBlock());
        assertEquals(false, profileOf(me, "@star").getUserInfo().isBlock());
    }

    @Test
    public void protectedAccountShowsPendingUntilItsOwnerAcceptsFromTheFollowersList() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse star = signUp("@star", "password1");
        HashMap<String, String> settings = new HashMap<>();
        settings.put("ProtectedPost", "true");
        api().updateSettings(bearer(star), settings).execute();

        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("UserName", "@star")).setup();
        UserProfileActivity page = controller.get();
        waitUntil(() -> page.userProfile != null);
        page.findViewById(R.id.btnFollow).performClick();
        waitUntil(() -> text(page.getWindow().getDecorView(), R.id.btnFollow).equals("Pending"));
        assertEquals(1, profileOf(me, "@star").getFollowStatus());

        // Switching the saved login to "@star" lets the followers screen act as the owner, who can
        // accept the pending request.
        SessionStore.saveLogin(star);
        FollowingNFollowersActivity followers = Robolectric.buildActivity(FollowingNFollowersActivity.class,
                new Intent().putExtra("ISFOLLOWING", false).putExtra("UserName", "@star")).setup().get();
        RecyclerView rows = followers.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        layout(rows);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ibAccept).performClick();
        waitUntil(() -> profileOf(me, "@star").getFollowStatus() == 2);

        SessionStore.saveLogin(me);
        // Back as "@me", pausing and resuming reloads the profile, which now shows the accepted
        // follow.
        controller.pause().resume();
        waitUntil(() -> text(page.getWindow().getDecorView(), R.id.btnFollow).equals("Unfollow"));
    }

    @Test
    public void aProfileAnsweredWithAnErrorStatusShowsItsCode() throws Exception {
        logIn("@me");
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        // Points the API base at a path under the server that answers the profile request with
        // 404. The task then shows the code as a toast and opens nothing.
        System.setProperty("brarora.api.url", server.baseUrl() + "missing/");
        new ProfileOpenTask(home, false, "@me").execute();
        waitUntil(() -> "404".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void tapsBeforeTheProfileArrivesDoNothingAndReloadsRestartPaging() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse star = signUp("@star", "password1");
        // Twenty-one talks make the first page hold 20 and leave one for page 2.
        for (int i = 1; i <= 21; i++) postTalk(star, "talk " + i);

        // The screen asks for the profile on resume and is tapped before the reply comes.
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("UserName", "@star")).create().start().resume();
        UserProfileActivity page = controller.get();
        page.findViewById(R.id.btnFollow).performClick();
        page.findViewById(R.id.ibMenu).performClick();
        // Both taps above came before the profile reply, so neither changes the button or the
        // server's follow status.
        controller.visible();
        RecyclerView talks = page.findViewById(R.id.recyclerView);
        waitUntil(() -> shows(talks, 20));
        assertEquals("Follow", text(page.getWindow().getDecorView(), R.id.btnFollow));
        assertEquals(0, profileOf(me, "@star").getFollowStatus());

        // A refresh while the next page is on its way shows page 1 alone.
        askForTheNextPageAndHoldItsReply(talks);
        page.findViewById(R.id.tvTalks).performClick();
        waitForPageOneAlone(talks);

        // After paging, the reload on resume pages from page 2 again.
        scrollToEnd(talks);
        waitUntil(() -> shows(talks, 21));
        // The reload on resume drops back to the first 20. Scrolling again must fetch page 2 for
        // the 21st talk, not skip past it.
        controller.pause().resume();
        waitUntil(() -> shows(talks, 20));
        scrollToEnd(talks);
        waitUntil(() -> shows(talks, 21));
    }
}
