/*
 * Binds a list of talks to RecyclerView rows: a null entry shows a loading spinner, and every
 * other entry shows a talk card with its author, a title with clickable #/@ tags, counters for
 * likes, retalks, comments and listens, and an audio player. One MediaPlayer, one Handler and one
 * progress runnable are shared by all rows, and playingPosition records which row owns the player,
 * with -1 meaning none. A play tap resets the player, loads the talk's file URL and prepares it
 * asynchronously; once prepared, playback starts and a runnable updates that row's seek bar each
 * second until pause, completion, error or the row's surface going away. Like and retalk taps
 * change local counters first, then post to the server through Retrofit, and a successful reply
 * replaces the talk's TalkResponse and rebinds the row. releasePlayer must be called when the host
 * screen ends.
 */
package com.brarora.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HashTagTalkActivity;
import com.brarora.api.ProgressProvider;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.fragment.ItemListDialogFragment;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.TalkResponse;
import com.brarora.model2.UserInfo;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TalkAdapter with retweet,fav and talk actions
 */

public class TalkAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type for a real talk row; getItemViewType returns it for every non-null list entry.
     */
    private final int TYPE_TALK = 1;
    /**
     * View type for the spinner row, chosen wherever the list holds null.
     */
    private final int TYPE_LOADING = 2;
    /**
     * The caller's list, stored by reference; rows are read by position and null entries stand for
     * the loading item.
     */
    private List<Talk> talks;
    private Activity activity;
    /**
     * Used only for its fragment manager when the row menu dialog is shown.
     */
    private HashTagTalkActivity hashTagActivity;
    /**
     * One player for the whole list, so only one talk plays at a time; it is reset before each new
     * load.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Runs ProgressUpdater ticks on the looper of the thread that creates the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Progress loop for the row that is playing; it is null while nothing is prepared, so a null
     * check tells whether another row still has an active loop.
     */
    private ProgressUpdater seekRunnable;
    /**
     * Adapter position of the row that owns the player, or -1 when none does; the click and
     * surface callbacks compare it with their own bind-time position.
     */
    private int playingPosition = -1;
    /**
     * Resolved once in the constructor so binding a row needs no color lookups.
     */
    private int blackColor, grayColor, primaryDarkColor;
    /**
     * Color laid over each #/@ tag in a talk title.
     */
    private final int hashTagColor;

    /**
     * Keeps references to the list and the activities, and reads all four colors up front from the
     * activity's resources.
     */
    public TalkAdapter4(Activity activity, List<Talk> talks, HashTagTalkActivity hashTagActivity) {
        this.activity = activity;
        this.talks = talks;
        this.hashTagActivity = hashTagActivity;
        this.blackColor = activity.getResources().getColor(R.color.black);
        this.grayColor = activity.getResources().getColor(android.R.color.darker_gray);
        this.primaryDarkColor = activity.getResources().getColor(R.color.colorPrimaryDark);
        this.hashTagColor = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * Reports a listen to the server. The completion listener sets HasListened true before
     * calling, so the flag sent is the new local state. On status "1" the server's TalkResponse
     * replaces the local one and the row at the given position is rebound with the new counts; any
     * other status or HTTP code is shown as a toast, and the local flag stays as it was set.
     */
    private void markListened(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> hMap = new HashMap<>();
            // Values go as strings, so booleans are sent as "true" or "false".
            hMap.put("TalkID", "" + talk.getTalkId());
            hMap.put("HasListened", "" + talk.getTalkResponse().isHasListened());

            // A new Retrofit service is created for each request.
            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkResponse>> call = braroraApi.markAsListened(SessionHelper.getAccessToken(), hMap);
            call.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Only status "1" counts as success; any other status leaves the model as
                        // it was before the call.
                        if (response.body().getStatus().equals("1")) {
                            TalkResponse talkResponse = response.body().getResult();
                            talk.setTalkResponse(talkResponse);
                            // Rebinds the row at the position captured when the request was made.
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        // The server message is logged for both success and refusal.
                        Log.e("LISTENED response 0", response.body().getMessage());
                    } else {
                        Log.e("LISTENED UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable t) {
                    Log.e("LISTENED Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            // Offline, no request is made and the flag the caller set stays in place.
            AppUtils.showNetworkError();
        }
    }

    /**
     * Sends the like state the click handler has already flipped, so HasLiked is the new value,
     * and the local count was moved by one in the same click. A successful reply overwrites both
     * with the server's values and rebinds the row; a failure or a non-"1" status only shows a
     * toast and leaves the optimistic count and flag in place.
     */
    private void markLiked(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {

            HashMap<String, String> hMap = new HashMap<>();
            hMap.put("TalkID", "" + talk.getTalkId());
            hMap.put("HasLiked", "" + talk.getTalkResponse().isHasLiked());

            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkResponse>> call = braroraApi.likeUnlike(SessionHelper.getAccessToken(), hMap);
            call.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            TalkResponse talkResponse = response.body().getResult();
                            talk.setTalkResponse(talkResponse);
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("HASLIKE response 0", response.body().getMessage());
                    } else {
                        Log.e("HASLIKE UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable t) {
                    Log.e("HASLIKE Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Flips the retalk state locally before sending. For example, a count of 4 that is not
     * retalked becomes 5 and retalked, and HasRetalked "true" is posted. The row is rebound only
     * when the reply arrives, and the server's TalkResponse then replaces the local one. Offline,
     * nothing changes and only the network error is shown.
     */
    private void markRetalked(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            if (talk.getTalkResponse().isHasRetalked()) {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() - 1);
            } else {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() + 1);
            }
            talk.getTalkResponse().setHasRetalked(!talk.getTalkResponse().isHasRetalked());
            HashMap<String, String> hMap = new HashMap<>();
            hMap.put("TalkID", "" + talk.getTalkId());
            hMap.put("HasRetalked", "" + talk.getTalkResponse().isHasRetalked());

            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkResponse>> call = braroraApi.saveAsReTalk(SessionHelper.getAccessToken(), hMap);
            call.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            TalkResponse talkResponse = response.body().getResult();
                            talk.setTalkResponse(talkResponse);
                            // Writes the same talk object back into the list at this position.
                            talks.set(position, talk);
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("HASRETALK response 0", response.body().getMessage());
                    } else {
                        Log.e("HASRETALK UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable t) {
                    Log.e("HASRETALK Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Starts the player and the first progress tick; the runnable then reposts itself every
     * second. The prepared listener sets seekRunnable before the first call.
     */
    private void startPlayback() {
        mediaPlayer.start();
        handler.post(seekRunnable);
    }

    /**
     * Removing pending ticks stops the seek bar at the paused position; startPlayback resumes both
     * the player and the ticks.
     */
    private void pausePlayback() {
        mediaPlayer.pause();
        handler.removeCallbacks(seekRunnable);
    }

    /**
     * Stops the progress updates and releases the player when the owning screen is destroyed;
     * a released player cannot be used again.
     */
    public void releasePlayer() {
        handler.removeCallbacks(seekRunnable);
        mediaPlayer.release();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return talks != null ? talks.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries are rendered as the loading row.
        return talks.get(position) == null ? TYPE_LOADING : TYPE_TALK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two constants.
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();

        if (viewType == TYPE_LOADING) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            final View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);

            viewHolder = new LoadingViewHolder(view);
        } else if (viewType == TYPE_TALK) {

            final View view = LayoutInflater.from(context).inflate(R.layout.row_talk_remove, parent, false);
            viewHolder = new TalkViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (holder instanceof TalkViewHolder) {
            final TalkViewHolder talkViewHolder = (TalkViewHolder) holder;
            Talk talk = talks.get(position);

            // Picasso shows the app icon as a placeholder while the image loads, and loads the
            // icon directly when the talk has no image URL.
            String profileImageUrl = talk.getCreatorProfileImage();
            if (AppUtils.isNotEmpty(profileImageUrl)) {
                com.squareup.picasso.Picasso.with(activity).load(profileImageUrl)
                        .placeholder(R.drawable.ic_app_icon_bg_white)
                        .into(talkViewHolder.profileImage);
            } else {
                com.squareup.picasso.Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(talkViewHolder.profileImage);
            }

            // Missing values become "" so a recycled row does not keep the previous talk's text.
            talkViewHolder.fullNameText.setText(AppUtils.isNotEmpty(talk.getCreatorFullname()) ? talk.getCreatorFullname() : "");
            talkViewHolder.userNameText.setText(AppUtils.isNotEmpty(talk.getCreatorUsername()) ? talk.getCreatorUsername() : "");
            talkViewHolder.timeText.setText(AppUtils.isNotEmpty(talk.getCreatedAgo()) ? talk.getCreatedAgo() : "");

            if (AppUtils.isNotEmpty(talk.getTitle())) {
                // The whole title is colored black first, then each tag range gets a clickable
                // span and the tag color laid over it.
                SpannableString spannableString = new SpannableString(talk.getTitle());
                spannableString.setSpan(new ForegroundColorSpan(blackColor), 0, spannableString.length(), 0);
                // Matches # or @ followed by non-whitespace characters. In "hi #news today" the
                // match is "#news" from index 3 to 8, so the spans cover the sign as well as the
                // word.
                Pattern pattern = Pattern.compile("[#@](\\S+)");
                Matcher matcher = pattern.matcher(talk.getTitle());
                while (matcher.find()) {
                    spannableString.setSpan(new HashTagSpan(matcher.group()),
                            matcher.start(), matcher.end(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(hashTagColor),
                            matcher.start(), matcher.end(), 0);
                }
                // Without LinkMovementMethod the clickable spans would not receive taps.
                talkViewHolder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                talkViewHolder.descriptionText.setText(spannableString);
            } else {
                talkViewHolder.descriptionText.setText("");
            }

            // Counters and checked states come from TalkResponse; the click handlers and network
            // replies change that object and then rebind the row.
            talkViewHolder.favCheckBox.setText("" + talk.getTalkResponse().getLikedCount());
            talkViewHolder.favCheckBox.setChecked(talk.getTalkResponse().isHasLiked());

            talkViewHolder.retweetCheckBox.setText("" + talk.getTalkResponse().getRetalkedCount());
            talkViewHolder.retweetCheckBox.setChecked(talk.getTalkResponse().isHasRetalked());

            // The banner shows only when there is at least one retalk. It reads getRetalkUsers()
            // by index, so a positive count needs at least one user in that list.
            if (talk.getTalkResponse().getRetalkedCount() > 0) {
                talkViewHolder.whatYouDidLayout.setVisibility(View.VISIBLE);
                talkViewHolder.whatYouDidLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openFollowingScreen(activity, talk);
                    }
                });
                // If the current user has not retalked, the first listed user is named: with 3
                // users the text is "<first name> and 2 more has retalked". If they have, 3 users
                // give "You and 2 more has retalked", and 1 or 0 users give "You Retalked".
                if (!talk.getTalkResponse().isHasRetalked()) {

                    if (talk.getTalkResponse().getRetalkUsers().size() == 1) {
                        talkViewHolder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " has retalked");
                    } else {
                        talkViewHolder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    }
                } else {
                    if (talk.getTalkResponse().getRetalkUsers().size() > 1) {
                        talkViewHolder.whatYouDidText.setText("You and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    } else {
                        talkViewHolder.whatYouDidText.setText("You Retalked");
                    }
                }

            } else {
                talkViewHolder.whatYouDidLayout.setVisibility(View.GONE);
            }

            talkViewHolder.messageCountText.setText("" + talk.getTalkResponse().getCommentedCount());

            // The comment counter's color and icon switch on whether the user has commented; the
            // listen counter below follows the same rule for listening.
            if (talk.getTalkResponse().isHasCommented()) {
                talkViewHolder.messageCountText.setTextColor(primaryDarkColor);
                talkViewHolder.messageCountText.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.ic_message_selected), null, null, null);
            } else {
                talkViewHolder.messageCountText.setTextColor(grayColor);
                talkViewHolder.messageCountText.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.ic_message_unselected), null, null, null);
            }

            talkViewHolder.speakerCountText.setText("" + talk.getTalkResponse().getListenedCount());

            if (talk.getTalkResponse().isHasListened()) {
                talkViewHolder.speakerCountText.setTextColor(primaryDarkColor);
                talkViewHolder.speakerCountText.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.ic_speaker_selected), null, null, null);
            } else {
                talkViewHolder.speakerCountText.setTextColor(grayColor);
                talkViewHolder.speakerCountText.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.ic_speaker_unselected), null, null, null);
            }

            if (talk.isMe()) {
                // INVISIBLE hides the menu on the user's own talks but keeps its space in the
                // layout.
                talkViewHolder.menuButton.setVisibility(View.INVISIBLE);
            } else {
                talkViewHolder.menuButton.setVisibility(View.VISIBLE);
            }

            //update talkviews
            if (talk.isSelected()) {
                // A selected talk is the one whose audio plays; its row keeps the pause icon, and
                // ProgressUpdater drives its seek bar.
                talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
            } else {
                talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                // Rows that are not playing clear their progress and show the duration instead; a
                // one-character value gets a leading zero, so 7 shows as "07" and 12 shows as
                // "12".
                talkViewHolder.seekBar.setProgress(0);
                if (AppUtils.isNotEmpty("" + talk.getDuration())) {
                    if (String.valueOf(talk.getDuration()).length() > 1) {
                        talkViewHolder.showTimeText.setText("" + talk.getDuration());
                    } else {
                        talkViewHolder.showTimeText.setText("0" + talk.getDuration());
                    }
                } else {
                    talkViewHolder.showTimeText.setText("00");
                }
            }

            //setTextureListener
            talkViewHolder.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // stop playback when the playing row's surface goes away
                    if (playingPosition == position) {
                        // A paused owner is left alone. Only a player that is actually playing is
                        // stopped, reset to idle and released from ownership, so the next tap on
                        // that row loads the talk again.
                        if (mediaPlayer.isPlaying()) {
                            talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            pausePlayback();
                            talkViewHolder.seekBar.setProgress(0);
                            talkViewHolder.showTimeText.setText("00");
                            playingPosition = -1;
                            seekRunnable = null;
                            mediaPlayer.reset();

                        }
                    }
                    return false;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });

            //on play_pause click
            talkViewHolder.playPauseButton.setOnClickListener(v -> {
                // A tap on the owning row toggles pause and resume without reloading.
                if (playingPosition == position) {
                    if (mediaPlayer.isPlaying()) {
                        talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                        pausePlayback();
                    } else {
                        talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
                        startPlayback();
                    }
                } else {
                    // A tap on another row: if a progress loop exists, the previous owner's ticks
                    // stop, and that row is deselected and rebound, which resets its icon and seek
                    // bar through the not-selected branch above.
                    if (seekRunnable != null) {
                        handler.removeCallbacks(seekRunnable);
                        talks.get(playingPosition).setSelected(false);
                        notifyItemChanged(playingPosition);
                    }
                    // Claimed before loading so the completion, error and surface callbacks can
                    // compare against it.
                    playingPosition = position;
                    try {
                        // reset returns the player to the idle state, whatever the previous row
                        // left it in, because setDataSource is only allowed in that state.
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(talk.getFileUrl());
                        // prepareAsync() returns at once; the lines that need the prepared player
                        // run in this listener when it is ready.
                        mediaPlayer.setOnPreparedListener(player -> {

                            // The maximum is the duration in milliseconds, matching the
                            // millisecond positions that ProgressUpdater writes.
                            talkViewHolder.seekBar.setMax(mediaPlayer.getDuration());
                            talkViewHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());

                            AppUtils.logMessage("DURATION: " + mediaPlayer.getDuration() + "---" + position);
                            talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
                            // The updater is bound to this row's views, so its ticks go to the row
                            // that started playback.
                            seekRunnable = new ProgressUpdater(talkViewHolder.seekBar, talkViewHolder.showTimeText);

                            mediaPlayer.setOnCompletionListener(mp -> {
                                // On completion the player is reset, the row's display is cleared,
                                // the talk is deselected and rebound, and ownership is cleared;
                                // then the listen is set locally and sent through markListened.
                                mp.reset();
                                talkViewHolder.seekBar.setProgress(0);
                                talkViewHolder.showTimeText.setText("00");
                                talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                                handler.removeCallbacks(seekRunnable);
                                talks.get(playingPosition).setSelected(false);
                                notifyItemChanged(playingPosition);
                                playingPosition = -1;
                                seekRunnable = null;
                                talk.getTalkResponse().setHasListened(true);
                                markListened(talk, position);
                            });
                            // Marked selected before starting, so any rebind during playback keeps
                            // the pause icon.
                            talk.setSelected(true);
                            startPlayback();
                        });
                        // A load or playback that fails later is dropped the same way.
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            // Returning true marks the error as handled, so the player does not
                            // also call the completion listener. Only the icon is reset in the
                            // view.
                            handler.removeCallbacks(seekRunnable);
                            talk.setSelected(false);
                            mp.reset();
                            playingPosition = -1;
                            seekRunnable = null;
                            talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            return true;
                        });
                        // Preparation runs in the background; the prepared listener above starts
                        // playback when it finishes.
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        AppUtils.logMessage("ERROR: " + e.getMessage());
                        // Nothing is loaded: the player goes back to idle and no row owns it,
                        // so the next tap loads the talk again.
                        mediaPlayer.reset();
                        playingPosition = -1;
                        seekRunnable = null;
                        talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only needs its spinner set to indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Runs on handler: each tick copies the player's current position into the seek bar and shows
     * the seconds within the current minute, then reposts itself one second later until its
     * callbacks are removed.
     */
    private class ProgressUpdater implements Runnable {
        private AppCompatSeekBar seekBar;
        private CustomTextView timeText;

        ProgressUpdater(AppCompatSeekBar seekBar, CustomTextView timeText) {
            this.seekBar = seekBar;
            this.timeText = timeText;
        }

        @Override
        public void run() {
            double currentPosition = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) currentPosition);
            // The seconds count is the total seconds minus the whole minutes, padded to two
            // digits. At 75,300 ms this is 75 minus 60, shown as "15"; at 5,000 ms it shows "05".
            timeText.setText(String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));
            handler.postDelayed(this, 1000);
        }
    }


    /**
     * Holds one talk card's views. Its click handler reads getAdapterPosition at tap time rather
     * than the bind-time position, so it follows moves in the list.
     */
    public class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressProvider {
        public View actionContainer, detailContainer;
        private LinearLayout whatYouDidLayout;
        private CustomTextView whatYouDidText, fullNameText, userNameText, timeText, descriptionText, showTimeText, messageCountText, speakerCountText;
        private CircleImageView profileImage;
        private AppCompatImageView menuButton;
        private AppCompatImageButton playPauseButton;
        private AppCompatSeekBar seekBar;
        private AppCompatCheckBox favCheckBox, retweetCheckBox;
        private TextureView textureView;

        public TalkViewHolder(View itemView) {
            super(itemView);
            actionContainer = itemView.findViewById(R.id.actionContainer);
            detailContainer = itemView.findViewById(R.id.llDetail);
            whatYouDidLayout = (LinearLayout) itemView.findViewById(R.id.llWhatYouDid);
            whatYouDidText = (CustomTextView) itemView.findViewById(R.id.tvWhatYouDid);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            menuButton = (AppCompatImageView) itemView.findViewById(R.id.ivMenu);
            playPauseButton = (AppCompatImageButton) itemView.findViewById(R.id.ibPlayPause);
            fullNameText = (CustomTextView) itemView.findViewById(R.id.tvFullName);
            userNameText = (CustomTextView) itemView.findViewById(R.id.tvUserName);
            timeText = (CustomTextView) itemView.findViewById(R.id.tvTime);
            descriptionText = (CustomTextView) itemView.findViewById(R.id.tvDescription);
            showTimeText = (CustomTextView) itemView.findViewById(R.id.tvShowTime);
            messageCountText = (CustomTextView) itemView.findViewById(R.id.tvMessage);
            speakerCountText = (CustomTextView) itemView.findViewById(R.id.tvSpeaker);
            favCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbFav);
            retweetCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbRetweet);
            seekBar = (AppCompatSeekBar) itemView.findViewById(R.id.seekBar);
            textureView = (TextureView) itemView.findViewById(R.id.textureView);

            // the seek bar only displays progress and ignores touches
            seekBar.setOnTouchListener((v, event) -> true);

            // One listener, this holder, serves all of these views, and onClick tells them apart
            // by id.
            profileImage.setOnClickListener(this);
            userNameText.setOnClickListener(this);
            detailContainer.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            favCheckBox.setOnClickListener(this);
            retweetCheckBox.setOnClickListener(this);

            actionContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // NO_POSITION occurs while a row is being removed or before layout; taps are ignored
            // then.
            if (position == RecyclerView.NO_POSITION) return;
            Talk talk = talks.get(position);
            switch (v.getId()) {
                case R.id.ivProfile:
                case R.id.tvUserName:
                    // Passes whether the talk belongs to the current user, together with the
                    // creator's username.
                    new ProfileOpenTask(activity, talk.isMe(), talk.getCreatorUsername()).execute();
                    break;

                case R.id.llDetail:
                    // Opens the comments screen for this talk with ISUSER false, using a slide-in
                    // and scale-down transition.
                    activity.startActivity(new Intent(activity, CommentActivity.class)
                            .putExtra("TalkID", talk.getTalkId())
                            .putExtra("ISUSER", false));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;

                case R.id.ivMenu:
                    // Passes 1 and the row's position to the dialog, which is shown on the hashtag
                    // screen's fragment manager.
                    ItemListDialogFragment itemListDialogFragment = ItemListDialogFragment.newInstanceWithViewId(1,
                            getAdapterPosition());
                    itemListDialogFragment.show(hashTagActivity.getSupportFragmentManager(), itemListDialogFragment.getTag());
                    break;

                case R.id.cbFav:
                    // The like is optimistic: the count moves by one and the flag flips before
                    // markLiked posts the new flag, so 10 liked becomes 9 unliked. The checkbox
                    // itself was already toggled by the tap.
                    if (talk.getTalkResponse().isHasLiked()) {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() - 1);
                    } else {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() + 1);
                    }
                    talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());
                    markLiked(talk, position);
                    break;

                case R.id.cbRetweet:
                    // A checkbox toggles itself before its click listener runs, so this undoes
                    // that change; the box keeps its old state until the server reply rebinds the
                    // row.
                    retweetCheckBox.setChecked(!retweetCheckBox.isChecked());
                    markRetalked(talk, position);
                    break;
            }
        }

        @Override
        public float getActionWidth() {
            // Reports the action container's width in pixels for ProgressProvider; it is 0 before
            // layout.
            return actionContainer.getWidth();
        }
    }

    /**
     * Holder for the loading row; it only needs the progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Clickable span over one matched tag; it holds the matched text, including the leading sign.
     */
    private class HashTagSpan extends ClickableSpan {
        private String tag;

        HashTagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View tv) {

            AppUtils.logMessage("TAG: " + tag);
            UserInfo loggedUserInfo = SessionHelper.getUserInfo();
            assert loggedUserInfo != null;
            // Only text that AppUtils.isMention accepts opens a profile, and the own-profile flag
            // compares the logged-in user name with the whole tag; other tags are only logged.
            if (AppUtils.isMention(tag)) {
                new ProfileOpenTask(activity, loggedUserInfo.getUserName().equals(tag), tag).execute();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
