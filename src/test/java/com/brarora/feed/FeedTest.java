/*
 * Robolectric tests for the talk lists of the app, above all the home feed. They check feed
 * contents, order, refresh and paging, and audio playback with its seek bar, time label and
 * listened mark. They also check like and retalk toggles, the row menu, the who-retalked user list
 * and the links inside a row. Static helpers lay a list out at a fixed 1080 by 1920 so row holders
 * exist, read a row's views and texts, fetch the server's newest talk and catch started intents.
 * playAfterAFailedLoad and assertReleased check, for every screen that lists talks, that its
 * player recovers from a failed load, prepares off the UI thread and reaches END once the screen
 * is destroyed.
 */
package com.brarora.feed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.FollowingNFollowersForRetalkActivity;
import com.brarora.activity.HashTagTalkActivity;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.model2.Talk;
import com.brarora.model2.AuthResponse;
import com.brarora.widgets.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTest {


    static void follow(AuthResponse auth, String userName) throws Exception {
        // The reply status must be "1". A follow that reports anything else fails the calling test
        // during setup, not at a later, less clear assertion.
        assertEquals("1", api().sendFollowRequest(bearer(auth), userName).execute().body().getStatus());
    }

    /** Opens HomeActivity and waits until its feed shows the given number of rows. */
    static HomeActivity openHome(int rows) {
        // A row count of 0 is met by an empty adapter at once. A caller that needs the first load
        // finished must wait on something else, as the first test does with the error text.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> feed(home).getAdapter().getItemCount() == rows);
        return home;
    }

    static RecyclerView feed(HomeActivity home) {
        // The feed is laid out again on each call, so holders match the adapter's latest data.
        return laidOut(home.findViewById(R.id.recyclerView));
    }

    static RecyclerView laidOut(RecyclerView rv) {
        // With an exact 1080 by 1920 size, RecyclerView binds only the rows that fit. Rows below
        // that height have no holder, and looking them up returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** The view of the given id in row i of the feed. */
    static <T extends View> T row(HomeActivity home, int i, int id) {
        // T is inferred from the caller. A wrong view type for the id fails with
        // ClassCastException where the result is assigned.
        return feed(home).findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    static String text(HomeActivity home, int i, int id) {
        return ((TextView) row(home, i, id)).getText().toString();
    }

    static String title(RecyclerView rv, int i) {
        // Unlike the row helpers, this one does not lay the list out, so callers pass a list that
        // was laid out after its last change.
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvDescription)).getText().toString();
    }

    /** The first talk of the user's feed as the server has it now. */
    static Talk serverTalk(AuthResponse auth) {
        try {
            // Index 0 of an unfiltered getTalks reply. The tests treat it as the newest talk in
            // the user's feed; the share text in the row menu test confirms it is the friend's
            // later talk.
            return api().getTalks(bearer(auth), new HashMap<>()).execute().body().getResult().get(0);
        } catch (java.io.IOException e) {
            // The IOException is wrapped as unchecked so the helper can be called inside waitUntil
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    static Intent started(HomeActivity home) {
        // peek waits without consuming, then get consumes the intent, so the next call sees the
        // following one.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeFeedShowsOwnAndFollowedTalksNewestFirstAndRefreshes() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse friend = signUp("@friend", "password1");
        AuthResponse stranger = signUp("@stranger", "password1");
        follow(me, "@friend");
        HomeActivity home = openHome(0);
        // An empty feed shows the error text. Waiting for it also ensures the first load finished
        // before the talks are posted.
        waitUntil(() -> home.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);

        postTalk(me, "mine");
        // @stranger is not followed, so of the three talks only two may appear after the refresh.
        postTalk(stranger, "not followed");
        postTalk(friend, "from a friend");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefresh);
        pullToRefresh(swipe);
        waitUntil(() -> feed(home).getAdapter().getItemCount() == 2);
        RecyclerView rv = feed(home);
        // Newest first: the friend's talk, posted last, comes before the user's own.
        assertEquals("from a friend", title(rv, 0));
        assertEquals("mine", title(rv, 1));
        assertEquals(View.GONE, home.findViewById(R.id.tvError).getVisibility());
    }

    @Test
    public void feedLoadsTheNextPageAtTheEndOfAFullPage() throws Exception {
        AuthResponse me = logIn("@me");
        // 21 talks overflow the 20-row first page by one.
        for (int i = 0; i < 21; i++) postTalk(me, "talk " + i);
        HomeActivity home = openHome(20);
        RecyclerView rv = feed(home);
        rv.scrollToPosition(19);
        // The wait also needs row 20's holder and title view before reading the title. "talk 0",
        // the oldest talk, is the only one that page two can bring.
        waitUntil(() -> feed(home).getAdapter().getItemCount() == 21
                && feed(home).findViewHolderForAdapterPosition(20) != null
                && feed(home).findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.tvDescription) != null
                && title(feed(home), 20).equals("talk 0"));
    }

    @Test
    public void playingATalkMovesTheSeekBarPausesAndMarksItListenedAtTheEnd() throws Exception {
        AuthResponse me = logIn("@me");
        postTalk(me, "listen to me");
        HomeActivity home = openHome(1);
        String url = serverTalk(me).getFileUrl();
        // A 6000 ms duration with a preparation delay of 0, so the player prepares as soon as the
        // looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 0));
        assertEquals("0", text(home, 0, R.id.tvSpeaker));
        // Before playing, the label shows the whole 6000 ms length as two-digit seconds, "06".
        assertEquals("06", text(home, 0, R.id.tvShowTime));

        assertEquals(R.drawable.ic_play_black, icon(home));
        row(home, 0, R.id.ibPlayPause).performClick();
        shadowOf(getMainLooper()).idle();
        SeekBar seekBar = row(home, 0, R.id.seekBar);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(6000, seekBar.getMax());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        // While playing, the label counts elapsed time: 2100 ms gives 2 whole seconds, shown as
        // "02".
        assertEquals("02", text(home, 0, R.id.tvShowTime));
        int progress = seekBar.getProgress();
        assertTrue(progress >= 2000);
        // a row redrawn while its talk plays (here by a like) keeps showing it playing
        row(home, 0, R.id.cbFav).performClick();
        // A like redraws the row. The wait covers both the row's like count and the server's count
        // before the icon is checked.
        waitUntil(() -> text(home, 0, R.id.cbFav).equals("1") && serverTalk(me).getTalkResponse().getLikedCount() == 1);
        assertEquals(R.drawable.ic_pause_black, icon(home));

        row(home, 0, R.id.ibPlayPause).performClick();
        assertEquals(R.drawable.ic_play_black, icon(home));
        progress = seekBar.getProgress();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While paused, a further second must not move the seek bar.
        assertEquals(progress, seekBar.getProgress());

        row(home, 0, R.id.ibPlayPause).performClick();
        // Five more seconds cover the rest of the 6000 ms, so playback ends. The speaker count
        // turns "1" and takes the dark primary colour, and the server records the talk as listened
        // once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> text(home, 0, R.id.tvSpeaker).equals("1"));
        assertEquals(home.getResources().getColor(R.color.colorPrimaryDark),
                ((TextView) row(home, 0, R.id.tvSpeaker)).getCurrentTextColor());
        assertTrue(serverTalk(me).getTalkResponse().isHasListened());
        assertEquals(1, serverTalk(me).getTalkResponse().getListenedCount());
    }

    private static int icon(HomeActivity home) {
        return icon(feed(home));
    }

    private static int icon(RecyclerView list) {
        View row = laidOut(list).findViewHolderForAdapterPosition(0).itemView;
        // getCreatedFromResId returns the drawable resource the button's image was loaded from, so
        // icons can be compared by R.drawable id.
        return shadowOf(((ImageButton) row.findViewById(R.id.ibPlayPause)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps play on row 0 of a talk list whose audio first fails to load, then loads on a second tap
     * without holding up the UI thread, and keeps the pause icon when the row is redrawn while it plays.
     * Returns the list's player.
     */
    static MediaPlayer playAfterAFailedLoad(RecyclerView list, String url) throws Exception {
        // The registered IOException makes the first load fail, and the icon must stay on play
        // afterwards.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no network"));
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ibPlayPause).performClick();
        waitUntil(() -> true);
        assertEquals(R.drawable.ic_play_black, icon(list));

        // The reset clears the exception. The new media info adds a 1000 ms preparation delay,
        // making a blocking prepare measurable.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 1000));
        long tapped = SystemClock.uptimeMillis();
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ibPlayPause).performClick();
        // The simulated clock must not move during the click. A prepare that held the UI thread
        // through the 1000 ms delay would show as a jump here.
        assertEquals(tapped, SystemClock.uptimeMillis());
        // 1500 ms passes the 1000 ms delay, so the player is prepared and the seek bar maximum is
        // set to 6000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        View row = laidOut(list).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(6000, ((SeekBar) row.findViewById(R.id.seekBar)).getMax());
        // Redrawing the row while it plays must keep the pause icon.
        list.getAdapter().notifyItemChanged(0);
        assertEquals(R.drawable.ic_pause_black, icon(list));
        // Reads the adapter's private "mediaPlayer" field by reflection. Any adapter passed in
        // needs a field of exactly that name, or NoSuchFieldException is thrown.
        Field player = list.getAdapter().getClass().getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(list.getAdapter());
    }

    static void assertReleased(MediaPlayer... players) {
        // Idling a second lets release work run. END is the state a MediaPlayer enters after
        // release().
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void everyTalkListRetriesAFailedLoadLoadsOffTheUiThreadAndReleasesItsPlayerWhenClosed() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse friend = signUp("@friend", "password1");
        follow(me, "@friend");
        Talk mine = postTalk(me, "my own talk");
        Talk talk = postTalk(friend, "morning #news");
        HashMap<String, String> retalk = new HashMap<>();
        retalk.put("TalkID", String.valueOf(talk.getTalkId()));
        retalk.put("HasRetalked", "true");
        // @me retalks the friend's talk, so it also shows in @me's retalk list later.
        api().saveAsReTalk(bearer(me), retalk).execute();

        // The controller is kept so the home screen can be paused, stopped and destroyed later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Two rows: @me's own talk and the friend's. The friend's talk is newer, so it is row 0,
        // whose audio is tested.
        waitUntil(() -> feed(home).getAdapter().getItemCount() == 2);
        MediaPlayer feedPlayer = playAfterAFailedLoad(feed(home), talk.getFileUrl());
        ((CustomViewPager) home.findViewById(R.id.home_viewPager)).setCurrentItem(1);
        waitUntil(() -> true);
        // Fragment index 1 is taken as the search page that pager item 1 shows.
        View search = home.getSupportFragmentManager().getFragments().get(1).getView();
        search.findViewById(R.id.rbTalk).performClick();
        ((TextView) search.findViewById(R.id.etSearch)).setText("morning");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView found = search.findViewById(R.id.recyclerView);
        waitUntil(() -> laidOut(found).getAdapter().getItemCount() == 1);
        MediaPlayer searchPlayer = playAfterAFailedLoad(found, talk.getFileUrl());
        // Destroying the home screen must release both its feed player and its search player.
        controller.pause().stop().destroy();
        assertReleased(feedPlayer, searchPlayer);

        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("UserName", "@friend")).setup();
        RecyclerView talks = profile.get().findViewById(R.id.recyclerView);
        waitUntil(() -> laidOut(talks).getAdapter().getItemCount() == 1);
        MediaPlayer profilePlayer = playAfterAFailedLoad(talks, talk.getFileUrl());
        // a row redrawn for a talk without a title shows no text of the talk it showed before
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // @friend now has a second talk, with an empty title. The talks tab reloads it as row 0,
        // and that row must show "" rather than text from the talk it showed before.
        postTalk(friend, "");
        profile.get().findViewById(R.id.tvTalks).performClick();
        waitUntil(() -> laidOut(talks).getAdapter().getItemCount() == 2);
        assertEquals("", title(talks, 0));
        profile.pause().stop().destroy();
        ActivityController<HashTagTalkActivity> tag = Robolectric.buildActivity(HashTagTalkActivity.class,
                new Intent().putExtra("HashTag", "#news")).setup();
        RecyclerView tagged = tag.get().findViewById(R.id.recyclerView);
        // Only the friend's talk carries #news, so the tag screen lists one row.
        waitUntil(() -> laidOut(tagged).getAdapter().getItemCount() == 1);
        MediaPlayer tagPlayer = playAfterAFailedLoad(tagged, talk.getFileUrl());
        tag.pause().stop().destroy();
        assertReleased(profilePlayer, tagPlayer);

        ActivityController<MyProfileActivity> own = Robolectric.buildActivity(MyProfileActivity.class,
                new Intent().putExtra("UserName", "@me")).setup();
        RecyclerView ownTalks = own.get().findViewById(R.id.rvTalk);
        // @me's own talk list holds only "my own talk". The retalk tab then lists the friend's
        // retalked talk.
        waitUntil(() -> laidOut(ownTalks).getAdapter().getItemCount() == 1);
        MediaPlayer ownPlayer = playAfterAFailedLoad(ownTalks, mine.getFileUrl());
        own.get().findViewById(R.id.tvRetalk).performClick();
        RecyclerView retalks = own.get().findViewById(R.id.rvRetalk);
        waitUntil(() -> laidOut(retalks).getAdapter().getItemCount() == 1);
        MediaPlayer retalkPlayer = playAfterAFailedLoad(retalks, talk.getFileUrl());
        own.pause().stop().destroy();
        assertReleased(ownPlayer, retalkPlayer);
    }

    @Test
    public void likeThenUnlikeChangesTheRowAndTheServer() throws Exception {
        AuthResponse me = logIn("@me");
        postTalk(me, "like me");
        HomeActivity home = openHome(1);

        row(home, 0, R.id.cbFav).performClick();
        // Server first, then row: the count label and checked state must follow the server's
        // change both ways.
        waitUntil(() -> serverTalk(me).getTalkResponse().getLikedCount() == 1);
        waitUntil(() -> text(home, 0, R.id.cbFav).equals("1"));
        assertTrue(((CheckBox) row(home, 0, R.id.cbFav)).isChecked());
        assertTrue(serverTalk(me).getTalkResponse().isHasLiked());

        row(home, 0, R.id.cbFav).performClick();
        waitUntil(() -> serverTalk(me).getTalkResponse().getLikedCount() == 0);
        waitUntil(() -> text(home, 0, R.id.cbFav).equals("0"));
        assertFalse(((CheckBox) row(home, 0, R.id.cbFav)).isChecked());
    }

    @Test
    public void retalkThenUndoChangesTheRowAndTheServer() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse friend = signUp("@friend", "password1");
        follow(me, "@friend");
        postTalk(friend, "retalk me");
        HomeActivity home = openHome(1);

        row(home, 0, R.id.cbRetweet).performClick();
        waitUntil(() -> serverTalk(me).getTalkResponse().isHasRetalked());
        waitUntil(() -> text(home, 0, R.id.cbRetweet).equals("1"));
        assertTrue(((CheckBox) row(home, 0, R.id.cbRetweet)).isChecked());
        // A retalk by the user shows "You Retalked" on the row. Undoing it hides that line again.
        assertEquals("You Retalked", text(home, 0, R.id.tvWhatYouDid));

        row(home, 0, R.id.cbRetweet).performClick();
        waitUntil(() -> !serverTalk(me).getTalkResponse().isHasRetalked());
        waitUntil(() -> text(home, 0, R.id.cbRetweet).equals("0"));
        assertFalse(((CheckBox) row(home, 0, R.id.cbRetweet)).isChecked());
        assertEquals(View.GONE, row(home, 0, R.id.llWhatYouDid).getVisibility());
    }

    /** Opens the row menu of row 0 and picks the item at the given index. */
    private static void menu(HomeActivity home, int item) {
        row(home, 0, R.id.ivMenu).performClick();
        // The menu is a dialog here. The wait holds until the latest dialog is showing and
        // contains its list.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null
                && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.list));
        // Exactly four items, in the order share, report, copy link, block.
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(item).itemView.findViewById(R.id.text).performClick();
        // The condition is already true, so this call only lets pending work run before the caller
        // checks results.
        waitUntil(() -> true);
    }

    @Test
    public void rowMenuSharesReportsCopiesTheLinkAndBlocksTheCreator() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse friend = signUp("@friend", "password1");
        follow(me, "@friend");
        postTalk(me, "mine");
        postTalk(friend, "friend talk");
        // The friend's talk is newer, so it is row 0 and the target of every menu pick. url is its
        // file URL, as the share text shows.
        HomeActivity home = openHome(2);
        String url = serverTalk(me).getFileUrl();

        menu(home, 0);
        Intent share = started(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("friend talk\n\n" + url, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(home, 1);
        Dialog report = ShadowDialog.getLatestDialog();
        ((RadioButton) report.findViewById(R.id.rbSpam)).setChecked(true);
        report.findViewById(R.id.btnOk).performClick();
        waitUntil(() -> server.reports().size() == 1);
        assertEquals("true", server.reports().get(0).get("IsSpam"));
        assertEquals(String.valueOf(serverTalk(me).getTalkId()), server.reports().get(0).get("TalkID"));
        assertEquals("@me", server.reports().get(0).get("Reporter"));

        menu(home, 2);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        menu(home, 3);
        // Blocking @friend leaves only "mine", and @friend becomes the first blocked account.
        waitUntil(() -> feed(home).getAdapter().getItemCount() == 1);
        assertEquals("mine", title(feed(home), 0));
        assertEquals("@friend", api().getBlockedAccounts(bearer(me)).execute().body().getResult().get(0).getUserName());
    }

    @Test
    public void whoRetalkedListsTheUsersWhoCanBeFollowedAndOpened() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse friend = signUp("@friend", "password1");
        AuthResponse other = signUp("@other", "password1");
        follow(me, "@friend");
        postTalk(friend, "retalked talk");
        HashMap<String, String> retalk = new HashMap<>();
        retalk.put("TalkID", String.valueOf(serverTalk(friend).getTalkId()));
        retalk.put("HasRetalked", "true");
        // @other, whom @me does not follow, retalks the friend's talk. The row then names @other's
        // full name as the retalker.
        api().saveAsReTalk(bearer(other), retalk).execute();
        HomeActivity home = openHome(1);
        assertEquals("Full other has retalked", text(home, 0, R.id.tvWhatYouDid));

        row(home, 0, R.id.llWhatYouDid).performClick();
        Intent intent = started(home);
        assertEquals(FollowingNFollowersForRetalkActivity.class.getName(), intent.getComponent().getClassName());
        FollowingNFollowersForRetalkActivity list = Robolectric.buildActivity(FollowingNFollowersForRetalkActivity.class, intent).setup().get();
        RecyclerView rv = laidOut(list.findViewById(R.id.recyclerView));
        assertEquals(1, rv.getAdapter().getItemCount());
        View user = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("@other", ((TextView) user.findViewById(R.id.tvUserName)).getText().toString());
        TextView status = user.findViewById(R.id.tvStatus);
        // @me does not follow @other, so the status reads "Follow". Each tap toggles it and the
        // server's following list with it.
        assertEquals("Follow", status.getText().toString());

        status.performClick();
        waitUntil(() -> ((TextView) laidOut(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStatus))
                .getText().toString().equals("Unfollow"));
        assertEquals(1, api().getFollowing(bearer(me), new HashMap<>()).execute().body().getResult().stream()
                .filter(u -> u.getUserName().equals("@other")).count());
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStatus).performClick();
        waitUntil(() -> ((TextView) laidOut(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvStatus))
                .getText().toString().equals("Follow"));
        assertEquals(0, api().getFollowing(bearer(me), new HashMap<>()).execute().body().getResult().stream()
                .filter(u -> u.getUserName().equals("@other")).count());

        // A tap on the row outside the status button opens that user's profile, with the user name
        // passed as the extra.
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("@other", profile.getStringExtra("UserName"));
    }

    @Test
    public void rowOpensCommentsCreatorProfileHashtagAndMention() throws Exception {
        AuthResponse me = logIn("@me");
        AuthResponse friend = signUp("@friend", "password1");
        signUp("@other", "password1");
        follow(me, "@friend");
        postTalk(friend, "hello #news @other");
        HomeActivity home = openHome(1);
        int talkId = serverTalk(me).getTalkId();

        row(home, 0, R.id.llDetail).performClick();
        Intent comments = started(home);
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        // Tapping the row's detail area opens the comments screen, with the talk id passed as an
        // int extra.
        assertEquals(talkId, comments.getIntExtra("TalkID", 0));

        row(home, 0, R.id.ivProfile).performClick();
        Intent profile = started(home);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("@friend", profile.getStringExtra("UserName"));

        TextView title = row(home, 0, R.id.tvDescription);
        ClickableSpan[] spans = ((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class);
        // One span for the tag and one for the mention, in the order they appear in the title.
        assertEquals(2, spans.length);
        spans[0].onClick(title);
        Intent hashtag = started(home);
        assertEquals(HashTagTalkActivity.class.getName(), hashtag.getComponent().getClassName());
        assertEquals("#news", hashtag.getStringExtra("HashTag"));
        spans[1].onClick(title);
        Intent mention = started(home);
        assertEquals(UserProfileActivity.class.getName(), mention.getComponent().getClassName());
        assertEquals("@other", mention.getStringExtra("UserName"));
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsPageOneOnly() throws Exception {
        AuthResponse me = logIn("@me");
        // 25 talks give a full first page of 20 and 5 for page two, so a next-page request exists
        // to hold while the refresh runs.
        for (int i = 0; i < 25; i++) postTalk(me, "talk " + i);
        HomeActivity home = openHome(20);
        askForTheNextPageAndHoldItsReply(feed(home));
        pullToRefresh(home.findViewById(R.id.swipeRefresh));
        waitForPageOneAlone(feed(home));
    }
}
