/*
 * Shows a list of talks in a RecyclerView. A null list entry becomes a loading-spinner row, and
 * any other entry becomes a talk row with creator details, a title whose # and @ words can be
 * tapped, counts for likes, retalks, comments and listens, and an audio play control. Every row
 * shares one MediaPlayer and one Handler: playingPosition records which adapter position owns the
 * player, and a ProgressUpdater posted on the handler moves that row's seek bar and time text
 * every 500 ms. Completing playback marks the talk as listened through markListened. Like and
 * retalk taps change the local counts first, then send the new state to the server and replace the
 * talk's TalkResponse with the server's result.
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
import com.brarora.activity.profile.UserProfileActivity;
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

public class TalkAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for resources, image loading, network checks and starting other screens.
     */
    private Activity activity;
    /**
     * Held by reference, not copied; a null entry stands for the loading row.
     */
    private List<Talk> talks;
    /**
     * Resolved once in the constructor. primaryColor and mutedColor colour the comment and listen
     * counts, accentColor marks # and @ words, and textColor colours the rest of the title.
     */
    private int primaryColor;
    private int accentColor;
    private int mutedColor;
    private int textColor;
    /**
     * Refreshes the row that is playing; it is created in the prepared listener and set back to
     * null whenever playback ends, fails or is dropped.
     */
    private ProgressUpdater progressUpdater;
    /**
     * Shows the row menu dialog and has its profile retalk count changed after a successful
     * retalk.
     */
    private UserProfileActivity profileActivity = null;

    /**
     * A single player for the whole list; only the row at playingPosition drives it, and loading
     * another row resets it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Bound to the Looper of the thread that builds the adapter; ProgressUpdater runs and reposts
     * itself on it.
     */
    private Handler handler = new Handler();
    /**
     * Adapter position of the row that loaded the player, or -1 when no row owns it.
     */
    private int playingPosition = -1;

    private final int viewTypeTalk = 1;
    private final int viewTypeLoading = 2;

    public TalkAdapter3(Activity activity, List<Talk> talks, UserProfileActivity profileActivity) {
        this.activity = activity;
        this.profileActivity = profileActivity;
        this.talks = talks;
        textColor = activity.getResources().getColor(R.color.black);
        mutedColor = activity.getResources().getColor(android.R.color.darker_gray);
        primaryColor = activity.getResources().getColor(R.color.colorPrimaryDark);
        accentColor = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return talks != null ? talks.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a loading row and anything else becomes a talk row;
        // onCreateViewHolder picks the layout from this value.
        return (talks.get(position) != null) ? viewTypeTalk : viewTypeLoading;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();

        if (viewType == viewTypeLoading) {
            View loadingView = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(loadingView);
        } else if (viewType == viewTypeTalk) {
            View talkView = LayoutInflater.from(context).inflate(R.layout.row_talk_remove, parent, false);
            viewHolder = new TalkViewHolder(talkView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, @SuppressLint("RecyclerView") int position) {
        if (holder1 instanceof TalkViewHolder) {

            TalkViewHolder holder = (TalkViewHolder) holder1;
            Talk talk = talks.get(position);

            String profileImageLink = talk.getCreatorProfileImage();
            // When there is no link, the placeholder itself is loaded so a recycled row does not
            // keep the previous creator's image.
            if (AppUtils.isNotEmpty(profileImageLink)) {
                com.squareup.picasso.Picasso.with(activity).load(profileImageLink).placeholder(R.drawable.ic_app_icon_bg_white).into(holder.profileImage);
            } else {
                com.squareup.picasso.Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(holder.profileImage);
            }

            // Empty strings clear text left over from a recycled row.
            holder.fullNameText.setText(AppUtils.isNotEmpty(talk.getCreatorFullname()) ? talk.getCreatorFullname() : "");
            holder.userNameText.setText(AppUtils.isNotEmpty(talk.getCreatorUsername()) ? talk.getCreatorUsername() : "");
            holder.timeText.setText(AppUtils.isNotEmpty(talk.getCreatedAgo()) ? talk.getCreatedAgo() : "");

            if (AppUtils.isNotEmpty(talk.getTitle())) {
                SpannableString ss = new SpannableString(talk.getTitle());
                // The whole title gets the normal text colour first; spans added later for tags
                // then override it on their own ranges.
                ss.setSpan(new ForegroundColorSpan(textColor), 0, ss.length(), 0);

                // Matches # or @ followed by a run of non-space characters. For "Hi #news @sam!"
                // it finds "#news" at 3..8 and "@sam!" at 9..14, punctuation included.
                Pattern tags_regex = Pattern.compile("[#@](\\S+)");
                Matcher matcher = tags_regex.matcher(talk.getTitle());

                while (matcher.find()) {
                    // The span keeps the whole match, sign included, which HashTagSpan uses to
                    // decide what to open.
                    ss.setSpan(new HashTagSpan(matcher.group()), matcher.start(), matcher.end(), 0);
                    ss.setSpan(new ForegroundColorSpan(accentColor), matcher.start(), matcher.end(), 0);
                }

                // Without LinkMovementMethod the text view does not pass taps to the
                // ClickableSpans.
                holder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                holder.descriptionText.setText(ss);
            } else {
                holder.descriptionText.setText("");
            }

            holder.favCheckBox.setText("" + talk.getTalkResponse().getLikedCount());
            holder.favCheckBox.setChecked(talk.getTalkResponse().isHasLiked());

            holder.retweetCheckBox.setText("" + talk.getTalkResponse().getRetalkedCount());
            holder.retweetCheckBox.setChecked(talk.getTalkResponse().isHasRetalked());

            // Example: three retalk users and the viewer has not retalked gives "<first name> and
            // 2 more has retalked"; if the viewer has retalked, it gives "You and 2 more has
            // retalked". get(0) is read, so a positive count needs at least one retalk user in the
            // list.
            if (talk.getTalkResponse().getRetalkedCount() > 0) {
                holder.whatYouDidLayout.setVisibility(View.VISIBLE);

                holder.whatYouDidLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openFollowingScreen(activity, talk);
                    }
                });

                if (!talk.getTalkResponse().isHasRetalked()) {
                    //If User has not Retalked
                    if (talk.getTalkResponse().getRetalkUsers().size() == 1) {
                        holder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " has retalked");
                    } else
                        holder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                } else {
                    //If user have Retalked
                    if (talk.getTalkResponse().getRetalkUsers().size() > 1) {
                        holder.whatYouDidText.setText("You and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    } else {
                        holder.whatYouDidText.setText("You Retalked");
                    }
                }


            } else {
                // GONE hides the banner on recycled rows whose talk has no retalks.
                holder.whatYouDidLayout.setVisibility(View.GONE);
            }

            holder.messageText.setText("" + talk.getTalkResponse().getCommentedCount());
            // Commented and listened states each swap both the text colour and the left drawable,
            // so both must be set in both branches.
            if (talk.getTalkResponse().isHasCommented()) {
                holder.messageText.setTextColor(primaryColor);
                holder.messageText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_selected), null, null, null);
            } else {
                holder.messageText.setTextColor(mutedColor);
                holder.messageText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_unselected), null, null, null);
            }

            holder.speakerText.setText("" + talk.getTalkResponse().getListenedCount());
            if (talk.getTalkResponse().isHasListened()) {
                holder.speakerText.setTextColor(primaryColor);
                holder.speakerText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_selected), null, null, null);
            } else {
                holder.speakerText.setTextColor(mutedColor);
                holder.speakerText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_unselected), null, null, null);
            }

            if (talk.isMe()) {
                // INVISIBLE rather than GONE keeps the row layout the same for the user's own
                // talks.
                holder.menuButton.setVisibility(View.INVISIBLE);
            } else {
                holder.menuButton.setVisibility(View.VISIBLE);
            }

            // isSelected marks the talk currently loaded for playback. The seek bar and time text
            // of that row are left for ProgressUpdater to drive.
            if (talk.isSelected()) {
                holder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
            } else {
                holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                holder.seekBar.setProgress(0);
                // The duration is shown with at least two characters: 7 becomes "07" and 42 stays
                // "42".
                if (AppUtils.isNotEmpty("" + talk.getDuration())) {
                    if (String.valueOf(talk.getDuration()).length() > 1) {
                        holder.showTimeText.setText("" + talk.getDuration());
                    } else
                        holder.showTimeText.setText("0" + talk.getDuration());
                } else {
                    holder.showTimeText.setText("00");
                }
            }

            // Stops playback when the row's TextureView surface is destroyed while this row owns a
            // playing player. The row is reset and the player is returned to idle.
            holder.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    if (playingPosition == position) {
                        if (mediaPlayer.isPlaying()) {
                            holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            stopPlayback();
                            holder.seekBar.setProgress(0);
                            holder.showTimeText.setText("00");
                            playingPosition = -1;
                            progressUpdater = null;
                            mediaPlayer.reset();
                        }
                    }
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                }
            });

            // There are three cases. If this row owns the player, a tap pauses or resumes it. If
            // another row owns it, that row stops and is rebound, and this talk is loaded.
            // Example: with row 2 playing, a tap on row 5 removes the updates, deselects talk 2,
            // sets playingPosition to 5 and prepares talk 5.
            holder.playPauseButton.setOnClickListener(v -> {

                if (playingPosition == position) {
                    if (mediaPlayer.isPlaying()) {
                        holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                        stopPlayback();
                    } else {
                        holder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
                        startPlayback();
                    }
                } else {
                    // A non-null progressUpdater means an earlier row finished preparing, so
                    // playingPosition names a real row to deselect.
                    if (progressUpdater != null) {
                        handler.removeCallbacks(progressUpdater);

                        talks.get(playingPosition).setSelected(false);
                        notifyItemChanged(playingPosition);
                    }

                    playingPosition = position;

                    try {
                        // reset() returns the player to its idle state, which setDataSource
                        // requires.
                        mediaPlayer.reset();
                        // The stream type has to be set before the player is prepared.
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(talk.getFileUrl());
                        // prepareAsync() returns at once; the lines that need the prepared player
                        // run in this listener when it is ready.
                        mediaPlayer.setOnPreparedListener(player -> {
                            // The seek bar range is the duration in milliseconds, so
                            // ProgressUpdater can pass getCurrentPosition straight to it.
                            holder.seekBar.setMax(mediaPlayer.getDuration());
                            holder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            AppUtils.logMessage("DURATION: " + mediaPlayer.getDuration() + "---" + position);
                            holder.playPauseButton.setImageResource(R.drawable.ic_pause_black);

                            // Built with this holder's views; startPlayback posts it.
                            progressUpdater = new ProgressUpdater(holder.seekBar, holder.showTimeText);
                            // At the end of playback the player is reset and the row cleared.
                            // Updates are removed before progressUpdater is set to null, because
                            // removeCallbacks needs the same instance. The talk is then reported
                            // as listened.
                            mediaPlayer.setOnCompletionListener(mp -> {
                                mp.reset();

                                holder.seekBar.setProgress(0);
                                holder.showTimeText.setText("00");
                                holder.playPauseButton.setImageResource(R.drawable.ic_play_black);

                                handler.removeCallbacks(progressUpdater);

                                talks.get(playingPosition).setSelected(false);
                                notifyItemChanged(playingPosition);

                                playingPosition = -1;
                                progressUpdater = null;

                                // markListened sends the value of isHasListened, so setting it
                                // first makes the request send "true".
                                talk.getTalkResponse().setHasListened(true);
                                markListened(talk, position);
                            });
                            talk.setSelected(true);
                            startPlayback();
                        });
                        // A load or playback that fails later is dropped the same way.
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            // Returning true marks the error as handled, so the player does not
                            // also call the completion listener.
                            handler.removeCallbacks(progressUpdater);
                            talk.setSelected(false);
                            mp.reset();
                            playingPosition = -1;
                            progressUpdater = null;
                            holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            return true;
                        });
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        AppUtils.logMessage("ERROR: " + e.getMessage());
                        // Nothing is loaded: the player goes back to idle and no row owns it,
                        // so the next tap loads the talk again.
                        mediaPlayer.reset();
                        playingPosition = -1;
                        progressUpdater = null;
                        holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                    }
                }
            });
        } else if (holder1 instanceof LoadingViewHolder) {
            LoadingViewHolder holder = (LoadingViewHolder) holder1;
            // The loading row only shows an indeterminate spinner.
            holder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Reports the listened state to the server with the session access token. On status "1" the
     * talk takes the server's TalkResponse and the row at the captured position is rebound; other
     * statuses show the server message. HTTP errors show the status code. With no network, no
     * request is sent.
     */
    private void markListened(Talk talk, int position) {
        if (AppUtils.isNetworkAvailable(activity)) {

            HashMap<String, String> map = new HashMap<>();
            map.put("TalkID", "" + talk.getTalkId());
            // Booleans travel as the strings "true" or "false".
            map.put("HasListened", "" + talk.getTalkResponse().isHasListened());

            Call<ApiResponse<TalkResponse>> call = ApiClient.create().create(BraroraApi.class).markAsListened(SessionHelper.getAccessToken(), map);
            call.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        // The message is logged for both success and failure statuses.
                        Log.e("LISTENED response 0", response.body().getMessage());
                    } else {
                        Log.e("LISTENED UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable throwable) {
                    Log.e("LISTENED Fail", throwable.getMessage() + "");
                    AppUtils.showToast(throwable.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    private void updateRetalkCount(boolean hasReTalked) {
        // Adds or removes one retalk on the shown profile. Example: a count of 10 with hasReTalked
        // true becomes 11. The profile views are then redrawn to show it.
        profileActivity.userProfile.setRetalkCount(hasReTalked ? profileActivity.userProfile.getRetalkCount() + 1 : profileActivity.userProfile.getRetalkCount() - 1);
        profileActivity.updateProfileViews();
    }

    /**
     * onClick has already flipped hasLiked and changed the count, so HasLiked carries the new
     * state. Example: an unliked talk with 4 likes shows 5 and sends "true". A status "1" reply
     * replaces those local values with the server's TalkResponse.
     */
    private void sendLike(Talk talk, int position) {
        if (AppUtils.isNetworkAvailable(activity)) {

            HashMap<String, String> map = new HashMap<>();
            map.put("TalkID", "" + talk.getTalkId());
            map.put("HasLiked", "" + talk.getTalkResponse().isHasLiked());

            Call<ApiResponse<TalkResponse>> call = ApiClient.create().create(BraroraApi.class).likeUnlike(SessionHelper.getAccessToken(), map);
            call.enqueue(new Callback<ApiResponse<TalkResponse>>() {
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
                        Log.e("HASLIKE UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable throwable) {
                    Log.e("HASLIKE Fail", throwable.getMessage() + "");
                    AppUtils.showToast(throwable.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    private void sendRetalk(Talk talk, int position) {
        if (AppUtils.isNetworkAvailable(activity)) {

            // Unlike likes, the retalk count and flag are changed here, and only after the network
            // check passes. Example: a talk with 3 retalks that the user had not retalked becomes
            // 4 and sends HasRetalked "true".
            if (talk.getTalkResponse().isHasRetalked()) {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() - 1);
            } else {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() + 1);
            }

            talk.getTalkResponse().setHasRetalked(!talk.getTalkResponse().isHasRetalked());

            HashMap<String, String> map = new HashMap<>();
            map.put("TalkID", "" + talk.getTalkId());
            map.put("HasRetalked", "" + talk.getTalkResponse().isHasRetalked());

            Call<ApiResponse<TalkResponse>> call = ApiClient.create().create(BraroraApi.class).saveAsReTalk(SessionHelper.getAccessToken(), map);
            call.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            // Puts the same talk object back at its position before the row is
                            // rebound.
                            talks.set(position, talk);
                            notifyItemChanged(position);
                            // The profile count follows the flag in the server's reply.
                            updateRetalkCount(talk.getTalkResponse().isHasRetalked());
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
                public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable throwable) {
                    Log.e("HASRETALK Fail", throwable.getMessage() + "");
                    AppUtils.showToast(throwable.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Needs progressUpdater set by the prepared listener. Posting it right after start refreshes
     * the row at once and every 500 ms after that.
     */
    private void startPlayback() {
        mediaPlayer.start();
        handler.post(progressUpdater);
    }

    private void stopPlayback() {
        // pause() keeps the playback position, so the next startPlayback resumes from there.
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Stops the progress updates and releases the player when the owning screen is destroyed;
     * a released player cannot be used again.
     */
    public void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
    }

    /**
     * Shows the player's position on one row. Each run sets the seek bar to the position in
     * milliseconds and the time text to the seconds within the current minute, then reposts itself
     * after 500 ms until its callbacks are removed.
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
            double progress = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) progress);
            // Only the seconds within the current minute are shown, zero-padded. Example: 83,500
            // ms gives 83 s minus 60 s, so "23".
            timeText.setText(String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) progress) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) progress))));
            handler.postDelayed(this, 500);
        }
    }

    /**
     * Holds one talk row's views and handles taps on the menu, detail area and like and retalk
     * boxes. getActionWidth reports the width of the action area.
     */
    public class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressProvider {

        public View actionContainer;
        public View detailContainer;

        private CircleImageView profileImage;
        private AppCompatImageView menuButton;
        private AppCompatImageButton playPauseButton;

        private CustomTextView fullNameText;
        private CustomTextView userNameText;
        private CustomTextView timeText;
        private CustomTextView showTimeText;

        private CustomTextView descriptionText;

        private CustomTextView messageText;
        private CustomTextView speakerText;
        private AppCompatCheckBox favCheckBox;
        private AppCompatCheckBox retweetCheckBox;
        private LinearLayout whatYouDidLayout;
        private CustomTextView whatYouDidText;

        private AppCompatSeekBar seekBar;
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

            messageText = (CustomTextView) itemView.findViewById(R.id.tvMessage);
            speakerText = (CustomTextView) itemView.findViewById(R.id.tvSpeaker);

            favCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbFav);
            retweetCheckBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbRetweet);

            seekBar = (AppCompatSeekBar) itemView.findViewById(R.id.seekBar);
            textureView = (TextureView) itemView.findViewById(R.id.textureView);

            // Consuming every touch stops the user from dragging the seek bar; it only shows
            // playback.
            seekBar.setOnTouchListener((v, event) -> true);

            actionContainer.setOnClickListener(this);
            detailContainer.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            favCheckBox.setOnClickListener(this);
            retweetCheckBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time. NO_POSITION, for example on a row being removed,
            // ends the tap without acting.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Talk talk = talks.get(position);

            switch (v.getId()) {
                case R.id.ivMenu:
                    // The dialog shows on profileActivity's fragment manager and gets this row's
                    // position.
                    ItemListDialogFragment fragment = ItemListDialogFragment.newInstanceWithViewId(1, getAdapterPosition());
                    fragment.show(profileActivity.getSupportFragmentManager(), fragment.getTag());
                    break;

                case R.id.llDetail:
                    // Opens the talk's comment screen with the talk id and ISUSER set to false.
                    activity.startActivity(new Intent(activity, CommentActivity.class).putExtra("TalkID", talk.getTalkId()).putExtra("ISUSER", false));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;

                case R.id.cbFav:
                    // The checkbox has already toggled itself. The count and flag are changed to
                    // match before sendLike reports them.
                    if (talk.getTalkResponse().isHasLiked()) {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() - 1);
                    } else {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() + 1);
                    }

                    talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());
                    sendLike(talk, position);
                    break;

                case R.id.cbRetweet:
                    // Undoes the toggle the checkbox made on click, so the box keeps its old state
                    // until a successful reply rebinds the row.
                    retweetCheckBox.setChecked(!retweetCheckBox.isChecked());
                    sendRetalk(talk, position);
                    break;
            }
        }

        @Override
        public float getActionWidth() {
            // Width in pixels; it is zero until the row has been laid out.
            return actionContainer.getWidth();
        }
    }

    /**
     * Holds the spinner shown for null list entries.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * A clickable title span holding the matched token, # or @ included. A mention opens a profile
     * through ProfileOpenTask, telling it whether the token equals the signed-in user's username.
     * A hashtag opens HashTagTalkActivity with the token as the "HashTag" extra.
     */
    private class HashTagSpan extends ClickableSpan {

        private String tagText;

        HashTagSpan(String tagText) {
            this.tagText = tagText;
        }

        public void onClick(View widget) {
            AppUtils.logMessage("TAG: " + tagText);
            UserInfo userInfo = SessionHelper.getUserInfo();

            assert userInfo != null;
            if (AppUtils.isMention(tagText)) {
                new ProfileOpenTask(activity, userInfo.getUserName().equals(tagText), tagText).execute();
            } else if (AppUtils.isHashtag(tagText)) {
                Intent intent = new Intent(activity, HashTagTalkActivity.class);
                intent.putExtra("HashTag", tagText);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        }

        public void updateDrawState(TextPaint ds) {
            // Overriding without calling super drops the default link colour and underline; the
            // accent colour comes from the ForegroundColorSpan added with this span.
            ds.setUnderlineText(false);
        }
    }
}
