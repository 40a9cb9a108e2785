/*
 * Binds a list of talks to RecyclerView rows on a profile screen, showing each talk's creator,
 * clickable title tags, counters and an audio player, with null list entries drawn as loading
 * rows. Like and retalk taps change the talk's state at once and then send it to the server
 * through Retrofit calls, whose answers replace the talk's response data and rebind the row; a
 * delete removes the row and lowers the profile's talk count. One MediaPlayer is shared by all
 * rows: playingPosition names the row that owns it, the talk's selected flag picks the play or
 * pause icon on rebind, and a Handler reruns AudioProgressUpdater every half second while audio
 * plays. Either a MyProfileActivity or a MyProfileFragment is passed in, and profile counters and
 * the menu dialog go to whichever one is set. setListener must be called before rows are touched,
 * and releasePlayer when the screen ends.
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
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HashTagTalkActivity;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.api.ProgressProvider;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.fragment.ItemListDialogFragment;
import com.brarora.fragment.MyProfileFragment;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.TalkResponse;
import com.brarora.model2.UserInfo;
import com.brarora.swipe.TalkActionListener;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TalkAdapter6 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType; they must stay distinct because
     * onCreateViewHolder picks the layout by comparing against them.
     */
    private final int rowViewType = 1;
    private final int loadingViewType = 2;
    /**
     * Only one of profileActivity and parentFragment is set, depending on the constructor used;
     * the other stays null, and the count and dialog code checks which one to use.
     */
    private MyProfileActivity profileActivity = null;
    private Activity activity;
    private MyProfileFragment parentFragment = null;
    /**
     * A null entry in this list marks a loading row rather than a talk.
     */
    private List<Talk> talks;
    private int blackColor;
    private int grayColor;
    private int primaryColor;
    private int accentColor;
    /**
     * One player for the whole list, so only one talk plays at a time; starting another row resets
     * it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Created on the thread that builds the adapter; the progress updater is posted to it and
     * removed from it to start and stop the half-second refresh.
     */
    private Handler handler = new Handler();
    /**
     * Null whenever no talk is prepared and playing; it is created in the prepared callback and
     * set back to null on completion, error, failed load or scroll-off.
     */
    private AudioProgressUpdater audioUpdater;
    /**
     * Adapter position of the row that owns the player, or -1 when no row does.
     */
    private int playingPosition = -1;
    private TalkActionListener listener;

    /**
     * Resolves the four colors once here so binding does not look them up for every row.
     */
    public TalkAdapter6(Activity activity, List<Talk> talks, MyProfileActivity profileActivity) {
        this.activity = activity;
        this.profileActivity = profileActivity;
        this.talks = talks;
        this.blackColor = activity.getResources().getColor(R.color.black);
        this.grayColor = activity.getResources().getColor(android.R.color.darker_gray);
        this.primaryColor = activity.getResources().getColor(R.color.colorPrimaryDark);
        this.accentColor = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * Same setup as the activity constructor, but counters and dialogs are routed to the fragment.
     */
    public TalkAdapter6(Activity activity, List<Talk> talks, MyProfileFragment parentFragment) {
        this.activity = activity;
        this.parentFragment = parentFragment;
        this.talks = talks;
        this.blackColor = activity.getResources().getColor(R.color.black);
        this.grayColor = activity.getResources().getColor(android.R.color.darker_gray);
        this.primaryColor = activity.getResources().getColor(R.color.colorPrimaryDark);
        this.accentColor = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * Reports the talk's listened flag, which the completion listener has already set to true, and
     * on a status of "1" swaps in the server's TalkResponse and rebinds that row so the speaker
     * count and icon update.
     */
    private void markListened(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talk.getTalkId());
            // The flag is sent as the text "true" or "false".
            params.put("HasListened", "" + talk.getTalkResponse().isHasListened());

            ApiClient.create().create(BraroraApi.class).markAsListened(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }

                        // Logged for both a success and a status error, since both carry a
                        // message.
                        Log.e("LISTENED response 0", response.body().getMessage());
                    } else {
                        Log.e("LISTENED UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable t) {
                    Log.e("LISTENED Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Moves the fragment's profile retalk count by one in the given direction and redraws the
     * profile header; with only an activity set, nothing changes.
     */
    private void adjustRetalkCount(boolean hasRetalked) {
        if (parentFragment != null) {
            parentFragment.profile.setRetalkCount(hasRetalked ? parentFragment.profile.getRetalkCount() + 1 : parentFragment.profile.getRetalkCount() - 1);
            parentFragment.bindProfile();
        }
    }

    /**
     * Lowers the owning profile's talk count by one after a delete and redraws its header, using
     * the fragment if set, else the activity when it has a profile loaded.
     */
    private void adjustTalkCount() {
        if (parentFragment != null) {
            parentFragment.profile.setTalkCount(parentFragment.profile.getTalkCount() - 1);
            parentFragment.bindProfile();
        } else if (profileActivity != null && profileActivity.profile != null) {
            profileActivity.profile.setTalkCount(profileActivity.profile.getTalkCount() - 1);
            profileActivity.bindProfile();
        }
    }

    /**
     * Deletes the talk on the server and, on status "1", removes it from the list at the position
     * captured when the delete was tapped.
     */
    private void deleteTalk(int talkID, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talkID);

            ApiClient.create().create(BraroraApi.class).deleteTalk(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talks.remove(position);
                            // A full rebind, not a single-item removal, so every row binds again
                            // and the positions captured by row listeners are refreshed after the
                            // shift.
                            notifyDataSetChanged();
                            adjustTalkCount();
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }

                        Log.e("DELTALK response 0", response.body().getMessage());
                    } else {
                        Log.e("DELTALK UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    Log.e("DELTALK Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Sends the like state that onClick has already flipped, so HasLiked carries the new value,
     * not the old one; the server's TalkResponse then replaces the local one and the row is
     * rebound with its counts.
     */
    private void toggleLike(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talk.getTalkId());
            params.put("HasLiked", "" + talk.getTalkResponse().isHasLiked());

            ApiClient.create().create(BraroraApi.class).likeUnlike(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }

                        Log.e("HASLIKE response 0", response.body().getMessage());
                    } else {
                        Log.e("HASLIKE UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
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
     * Unlike toggleLike, the count and flag are flipped here before the request: for example a
     * talk retalked by the user with a count of 4 becomes 3 with the flag false, and "false" is
     * sent.
     */
    private void toggleRetalk(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            if (talk.getTalkResponse().isHasRetalked()) {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() - 1);
            } else {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() + 1);
            }

            talk.getTalkResponse().setHasRetalked(!talk.getTalkResponse().isHasRetalked());
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talk.getTalkId());
            params.put("HasRetalked", "" + talk.getTalkResponse().isHasRetalked());

            ApiClient.create().create(BraroraApi.class).saveAsReTalk(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            // Writes the same talk object back at its position; the list already
                            // holds it.
                            talks.set(position, talk);

                            notifyItemChanged(position);
                            // Passes the server's flag, so the profile's retalk count moves up one
                            // on a retalk and down one on an undo.
                            adjustRetalkCount(talk.getTalkResponse().isHasRetalked());
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }

                        Log.e("HASRETALK response 0", response.body().getMessage());
                    } else {
                        Log.e("HASRETALK UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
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
     * Posting the updater at once starts its self-repeating refresh; audioUpdater must already
     * exist, as it is created in the prepared callback before this is called.
     */
    private void startPlayback() {
        mediaPlayer.start();
        handler.post(audioUpdater);
    }

    /**
     * Removing the updater freezes the seek bar and time text at the paused position.
     */
    private void pausePlayback() {
        mediaPlayer.pause();
        handler.removeCallbacks(audioUpdater);
    }

    /**
     * Stops the progress updates and releases the player when the owning screen is destroyed;
     * a released player cannot be used again.
     */
    public void releasePlayer() {
        // The updater is removed first so no queued run reads the position of a released player.
        handler.removeCallbacks(audioUpdater);
        mediaPlayer.release();
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        return talks != null ? talks.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading rows, so the caller appends null to show a spinner at the
        // end while more talks load.
        return talks.get(position) == null ? loadingViewType : rowViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == loadingViewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        } else if (viewType == rowViewType) {
            // Any type other than the two codes gets no holder.
            View view = LayoutInflater.from(context).inflate(R.layout.row_talk_remove, parent, false);
            viewHolder = new TalkViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (holder instanceof TalkViewHolder) {
            TalkViewHolder viewHolder = (TalkViewHolder) holder;
            final Talk talk = talks.get(position);

            String profileImage = talk.getCreatorProfileImage();

            if (AppUtils.isNotEmpty(profileImage)) {
                // The placeholder shows while the remote image loads; with no image URL the
                // bundled icon is loaded instead.
                Picasso.with(activity).load(profileImage).placeholder(R.drawable.ic_app_icon_bg_white).into(viewHolder.profileImage);
            } else {
                Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(viewHolder.profileImage);
            }

            viewHolder.fullNameText.setText(AppUtils.isNotEmpty(talk.getCreatorFullname()) ? talk.getCreatorFullname() : "");
            viewHolder.userNameText.setText(AppUtils.isNotEmpty(talk.getCreatorUsername()) ? talk.getCreatorUsername() : "");
            viewHolder.timeText.setText(AppUtils.isNotEmpty(talk.getCreatedAgo()) ? talk.getCreatedAgo() : "");

            if (AppUtils.isNotEmpty(talk.getTitle())) {
                SpannableString string = new SpannableString(talk.getTitle());
                // The whole title is black first; tag spans below are layered over the matched
                // ranges.
                string.setSpan(new ForegroundColorSpan(blackColor), 0, string.length(), 0);

                // Mentions and hashtags are colored and made clickable
                Pattern hashTagPattern = Pattern.compile("[#@](\\S+)");
                // Each match runs from the # or @ to the next whitespace, so in "hi #fun @bob!"
                // the tags are "#fun" and "@bob!", trailing punctuation included.
                Matcher mat = hashTagPattern.matcher(talk.getTitle());

                while (mat.find()) {
                    string.setSpan(new HashTagSpan(mat.group()), mat.start(), mat.end(), 0);
                    string.setSpan(new ForegroundColorSpan(accentColor), mat.start(), mat.end(), 0);
                }

                // LinkMovementMethod is what routes taps on the text to the ClickableSpan spans.
                viewHolder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.descriptionText.setText(string);
            } else {
                viewHolder.descriptionText.setText("");
            }
            // Counts and checked states come from the talk's response data, which toggleLike and
            // toggleRetalk replace before rebinding.
            viewHolder.favCheckBox.setText("" + talk.getTalkResponse().getLikedCount());
            viewHolder.favCheckBox.setChecked(talk.getTalkResponse().isHasLiked());
            viewHolder.retweetCheckBox.setText("" + talk.getTalkResponse().getRetalkedCount());
            viewHolder.retweetCheckBox.setChecked(talk.getTalkResponse().isHasRetalked());

            // A count above zero reads the first entry of the retalk user list, so that list must
            // hold at least one user whenever the count is positive.
            if (talk.getTalkResponse().getRetalkedCount() > 0) {
                viewHolder.whatYouDidLayout.setVisibility(View.VISIBLE);
                viewHolder.whatYouDidLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openFollowingScreen(activity, talk);
                    }
                });

                // With three retalk users, the text is the first user's name with "and 2 more";
                // when the user has retalked, "You" replaces the first name in the same count.
                if (!talk.getTalkResponse().isHasRetalked()) {
                    if (talk.getTalkResponse().getRetalkUsers().size() == 1) {
                        viewHolder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " has retalked");
                    } else {
                        viewHolder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    }
                } else {
                    if (talk.getTalkResponse().getRetalkUsers().size() > 1) {
                        viewHolder.whatYouDidText.setText("You and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    } else {
                        viewHolder.whatYouDidText.setText("You Retalked");
                    }
                }
            } else {
                viewHolder.whatYouDidLayout.setVisibility(View.GONE);
            }

            viewHolder.messageCountText.setText("" + talk.getTalkResponse().getCommentedCount());
            // The comment and speaker counters turn primary colored with a selected icon when the
            // user has commented or listened, and gray otherwise.
            if (talk.getTalkResponse().isHasCommented()) {
                viewHolder.messageCountText.setTextColor(primaryColor);
                viewHolder.messageCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_selected), null, null, null);
            } else {
                viewHolder.messageCountText.setTextColor(grayColor);
                viewHolder.messageCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_unselected), null, null, null);
            }

            viewHolder.speakerCountText.setText("" + talk.getTalkResponse().getListenedCount());
            if (talk.getTalkResponse().isHasListened()) {
                viewHolder.speakerCountText.setTextColor(primaryColor);
                viewHolder.speakerCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_selected), null, null, null);
            } else {
                viewHolder.speakerCountText.setTextColor(grayColor);
                viewHolder.speakerCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_unselected), null, null, null);
            }

            if (talk.isMe()) {
                // INVISIBLE keeps the menu's space in the layout so own talks line up with others.
                viewHolder.menuButton.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.menuButton.setVisibility(View.VISIBLE);
            }

            // The selected flag, set when playback starts and cleared when it stops, keeps the
            // pause icon on the playing row across rebinds.
            if (talk.isSelected()) {
                viewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
            } else {
                viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                // A row that is not playing always shows an empty seek bar, which also clears a
                // recycled view left from a playing row.
                viewHolder.audioSeekBar.setProgress(0);

                if (AppUtils.isNotEmpty("" + talk.getDuration())) {
                    // One-digit durations get a leading zero: a duration of 7 shows "07", 12 shows
                    // "12".
                    if (String.valueOf(talk.getDuration()).length() > 1) {
                        viewHolder.showTimeText.setText("" + talk.getDuration());
                    } else {
                        viewHolder.showTimeText.setText("0" + talk.getDuration());
                    }
                } else {
                    viewHolder.showTimeText.setText("00");
                }
            }

            // Stops the playback when the playing row goes off screen
            viewHolder.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                }

                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Acts only when this row owns the player and audio is actually playing; a
                    // paused owner keeps its state.
                    if (playingPosition == position) {
                        if (mediaPlayer.isPlaying()) {
                            viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            pausePlayback();
                            viewHolder.audioSeekBar.setProgress(0);
                            viewHolder.showTimeText.setText("00");
                            playingPosition = -1;
                            audioUpdater = null;
                            // Resetting returns the player to idle, so tapping this row again
                            // loads the file afresh rather than resuming.
                            mediaPlayer.reset();
                        }
                    }

                    return false;
                }

                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });

            viewHolder.playPauseButton.setOnClickListener(v -> {
                // A tap on the owning row only pauses or resumes the prepared player without
                // reloading.
                if (playingPosition == position) {
                    if (mediaPlayer.isPlaying()) {
                        viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                        pausePlayback();
                    } else {
                        viewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
                        startPlayback();
                    }
                } else {
                    // A live updater means another row is playing: its refresh stops and it is
                    // unselected and rebound so its pause icon turns back to play.
                    if (audioUpdater != null) {
                        handler.removeCallbacks(audioUpdater);
                        talks.get(playingPosition).setSelected(false);
                        notifyItemChanged(playingPosition);
                    }
                    // Set before preparing; a failed load below sets it back to -1.
                    playingPosition = position;
                    try {
                        // reset() is needed before setDataSource, which only works on an idle
                        // player, whether it last played another talk or is new.
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(talk.getFileUrl());
                        // prepareAsync() returns at once; the lines that need the prepared player
                        // run in this listener when it is ready.
                        mediaPlayer.setOnPreparedListener(player -> {
                            // Seek bar range and progress are in milliseconds, matching what
                            // AudioProgressUpdater writes.
                            viewHolder.audioSeekBar.setMax(mediaPlayer.getDuration());
                            viewHolder.audioSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                            AppUtils.logMessage("DURATION: "+mediaPlayer.getDuration()+"---"+position);
                            viewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
                            // Bound to this row's views, so progress only shows on the row that
                            // started playback.
                            audioUpdater = new AudioProgressUpdater(viewHolder.audioSeekBar, viewHolder.showTimeText);

                            // Set inside the prepared callback so it belongs to this talk's load;
                            // each new load sets its own.
                            mediaPlayer.setOnCompletionListener(mp -> {
                                mp.reset();
                                viewHolder.audioSeekBar.setProgress(0);
                                viewHolder.showTimeText.setText("00");
                                viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                                handler.removeCallbacks(audioUpdater);
                                // Clears the selected flag and rebinds before playingPosition
                                // drops to -1, since both use it as an index.
                                talks.get(playingPosition).setSelected(false);
                                notifyItemChanged(playingPosition);
                                playingPosition = -1;
                                audioUpdater = null;
                                // The flag is set before markListened reads it, so the request
                                // reports the talk as listened.
                                talk.getTalkResponse().setHasListened(true);
                                markListened(talk, position);
                            });
                            // Selected is set only once preparation succeeds, so a failed load
                            // never leaves a pause icon on rebind.
                            talk.setSelected(true);
                            startPlayback();
                        });
                        // A load or playback that fails later is dropped the same way.
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // go on to call the completion listener.
                            handler.removeCallbacks(audioUpdater);
                            talk.setSelected(false);
                            mp.reset();
                            playingPosition = -1;
                            audioUpdater = null;
                            viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            return true;
                        });
                        // Returns at once; playback begins in the prepared listener above, or the
                        // error listener runs if loading fails.
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        // setDataSource can throw IOException here, before any listener runs.
                        AppUtils.logMessage("ERROR: " + e.getMessage());
                        // Nothing is loaded: the player goes back to idle and no row owns it,
                        // so the next tap loads the talk again.
                        mediaPlayer.reset();
                        playingPosition = -1;
                        audioUpdater = null;
                        viewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            // Loading rows only need their spinner set to indeterminate.
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.loadingBar.setIndeterminate(true);
        }
    }

    /**
     * Must be set before a row receives a touch or its delete action is clicked, as both call it
     * without a null check.
     */
    public void setListener(final TalkActionListener listener) {
        this.listener = listener;
    }

    /**
     * Holds one talk row's views and handles its taps; it also reports the action area's width for
     * the swipe code that uses it through ProgressProvider.
     */
    public class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressProvider {
        /**
         * actionContainer is the delete area revealed by swiping; detailContainer opens the
         * comment screen.
         */
        public View actionContainer, detailContainer;
        private LinearLayout whatYouDidLayout;
        private CustomTextView whatYouDidText;
        private CircleImageView profileImage;
        private AppCompatImageView menuButton;
        private AppCompatImageButton playPauseButton;
        private CustomTextView fullNameText;
        private CustomTextView userNameText;
        private CustomTextView timeText;
        private CustomTextView descriptionText;
        private CustomTextView showTimeText;
        private CustomTextView messageCountText;
        private CustomTextView speakerCountText;
        private AppCompatCheckBox retweetCheckBox;
        private AppCompatCheckBox favCheckBox;
        private AppCompatSeekBar audioSeekBar;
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
            audioSeekBar = (AppCompatSeekBar) itemView.findViewById(R.id.seekBar);
            textureView = (TextureView) itemView.findViewById(R.id.textureView);

            // The seek bar only shows progress and ignores touches
            audioSeekBar.setOnTouchListener((v, event) -> true);
            // Each press reports this holder to the listener on ACTION_DOWN, and returning true
            // consumes every touch event on the row itself.
            itemView.setOnTouchListener((v, event) -> {
                int action = android.support.v4.view.MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onItemTouched(this);
                        break;
                }

                return true;
            });
            // All clickable parts share the onClick below, which tells them apart by view id.
            actionContainer.setOnClickListener(this);
            detailContainer.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            favCheckBox.setOnClickListener(this);
            retweetCheckBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back while the row is being removed or laid out, and the tap is
            // ignored then.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Talk talk = talks.get(position);

            switch (view.getId()) {
                case R.id.ivMenu:
                    // The dialog gets this row's position, so the dialog's result can refer back
                    // to the talk.
                    ItemListDialogFragment fragment = ItemListDialogFragment.newInstanceWithViewId(1, getAdapterPosition());
                    if (parentFragment != null) {
                        fragment.show(parentFragment.getChildFragmentManager(), fragment.getTag());
                    } else {
                        // With no fragment the activity is used, which the activity constructor
                        // supplies.
                        fragment.show(profileActivity.getSupportFragmentManager(), fragment.getTag());
                    }
                    break;
                case R.id.cbFav:
                    // Updates the count and flag before the request: a liked talk with 10 likes
                    // becomes 9 and unliked, and the row shows this until the server answer
                    // rebinds it.
                    if (talk.getTalkResponse().isHasLiked()) {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() - 1);
                    } else {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() + 1);
                    }

                    talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());
                    toggleLike(talk, position);
                    break;
                case R.id.cbRetweet:
                    // The click has already toggled the box; toggling it back keeps the old state
                    // shown until toggleRetalk's answer rebinds the row with the server's flag.
                    retweetCheckBox.setChecked(!retweetCheckBox.isChecked());
                    toggleRetalk(talk, position);
                    break;
                case R.id.llDetail:
                    // ISUSER false and the talk id tell the comment screen which talk to open.
                    activity.startActivity(new Intent(activity, CommentActivity.class).putExtra("TalkID", talk.getTalkId()).putExtra("ISUSER", false));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;
                case R.id.actionContainer:
                    // The listener is told first, then the talk is deleted at the position read at
                    // tap time.
                    listener.onActionClicked();
                    deleteTalk(talk.getTalkId(), position);
                    break;
            }
        }

        @Override
        public float getActionWidth() {
            // Width in pixels at the moment of the call, which is zero before the row is laid out.
            return actionContainer.getWidth();
        }
    }

    /**
     * Holder for the spinner row shown for null list entries.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar loadingBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            loadingBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holds the matched text with its leading # or @ and opens a profile for mentions or a tag
     * feed for hashtags when tapped.
     */
    private class HashTagSpan extends ClickableSpan {
        private String hashTag;

        HashTagSpan(String hashTag) {
            this.hashTag = hashTag;
        }

        @Override
        public void onClick(View widget) {
            AppUtils.logMessage("TAG: " + hashTag);

            UserInfo userInfo = SessionHelper.getUserInfo();
            // The assert only applies when assertions are enabled; otherwise a null user info
            // fails at getUserName.
            assert userInfo != null;

            if (AppUtils.isMention(hashTag)) {
                // The second argument compares the signed-in user's name with the whole matched
                // text, sign included, to tell whether the mention is the current user.
                new ProfileOpenTask(activity, userInfo.getUserName().equals(hashTag), hashTag).execute();
            } else if (AppUtils.isHashtag(hashTag)) {
                Intent intent = new Intent(activity, HashTagTalkActivity.class);
                // The tag passed on still carries its # and any trailing characters the pattern
                // took in.
                intent.putExtra("HashTag", hashTag);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overriding without calling super drops ClickableSpan's default link color and
            // underline, so the color comes only from the separate ForegroundColorSpan set in
            // binding.
            ds.setUnderlineText(false);
        }
    }

    /**
     * Refreshes one row's seek bar and time text from the shared player and reschedules itself
     * until removed from the handler.
     */
    private class AudioProgressUpdater implements Runnable {
        private AppCompatSeekBar seekBar;
        private CustomTextView timeText;

        AudioProgressUpdater(AppCompatSeekBar seekBar, CustomTextView textView) {
            this.seekBar = seekBar;
            this.timeText = textView;
        }

        @Override
        public void run() {
            // At 75,300 ms the whole seconds are 75 and the whole minutes 1, so 75 minus 60 gives
            // 15, shown as "15".
            double currentDuration = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) currentDuration);
            // Seconds within the current minute, two digits
            timeText.setText(String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) currentDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentDuration))));
            // Reposts itself every 500 ms; only handler.removeCallbacks ends the loop, which
            // pause, completion, error and release all do.
            handler.postDelayed(this, 500);
        }
    }
}
