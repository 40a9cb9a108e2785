/*
 * Hold-to-record screen. Pressing the hold view starts a MediaRecorder writing AAC to a new
 * timestamped file on external storage, along with a 15-second countdown that updates the seconds
 * label and recordedSeconds; lifting stops both. Takes longer than 5 elapsed seconds switch to a
 * listen mode, where the play/pause view creates a MediaPlayer for the same filePath on first tap;
 * shorter takes are deleted. The forward button passes filePath and recordedSeconds to the post
 * screen. Permissions are requested on every resume, pausing stops any recording and destroying
 * the screen releases the player.
 */
package com.brarora.activity.talkrecord;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarora.R;
import com.brarora.annotation.AfterPermissionGranted;
import com.brarora.core.AppUtils;
import com.brarora.core.PermissionHelper;
import com.brarora.widgets.CustomTextView;

import java.io.File;
import java.util.List;

public class TalknListenActivity extends AppCompatActivity implements View.OnTouchListener, PermissionHelper.PermissionCallbacks {

    private Activity activity = this;
    private CustomTextView tvRecordedTime, tvPlayPause, tvHoldToTalk;
    /**
     * fileExtensions and outputFormats are parallel arrays indexed by formatIndex. Only index 0
     * (MPEG_4, ".mp4") is used here.
     */
    private String[] fileExtensions = {".mp4", ".3gp"};
    private int[] outputFormats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private Handler handler = new Handler();
    private RecordCountDownTimer countDownTimer;

    private String filePath = "";
    private int duration = 0, recordedSeconds = 0, formatIndex = 0;
    /**
     * onTick assumes a 15-second limit, so this value and that constant must change together.
     */
    private long maxRecordMillis = 1000 * 15;

    private MediaRecorder.OnErrorListener errorListener = (mediaRecorder, what, extra) -> AppUtils.logMessage(what + ", " + extra);

    private MediaRecorder.OnInfoListener infoListener = (mediaRecorder, what, extra) -> AppUtils.logMessage(what + ", " + extra);

