package com.brarora.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.adapter.CommentAdapter;
import com.brarora.adapter.SearchAdapter;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.Talk;
import com.brarora.widgets.CustomAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppTest {


    /**
     * Posts straight through the API rather than the screen, so a test starts with comments
     * already on the server; the reply is not checked.
     */
    static void comment(AuthResponse who, Talk talk, String text) throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("TalkID", talk.getTalkId() + "");
        fields.put("CommentText", text);
        api().addComment(bearer(who), fields).execute();
    }

    /**
     * Reads the count from the server's page 1 reply, apart from anything the screen shows.
     */
    private int serverComments(AuthResponse who, Talk talk) throws Exception {
        HashMap<String, String> query = new HashMap<>();
        query.put("TalkID", talk.getTalkId() + "");
        query.put("PageIndex", "1");
        return api().getComments(bearer(who), query).execute().body().getResult().getTalk().getTalkResponse().getCommentedCount();
    }

    private CommentActivity open(Talk talk) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("TalkID", talk.getTalkId());
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // Waits for the talk reply; without it the assertions would read a screen that is still
        // empty.
        waitUntil(() -> screen.talk != null);
        return screen;
    }

    /**
     * The list binds rows only after measure and layout, so tests call this again after each data
     * change to get view holders for new rows.
     */
    static RecyclerView layout(View screen) {
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void commentsShowUnderTheTalkAndTheNextPageComesAtTheEnd() throws Exception {
        AuthResponse bob = signUp("@bob", "password1");
        logIn("@ann");
        Talk talk = postTalk(bob, "Morning #news");
        // Twenty-one comments are one more than the 20 rows the first page shows, so a second page
        // exists.
        for (int i = 1; i <= 21; i++) comment(bob, talk, "note " + i);

        CommentActivity screen = open(talk);
        View root = screen.getWindow().getDecorView();
        assertEquals("@bob", text(root, R.id.tvUserName));
        assertEquals("Morning #news", text(root, R.id.tvDescription));
        assertEquals("21 Comments", text(root, R.id.tvComments));
        RecyclerView rv = layout(root);
        assertEquals(20, rv.getAdapter().getItemCount());

        // Scrolling to the last row asks for the next page, and the wait needs both a 21st row and
        // view type 1 at index 20.
        rv.scrollToPosition(19);
        waitUntil(() -> rv.getAdapter().getItemCount() == 21 && rv.getAdapter().getItemViewType(20) == 1);
        layout(root);
        CommentAdapter.CommentViewHolder last = (CommentAdapter.CommentViewHolder) rv.findViewHolderForAdapterPosition(20);
        // The first comment posted comes last, so the list runs newest first.
        assertEquals("note 1", ((TextView) last.itemView.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void aCommentIsSentWithMentionSuggestionsAndAnEmptyOneIsNot() throws Exception {
        signUp("@bob", "password1");
        // The capital B in this name is what the case-insensitive match below needs.
        signUp("@bobBy", "password1");
        AuthResponse ann = logIn("@ann");
        Talk talk = postTalk(ann, "Evening talk");
        CommentActivity screen = open(talk);
        View root = screen.getWindow().getDecorView();
        CustomAutoCompleteTextView input = root.findViewById(R.id.etPost);
        waitUntil(() -> input.getAdapter() != null);
        assertEquals("@bob", input.getAdapter().getItem(0).toString());
        // a suggestion with capitals matches whatever the case typed
        SearchAdapter mentions = (SearchAdapter) input.getAdapter();
        // Filtering runs off the calling thread, so the count is awaited; "bobb" matches only
        // "@bobBy", since "@bob" is too short.
        mentions.getFilter().filter("bobb");
        waitUntil(() -> mentions.getCount() == 1);
        assertEquals("@bobBy", mentions.getItem(0));

        root.findViewById(R.id.tvPost).performClick();
        // One pass of the looper lets any request the click queued go out before the server count
        // is checked.
        waitUntil(() -> true);
        assertNotNull(input.getError());
        assertEquals(0, serverComments(ann, talk));

        input.setText("hi @bob");
        root.findViewById(R.id.tvPost).performClick();
        // Laid out before waiting so that the new row can bind once it arrives.
        RecyclerView rv = layout(root);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        layout(root);
        assertEquals("hi @bob", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("1 Comments", text(root, R.id.tvComments));
        assertEquals("1", text(root, R.id.tvMessage));
        assertEquals(1, serverComments(ann, talk));
    }

    /** Swipes the row at the position open, as the user does, and taps its delete action. */
    private static void swipeAndDelete(RecyclerView rv, int position) {
        CommentAdapter.CommentViewHolder row = (CommentAdapter.CommentViewHolder) rv.findViewHolderForAdapterPosition(position);
        float y = row.itemView.getTop() + row.itemView.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        // Touch-down at x 1000 in the middle of the row; the moves then run from 950 down to 0 in
        // 50-pixel steps, 20 moves, with event times rising from t0 + 50 to t0 + 1000.
        rv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int x = 950; x >= 0; x -= 50) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1000 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1100, MotionEvent.ACTION_UP, 0, y, 0));
        // One second of looper time lets the settle animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing runs the list's decorations, which apply the row's translation.
        rv.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        // The row must stand open at exactly its action width, within 1 pixel.
        assertEquals(-row.actionContainer.getWidth(), row.mainLayout.getTranslationX(), 1);
        row.actionContainer.performClick();
    }

    @Test
    public void ownCommentSwipedOpenIsDeletedTheLastOneIncluded() throws Exception {
        AuthResponse ann = logIn("@ann");
        Talk talk = postTalk(ann, "Evening talk");
        comment(ann, talk, "mine");
        CommentActivity screen = open(talk);
        View root = screen.getWindow().getDecorView();
        RecyclerView rv = layout(root);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        layout(root);
        swipeAndDelete(rv, 0);
        // Deleting the only comment empties the list and takes the server count back to 0.
        waitUntil(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals("0 Comments", text(root, R.id.tvComments));
        assertEquals(0, serverComments(ann, talk));
    }

    @Test
    public void pagingStartsOverAfterADelete() throws Exception {
        AuthResponse ann = logIn("@ann");
        Talk talk = postTalk(ann, "Evening talk");
        for (int i = 1; i <= 22; i++) comment(ann, talk, "mine " + i);
        CommentActivity screen = open(talk);
        View root = screen.getWindow().getDecorView();
        RecyclerView rv = layout(root);
        rv.scrollToPosition(19);
        // The 22 comments fill 20 rows on page 1 and 2 on page 2.
        waitUntil(() -> rv.getAdapter().getItemCount() == 22 && rv.getAdapter().getItemViewType(21) == 1);
        rv.scrollToPosition(0);
        layout(root);
        // Row 0 holds the newest comment, "mine 22".
        swipeAndDelete(rv, 0);
        waitUntil(() -> rv.getAdapter().getItemCount() < 22);

        // The reply holds page 1 again; page 2 still holds the oldest comment left.
        rv.scrollToPosition(19);
        // Twenty-one comments remain: page 1 shows "mine 21" down to "mine 2", and page 2 puts
        // "mine 1" at index 20.
        waitUntil(() -> rv.getAdapter().getItemCount() == 21 && rv.getAdapter().getItemViewType(20) == 1);
        layout(root);
        assertEquals("mine 1", text(rv.findViewHolderForAdapterPosition(20).itemView, R.id.tvMessage));
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsPageOneOnly() throws Exception {
        AuthResponse ann = logIn("@ann");
        Talk talk = postTalk(ann, "Evening talk");
        for (int i = 1; i <= 25; i++) comment(ann, talk, "mine " + i);
        CommentActivity screen = open(talk);
        View root = screen.getWindow().getDecorView();
        RecyclerView rv = layout(root);
        // Twenty-five comments leave 5 for page 2, and the helper holds that page's reply while
        // the refresh reloads page 1.
        askForTheNextPageAndHoldItsReply(rv);
        pullToRefresh(root.findViewById(R.id.swipeRefresh));
        waitForPageOneAlone(rv);
    }

    private static int icon(View root) {
        // Identifies the button's icon by the resource it was created from.
        return shadowOf(((ImageButton) root.findViewById(R.id.ibPlayPause)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theTalkPlaysAndPausesAfterACommentAndAfterTheScreenComesBack() throws Exception {
        AuthResponse ann = logIn("@ann");
        Talk talk = postTalk(ann, "Evening talk");
        // Gives ShadowMediaPlayer a 6000 ms track at the talk's URL so the player can prepare, and
        // the seek bar's maximum then reads 6000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(talk.getFileUrl()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("TalkID", talk.getTalkId());
        // like and retalk tapped while no talk is loaded do nothing
        View empty = Robolectric.buildActivity(CommentActivity.class).setup().get().getWindow().getDecorView();
        empty.findViewById(R.id.cbFav).performClick();
        empty.findViewById(R.id.cbRetweet).performClick();
        // The controller is kept so that the test can pause and resume the screen later.
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, intent).setup();
        CommentActivity screen = controller.get();
        View root = screen.getWindow().getDecorView();
        waitUntil(() -> screen.talk != null);

        View play = root.findViewById(R.id.ibPlayPause);
        SeekBar seekBar = root.findViewById(R.id.seekBar);
        play.performClick();
        waitUntil(() -> icon(root) == R.drawable.ic_pause_black);
        assertEquals(6000, seekBar.getMax());

        // a posted comment brings a new copy of the talk; the tap still pauses the same track
        ((TextView) root.findViewById(R.id.etPost)).setText("nice");
        root.findViewById(R.id.tvPost).performClick();
        waitUntil(() -> text(root, R.id.tvComments).equals("1 Comments"));
        play.performClick();
        // Pausing changes the icon at once, so this check needs no wait.
        assertEquals(R.drawable.ic_play_black, icon(root));

        // leaving the screen stops the track; back on it, a tap loads and plays it again
        controller.pause().resume();
        play.performClick();
        waitUntil(() -> icon(root) == R.drawable.ic_pause_black);
        // Moving the clock 1100 ms forward while the track plays must move the seek bar past 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(true, seekBar.getProgress() >= 1000);
    }
}
