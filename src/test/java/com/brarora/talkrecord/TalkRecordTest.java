/*
 * Tests the hold-to-talk recorder, its playback and the post screen under Robolectric, advancing
 * the main looper's clock by hand so that recording and playback timers move only when the test
 * idles. The hold helper presses the record control, writes chosen bytes into the file the
 * screen's MediaRecorder records to, and releases after a set time, so the uploaded audio can
 * later be compared byte for byte. Playback runs on ShadowMediaPlayer with a registered duration.
 * The talk posted with a mention is read back through the API and then through the home feed's
 * list.
 */
package com.brarora.talkrecord;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarora.AppTest;
import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.talkrecord.PostActivity;
import com.brarora.activity.talkrecord.TalknListenActivity;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.Talk;
import com.brarora.widgets.CustomAutoCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TalkRecordTest extends AppTest {

    /**
     * Granted before each test, so pressing the control starts recording instead of asking for
     * permission.
     */
    @Before
    public void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sends a single touch event at (1,1) with its down and event times set to now. The record
     * control reacts to down and up events, not to clicks.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /**
     * Moves the main looper's clock forward by the given time, running every message and timer due
     * in that span. This is what advances the recording and playback clocks.
     */
    private static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Holds the record control for the given time; the recording the device makes is these bytes. */
    private static String hold(TalknListenActivity screen, long millis, byte[] audio) throws Exception {
        View control = screen.findViewById(R.id.tvHoldToTalk);
        touch(control, MotionEvent.ACTION_DOWN);
        // Reads the private recorder by reflection, because the output path is known only to the
        // MediaRecorder the screen created on touch down.
        java.lang.reflect.Field field = TalknListenActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        String path = shadowOf((MediaRecorder) field.get(screen)).getOutputPath();
        // The shadow recorder writes no audio, so the test writes these bytes itself. The file's
        // content is what later gets uploaded and served back.
        Files.write(new File(path).toPath(), audio);
        idle(millis);
        // A long hold can end on its own, with the control hidden once recording stops. The up
        // event is sent only while the control is still visible.
        if (control.getVisibility() == View.VISIBLE) touch(control, MotionEvent.ACTION_UP);
        // Runs whatever the release queued on the main looper.
        shadowOf(getMainLooper()).idle();
        return path;
    }

    /**
     * Opens the recorder from the home screen's talk tab, checks that the tab really targets
     * TalknListenActivity, and builds the screen from that intent.
     */
    private static TalknListenActivity openRecorder() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_tabTalk).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TalknListenActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TalknListenActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void recordListenBackAndPostATalkWithAMention() throws Exception {
        // Keeps the sign-in response for bearer(me), which reads the talks back below.
        AuthResponse me = logIn("@me");
        // @bob exists so the mention list has someone to offer for "@b".
        signUp("@bob", "password1");
        TalknListenActivity recorder = openRecorder();

        byte[] audio = {7, 7, 7, 7};
        // A 6500 ms hold shows "06": the clock counts whole seconds.
        String path = hold(recorder, 6500, audio);
        assertEquals("06", text(recorder, R.id.tvRecordedTime));
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.ibForward).getVisibility());
        assertEquals(View.GONE, recorder.findViewById(R.id.tvHoldToTalk).getVisibility());
        assertEquals(recorder.getString(R.string.Listen), text(recorder, R.id.tvTitle));

        // Gives the shadow player a 6000 ms duration for the recorded file, so it can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));
        recorder.findViewById(R.id.tvPlayPause).performClick();
        // After 2100 ms of 6000 the clock shows the time left: 3900 ms, displayed as "03".
        idle(2100);
        assertEquals(recorder.getString(R.string.Pause), text(recorder, R.id.tvPlayPause));
        assertEquals("03", text(recorder, R.id.tvRecordedTime));
        // By 6100 ms playback has finished, so the button reads Play again and the clock shows
        // "00".
        idle(4000);
        assertEquals(recorder.getString(R.string.Play), text(recorder, R.id.tvPlayPause));
        assertEquals("00", text(recorder, R.id.tvRecordedTime));

        recorder.findViewById(R.id.ibForward).performClick();
        Intent intent = shadowOf(recorder).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        CustomAutoCompleteTextView field = post.findViewById(R.id.etPost);
        // Waits until the post field has an adapter before typing, since the mention list depends
        // on it.
        waitUntil(() -> field.getAdapter() != null);
        field.requestFocus();
        field.getText().append("first talk #news @b");
        field.getText().append("x"); // "@bx" matches no one, "@b" again only @bob: the list follows the typing
        // "@bx" matches no user, so the list empties.
        waitUntil(() -> field.getAdapter().getCount() == 0);
        // Deleting the "x" brings back "@b", which matches @bob alone.
        field.getText().delete(field.length() - 1, field.length());
        waitUntil(() -> field.getAdapter().getCount() == 1);
        assertEquals("@bob", field.getAdapter().getItem(0));
        // Robolectric keeps this window's visibility GONE, where the widget does not open its list itself.
        field.showDropDown();
        // Committing "@bob" replaces the partial "@b" and adds a space.
        field.onCommitCompletion(new android.view.inputmethod.CompletionInfo(0, 0, "@bob"));
        assertEquals("first talk #news @bob ", field.getText().toString());
        // "first talk #news @bob " is 22 characters, counting the trailing space.
        assertEquals("22", text(post, R.id.tvTextLength));

        post.findViewById(R.id.btnPost).performClick();
        // Posting uploads in the background; the test polls until the screen starts home.
        waitUntil(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent homeIntent = shadowOf(post).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertTrue(post.isFinishing());
        // Reads the newest talk back through the API. The title comes back without the field's
        // trailing space.
        Talk posted = api().getTalks(bearer(me), new HashMap<>()).execute().body().getResult().get(0);
        assertEquals("first talk #news @bob", posted.getTitle());
        // 6.0 seconds: the whole seconds of the 6500 ms hold.
        assertEquals(6.0, posted.getDuration(), 0);
        okhttp3.Response served = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(posted.getFileUrl()).build()).execute();
        // The served file holds exactly the bytes written during the hold.
        assertArrayEquals(audio, served.body().bytes());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        android.support.v7.widget.RecyclerView rv = home.findViewById(R.id.recyclerView);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        // Measures and lays out the list at 1080x1920 so its first row has a view holder to read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertEquals("first talk #news @bob", ((TextView) rv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvDescription)).getText().toString());
    }

    @Test
    public void aTooShortRecordingIsDroppedAndAFullOneStopsAtFifteenSeconds() throws Exception {
        logIn("@me");
        TalknListenActivity recorder = openRecorder();

        // 3000 ms is under the five-second minimum, so the take is dropped: its file is deleted,
        // the clock is reset and forward stays hidden.
        String path = hold(recorder, 3000, new byte[]{1});
        assertEquals("Talk must be more than 5 seconds.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertEquals("00", text(recorder, R.id.tvRecordedTime));
        assertEquals(View.GONE, recorder.findViewById(R.id.ibForward).getVisibility());

        // Held 16000 ms, yet the clock ends at "14" and forward appears, so the take stopped
        // before the hold ended.
        hold(recorder, 16000, new byte[]{1});
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.ibForward).getVisibility());
        assertEquals("14", text(recorder, R.id.tvRecordedTime));
    }

    @Test
    public void closingTheScreenReleasesThePlayerOfTheTake() throws Exception {
        logIn("@me");
        // Keeps the controller so the test can drive pause, stop and destroy itself.
        ActivityController<TalknListenActivity> controller = Robolectric.buildActivity(TalknListenActivity.class).setup();
        TalknListenActivity recorder = controller.get();
        String path = hold(recorder, 6500, new byte[]{1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));
        recorder.findViewById(R.id.tvPlayPause).performClick();
        idle(1000);
        // The private player field gives the MediaPlayer the screen is playing the take with.
        java.lang.reflect.Field field = TalknListenActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(recorder);
        assertTrue(player.isPlaying());

        // END is the state MediaPlayer.release() leaves, so destroying the screen must have
        // released its player.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