    /**
     * Reposts itself every 500 ms only while the player is playing, so it stops once playback
     * pauses or ends. The label is the position's whole seconds plus one, padded to two digits:
     * 3400 ms shows "04" and 12000 ms shows "13".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                int totalSeconds = (player.getCurrentPosition() / 1000) + 1;
                if (String.valueOf(totalSeconds).length() > 1)
                    tvRecordedTime.setText(String.valueOf(totalSeconds));
                else
                    tvRecordedTime.setText("0" + totalSeconds);
                handler.postDelayed(this, 500); // 500 milliseconds
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkn_listen);

        setupToolbar();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so its onFinish cannot run stopRecording and showListenView
        // while the screen is closing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (recorder != null)
            stopRecording();

        // The player of the take is released with the screen.
        if (player != null) {
            // The pending progress update is removed before the player is released and cleared.
            handler.removeCallbacks(progressRunnable);
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // A take in progress ends when the screen leaves the foreground. The file is kept and
        // recordedSeconds keeps its last tick value.
        if (recorder != null)
            stopRecording();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to PermissionHelper with this activity as the target.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, activity);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so permission is asked again if it was not granted.
        requestRecordPermissions();
        tvRecordedTime.setText("00");
        super.onResume();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        AppUtils.logMessage("TOUCH: " + motionEvent.getAction());
        // true is returned even without permission, so the view keeps receiving the later UP or
        // CANCEL of this gesture.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // RECORD AUDIO
            if (PermissionHelper.hasPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                AppUtils.logMessage("Start Recording");
                // Ticks every 300 ms for maxRecordMillis. It is started before the recorder, and
                // startRecording cancels it if the recorder fails.
                countDownTimer = new RecordCountDownTimer(maxRecordMillis, 300);
                countDownTimer.start();
                startRecording();
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // STOP RECORDING
            AppUtils.logMessage("Stop Recording");
            if (countDownTimer != null)
                countDownTimer.cancel();
            stopRecording();
            // Needs at least 6 from the tick formula. For example, a last tick with 8700 ms left
            // gives 15 - 8 - 1 = 6, so the take is kept.
            if (recordedSeconds > 5) {
                AppUtils.logMessage("TOTAL : " + recordedSeconds);
                showListenView();
            } else {
                tvRecordedTime.setText("00");
                AppUtils.showToast("Talk must be more than 5 seconds.");
                AppUtils.logMessage("Talk must be more than 5 seconds.");
                // The short take's file is deleted, but filePath still names it.
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                    AppUtils.logMessage(filePath);
                } else
                    AppUtils.logMessage("File Not Found");
            }
            return true;
        } else
            return false;
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.Talk);
    }

    private void setupListeners() {
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());
        // Passes the current filePath and recordedSeconds as the extras the post screen reads.
        findViewById(R.id.ibForward).setOnClickListener(view -> {
            startActivity(new Intent(activity, PostActivity.class)
                    .putExtra("FILE_PATH", filePath)
                    .putExtra("FILE_LENGTH", recordedSeconds));
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        });

        tvRecordedTime = (CustomTextView) findViewById(R.id.tvRecordedTime);

        tvPlayPause = (CustomTextView) findViewById(R.id.tvPlayPause);
        // The first tap creates and prepares the player. Later taps toggle between pause and
        // resume on the same instance.
        tvPlayPause.setOnClickListener(view -> {
            if (player == null)
                startPlayback();
            else {
                if (player.isPlaying())
                    pausePlayback();
                else
                    resumePlayback();
            }
        });

        tvHoldToTalk = (CustomTextView) findViewById(R.id.tvHoldToTalk);
        tvHoldToTalk.setOnTouchListener(this);
    }

    /**
     * Swaps the hold view for the play/pause view and forward button, and retitles the screen.
     */
    private void showListenView() {
        tvHoldToTalk.setVisibility(View.GONE);
        tvPlayPause.setVisibility(View.VISIBLE);
        findViewById(R.id.ibForward).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.Listen);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        PermissionHelper.showSettingsDialog(activity, getString(R.string.rationale_ask_again),
                R.string.setting, R.string.cancel, null, permissions);
    }

    /**
     * Ties request code 1003, which is also passed below, to this method through the annotation.
     */
    @AfterPermissionGranted(1003)
    public void requestRecordPermissions() {
        if (!PermissionHelper.hasPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionHelper.requestPermissions(activity, getString(R.string.rationale_all), 1003,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    private void startRecording() {
        // The setters follow the order MediaRecorder requires: source, then format, then encoder,
        // then output file.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(outputFormats[formatIndex]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // createOutputFile also updates filePath, so playback and the forward button use this new
        // file.
        recorder.setOutputFile(createOutputFile());
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
        // If prepare or start fails, the recorder is released and the timer stopped, so the press
        // records nothing.
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            countDownTimer.cancel();
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        if (recorder != null)
            try {
                // stop throws if nothing valid was recorded, for example after a very short press.
                // The catch then still releases the recorder and clears the field.
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
    }

    private String createOutputFile() {
        // Builds a path such as <external storage>/Brarora/Audio/<current millis>.mp4, creating
        // the folders when they are missing.
        String path = Environment.getExternalStorageDirectory().getPath();
        File file = new File(path, "Brarora/Audio");
        if (!file.exists())
            file.mkdirs();
        filePath = file.getAbsolutePath() + "/" + System.currentTimeMillis() + fileExtensions[formatIndex];
        AppUtils.logMessage(filePath);
        return filePath;
    }

    /**
     * prepareAsync prepares in the background, and playback starts from the prepared listener.
     * When filePath is empty, no source is set and that listener never fires.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            if (!filePath.equals("")) {
                player.setDataSource(filePath);
                player.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.setOnPreparedListener(mediaPlayer -> {
            // Duration is in milliseconds and is only logged.
            duration = player.getDuration();
            AppUtils.logMessage("TIME: " + duration);
            resumePlayback();
        });
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            AppUtils.logMessage(what + "-" + extra);
            // Returning false makes MediaPlayer also call the completion listener after an error.
            return false;
        });
        player.setOnCompletionListener(mediaPlayer -> {
            // Completion stops the progress updates and resets the label and button to Play. A
            // later tap restarts the take from its beginning.
            handler.removeCallbacks(progressRunnable);
            tvRecordedTime.setText("00");
            tvPlayPause.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_play_voilet, 0, 0);
            tvPlayPause.setText(getString(R.string.Play));
        });
    }

    private void resumePlayback() {
        if (player != null && !player.isPlaying()) {
            player.start();
            tvPlayPause.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_pause_voilet, 0, 0);
            tvPlayPause.setText(getString(R.string.Pause));
            // This label uses whole seconds without the +1, so a fresh start shows "00". The
            // runnable posted next immediately shows "01".
            int currentSeconds = player.getCurrentPosition() / 1000;
            if (String.valueOf(currentSeconds).length() > 1)
                tvRecordedTime.setText(String.valueOf(currentSeconds));
            else
                tvRecordedTime.setText("0" + currentSeconds);
            handler.post(progressRunnable);
        }
    }

    private void pausePlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
            tvPlayPause.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_play_voilet, 0, 0);
            tvPlayPause.setText(getString(R.string.Play));
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Converts the remaining time into elapsed seconds for the label and for recordedSeconds.
     */
    private class RecordCountDownTimer extends CountDownTimer {
        RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long leftTimeInMilliSeconds) {
            // Seconds elapsed since recording started
            long seconds = (15 - (leftTimeInMilliSeconds / 1000)) - 1;
            if (String.valueOf(seconds).length() > 1)
                tvRecordedTime.setText(String.valueOf(seconds));
            else
                tvRecordedTime.setText("0" + seconds);
            // Stores the same value as an int for the length check and the forward extra.
            recordedSeconds = Integer.parseInt(String.valueOf(seconds));
        }

        @Override
        public void onFinish() {
            AppUtils.logMessage("Stop Recording");
            stopRecording();
            showListenView();
        }
    }
}
