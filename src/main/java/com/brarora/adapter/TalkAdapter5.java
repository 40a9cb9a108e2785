/*
 * Feeds a RecyclerView with talk rows and loading rows, where a null entry in the talk list stands
 * for a loading row. Each talk row shows its creator, a title whose # and @ words are clickable,
 * and counters for likes, retalks, comments and listens. Taps on those counters send Retrofit
 * requests, and each reply replaces the talk's TalkResponse and rebinds that row. All rows share
 * one MediaPlayer, one Handler and a SeekBarUpdater, and playingPosition records which row owns
 * the player. A tap on another row's play button resets the player and prepares the new file
 * asynchronously; only the prepared callback starts playback and progress updates, and completion
 * reports the talk as listened.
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
import com.brarora.fragment.HomeFragment;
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

public class TalkAdapter5 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only for its child fragment manager, on which the row menu dialog is shown.
     */
    private HomeFragment listener;
    /**
     * Colors are resolved once in the constructor rather than on every bind. colorPrimary holds
     * the colorPrimaryDark resource and marks the comment and listen counters the user has acted
     * on.
     */
    private int colorBlack;
    private int colorGray;
    private int colorPrimary;
    private final int colorPrimaryDark2;

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int TYPE_TALK = 1;
    private final int TYPE_LOADING = 2;
    private Activity activity;
    private List<Talk> talks;
    /**
     * A single player shared by every row, so at most one talk is loaded at a time.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Built on the thread that creates the adapter. SeekBarUpdater reposts itself on this handler,
     * and removeCallbacks on it stops the updates.
     */
    private Handler handler = new Handler();
    /**
     * Adapter position of the row that owns the player, or -1 when no row does. It is set when a
     * load starts and cleared on completion, error, a failed load, or when the playing row's
     * texture view is destroyed.
     */
    private int playingPosition = -1;
    /**
     * Non-null only from the prepared callback until playback ends or is dropped. The play click
     * treats a non-null value as the sign that an earlier row must be deselected.
     */
    private SeekBarUpdater progressUpdater;

    public TalkAdapter5(Activity activity, List<Talk> talks, HomeFragment listener) {
        this.activity = activity;
        // The list is kept by reference, not copied, so entries the caller changes show up after a
        // notify call.
        this.talks = talks;
        this.listener = listener;

        colorBlack = activity.getResources().getColor(R.color.black);
        colorGray = activity.getResources().getColor(android.R.color.darker_gray);
        colorPrimary = activity.getResources().getColor(R.color.colorPrimaryDark);
        colorPrimaryDark2 = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * Reports the talk's current HasListened flag, which the completion listener sets to true just
     * before calling here. On status "1" the server's TalkResponse replaces the local one and the
     * row is rebound, so the new listened count and icon appear. Any other status, HTTP error or
     * failure only logs and shows a toast.
     */
    private void markListened(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            //----Send request.
            HashMap<String, String> params = new HashMap<>();
            // Ids and flags go as strings, e.g. TalkID "42" and HasListened "true".
            params.put("TalkID", "" + talk.getTalkId());
            params.put("HasListened", "" + talk.getTalkResponse().isHasListened());

            ApiClient.create().create(BraroraApi.class)
                    .markAsListened(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<TalkResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    talk.setTalkResponse(response.body().getResult());
                                    // position is the one captured when the request began; the row
                                    // at that index is rebound.
                                    notifyItemChanged(position);
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("LISTENED response 0", response.body().getMessage());
                            } else {
                                Log.e("LISTENED UnSuccessful", String.valueOf(response.code()));
                                AppUtils.showToast(String.valueOf(response.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable throwable) {
                            Log.e("LISTENED Fail", String.valueOf(throwable.getMessage()));
                            AppUtils.showToast(String.valueOf(throwable.getMessage()));
                        }
                    });

        } else {
            // With no network nothing is sent, and local state stays as the caller left it.
            AppUtils.showNetworkError();
        }
    }

    /**
     * Sends the like state that onClick has already flipped, so HasLiked carries the new wanted
     * state: a talk that was liked before the tap sends "false". The adjusted count reaches the
     * screen only when a status "1" reply rebinds the row.
     */
    private void likeTalk(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            //----Send request.
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talk.getTalkId());
            params.put("HasLiked", "" + talk.getTalkResponse().isHasLiked());

            ApiClient.create().create(BraroraApi.class)
                    .likeUnlike(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<TalkResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    // The returned TalkResponse replaces the local counts and
                                    // flags as a whole, so the server's numbers win over the local
                                    // change.
                                    talk.setTalkResponse(response.body().getResult());
                                    notifyItemChanged(position);
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("HASLIKE response 0", response.body().getMessage());
                            } else {
                                Log.e("HASLIKE UnSuccessful", String.valueOf(response.code()));
                                AppUtils.showToast(String.valueOf(response.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable throwable) {
                            Log.e("HASLIKE Fail", String.valueOf(throwable.getMessage()));
                            AppUtils.showToast(String.valueOf(throwable.getMessage()));
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Unlike likeTalk, this method itself flips the retalk flag and count before sending, so
     * HasRetalked carries the new state. Example: a talk with 3 retalks that the user has not
     * retalked becomes 4, and "true" is sent.
     */
    private void retalkTalk(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            if (talk.getTalkResponse().isHasRetalked()) {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() - 1);
            } else {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() + 1);
            }

            talk.getTalkResponse().setHasRetalked(!talk.getTalkResponse().isHasRetalked());

            //----Send request.
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talk.getTalkId());
            params.put("HasRetalked", "" + talk.getTalkResponse().isHasRetalked());

            ApiClient.create().create(BraroraApi.class)
                    .saveAsReTalk(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<TalkResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    talk.setTalkResponse(response.body().getResult());
                                    // Stores the same talk object back at its position, then
                                    // rebinds the row from the reply.
                                    talks.set(position, talk);
                                    notifyItemChanged(position);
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
                        public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable throwable) {
                            Log.e("HASRETALK Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Relies on progressUpdater having been built in the prepared callback. post runs it on the
     * next handler turn, and from there it repeats every 500 ms.
     */
    private void startPlayback() {
        mediaPlayer.start();
        handler.post(progressUpdater);
    }

    /**
     * Removing the pending callbacks freezes the seek bar and time text at the paused point, while
     * the player keeps its position for a later start.
     */
    private void pausePlayback() {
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

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return talks != null ? talks.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the placeholder for a loading row.
        if (talks.get(position) == null) {
            return TYPE_LOADING;
        } else {
            return TYPE_TALK;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType yields only the two types handled below.
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();

        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);

        } else if (viewType == TYPE_TALK) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_talk_remove, parent, false);
            viewHolder = new TalkViewHolder(view);

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Rows are recycled, so each branch below sets every view's state, including empty text
        // and unselected icons, rather than leaving a previous talk's values.
        if (holder instanceof TalkViewHolder) {
            final TalkViewHolder talkHolder = (TalkViewHolder) holder;
            // position is fixed at bind time. The listeners below, including the play listener and
            // the texture listener, use this value, not the holder's later adapter position.
            final Talk talk = talks.get(position);

            //----Set profile image.
            String profileImage = talk.getCreatorProfileImage();
            // An empty URL loads the placeholder drawable itself, so a recycled image view does
            // not keep an earlier creator's picture.
            if (AppUtils.isNotEmpty(profileImage)) {
                com.squareup.picasso.Picasso.with(activity)
                        .load(profileImage)
                        .placeholder(R.drawable.ic_app_icon_bg_white)
                        .into(talkHolder.profileImage);
            } else {
                com.squareup.picasso.Picasso.with(activity)
                        .load(R.drawable.ic_app_icon_bg_white)
                        .into(talkHolder.profileImage);
            }

            //----Set full name.
            String fullName = talk.getCreatorFullname();
            talkHolder.fullNameText.setText(AppUtils.isNotEmpty(fullName) ? talk.getCreatorFullname() : "");

            //----Set user name.
            String userName = talk.getCreatorUsername();
            talkHolder.userNameText.setText(AppUtils.isNotEmpty(userName) ? talk.getCreatorUsername() : "");

            //----Set created ago.
            String createdAgo = talk.getCreatedAgo();
            talkHolder.timeText.setText(AppUtils.isNotEmpty(createdAgo) ? talk.getCreatedAgo() : "");

            //----Set hash tag links in title.
            if (AppUtils.isNotEmpty(talk.getTitle())) {
                SpannableString finalContent = new SpannableString(talk.getTitle());

                //----Set default color of title.
                finalContent.setSpan(new ForegroundColorSpan(colorBlack), 0, finalContent.length(), 0);

                // regex to detect hash tags and mentions
                Pattern hashTagPattern = Pattern.compile("[#@](\\S+)");
                // Each match covers the sign and the word up to the next whitespace. For example,
                // "hi #news @amy!" yields spans over "#news" and "@amy!", and the whole match,
                // sign included, goes to HashTagSpan.
                Matcher matcher = hashTagPattern.matcher(talk.getTitle());
                while (matcher.find()) {
                    finalContent.setSpan(new HashTagSpan(matcher.group()), matcher.start(), matcher.end(), 0);
                    // The accent color is set on the same range after the full-length black span.
                    finalContent.setSpan(new ForegroundColorSpan(colorPrimaryDark2), matcher.start(), matcher.end(), 0);
                }

                // LinkMovementMethod routes taps on the text to the HashTagSpan click handlers;
                // without it the spans would not react.
                talkHolder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                talkHolder.descriptionText.setText(finalContent);
            } else {
                talkHolder.descriptionText.setText("");
            }

            //----Set like and retalk.
            talkHolder.favCheck.setText("" + talk.getTalkResponse().getLikedCount());
            // The checked states mirror the local flags, and each count is shown as its check
            // box's text.
            talkHolder.favCheck.setChecked(talk.getTalkResponse().isHasLiked());

            talkHolder.retweetCheck.setText("" + talk.getTalkResponse().getRetalkedCount());
            talkHolder.retweetCheck.setChecked(talk.getTalkResponse().isHasRetalked());

            // The retalk banner shows only when the count is positive, and a tap on it opens the
            // following screen for this talk.
            if (talk.getTalkResponse().getRetalkedCount() > 0) {
                talkHolder.whatYouDidLayout.setVisibility(View.VISIBLE);
                talkHolder.whatYouDidLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppUtils.openFollowingScreen(activity, talk);
                    }
                });

                // If the user has not retalked, the first listed user is named: one user gives
                // "<name> has retalked", and three give "<name> and 2 more has retalked". If the
                // user has retalked, a list of more than one gives "You and N more", where N is
                // the list size minus one.
                if (!talk.getTalkResponse().isHasRetalked()) {
                    if (talk.getTalkResponse().getRetalkUsers().size() == 1) {
                        talkHolder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers()
                                .get(0).getFullName() + " has retalked");
                    } else {
                        talkHolder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers()
                                .get(0).getFullName() + " and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) +
                                " more has retalked");
                    }
                } else {
                    if (talk.getTalkResponse().getRetalkUsers().size() > 1) {
                        talkHolder.whatYouDidText.setText("You and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) +
                                " more has retalked");
                    } else {
                        talkHolder.whatYouDidText.setText("You Retalked");
                    }
                }
            } else {
                // GONE also removes the banner's space when no one has retalked.
                talkHolder.whatYouDidLayout.setVisibility(View.GONE);
            }

            //----Set comment.
            talkHolder.messageText.setText("" + talk.getTalkResponse().getCommentedCount());
            // The comment counter turns colorPrimary with the selected icon once the user has
            // commented, and gray with the unselected icon otherwise.
            if (talk.getTalkResponse().isHasCommented()) {
                talkHolder.messageText.setTextColor(colorPrimary);
                talkHolder.messageText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_selected), null, null, null);
            } else {
                talkHolder.messageText.setTextColor(colorGray);
                talkHolder.messageText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_unselected), null, null, null);
            }

            //----Set listen back.
            talkHolder.speakerText.setText("" + talk.getTalkResponse().getListenedCount());
            // The listen counter follows the same pattern, keyed on isHasListened.
            if (talk.getTalkResponse().isHasListened()) {
                talkHolder.speakerText.setTextColor(colorPrimary);
                talkHolder.speakerText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_selected), null, null, null);
            } else {
                talkHolder.speakerText.setTextColor(colorGray);
                talkHolder.speakerText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_unselected), null, null, null);
            }

            //----Show menu.
            if (talk.isMe()) {
                // INVISIBLE hides the menu on the user's own talks but keeps its space, so the row
                // layout does not shift.
                talkHolder.menuButton.setVisibility(View.INVISIBLE);
            } else {
                talkHolder.menuButton.setVisibility(View.VISIBLE);
            }

            // isSelected marks the talk loaded in the player, whether playing or paused. Only
            // unselected rows reset the seek bar and time text, so a rebind of the selected row
            // leaves them to the running updater.
            if (talk.isSelected()) {
                talkHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);

            } else {
                talkHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);

                talkHolder.seekBar.setProgress(0);
                // The duration is padded to two characters: 7 shows "07" and 42 shows "42".
                String duration = talk.getDuration() + "";
                if (AppUtils.isNotEmpty(duration)){
                    if (duration.length() > 1) {
                        talkHolder.showTimeText.setText(talk.getDuration() + "");

                    } else {
                        talkHolder.showTimeText.setText("0" + talk.getDuration());

                    }
                } else {
                    talkHolder.showTimeText.setText("00");
                }
            }

            talkHolder.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Only the owning row stops, and only if it is actually playing when its
                    // surface goes. A paused owner keeps the player and its ownership.
                    if (playingPosition == position && mediaPlayer.isPlaying()) {
                        talkHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);

                        pausePlayback();

                        talkHolder.seekBar.setProgress(0);
                        talkHolder.showTimeText.setText("00");
                        playingPosition = -1;
                        progressUpdater = null;
                        // reset returns the player to idle, so a later tap must prepare the file
                        // again.
                        mediaPlayer.reset();

                    }
                    return false;
                }


                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

            // The play button's listener is set here, not in the holder, because it needs this
            // bind's talk and position as well as the shared player state.
            talkHolder.playPauseButton.setOnClickListener(view -> {

                // The player already holds this row's file, so only play and pause are toggled and
                // the playback position is kept.
                if (playingPosition == position) {
                    //----This audio is the current one; toggle play and pause.
                    if (mediaPlayer.isPlaying()) {
                        talkHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);

                        pausePlayback();

                    } else {
                        talkHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);

                        startPlayback();
                    }
                } else {
                    //----Notify progress is reset for previous index, if any.
                    if (progressUpdater != null) {
                        // Stops the earlier row's updater, then rebinds that row unselected, which
                        // gives it the play icon and zero progress.
                        handler.removeCallbacks(progressUpdater);

                        talks.get(playingPosition).setSelected(false);
                        notifyItemChanged(playingPosition);
                    }

                    // Set before preparing; a failed load below sets it back to -1.
                    playingPosition = position;

                    try {
                        // setDataSource is only allowed on an idle player, so the player is reset
                        // first; this also drops any file still loaded or preparing.
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(talk.getFileUrl());
                        // prepareAsync() returns at once; the lines that need the prepared player
                        // run in this listener when it is ready.
                        mediaPlayer.setOnPreparedListener(player -> {

                            //----Set up seekbar.
                            talkHolder.seekBar.setMax(mediaPlayer.getDuration());
                            // The seek bar range is in milliseconds, matching the values
                            // SeekBarUpdater writes into it.
                            talkHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            AppUtils.logMessage("DURATION: " + mediaPlayer.getDuration() + "---" + position);

                            talkHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);

                            // The updater is bound to this holder's seek bar and time text.
                            progressUpdater = new SeekBarUpdater(talkHolder.seekBar, talkHolder.showTimeText);

                            //----Reset when playback completes.
                            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                                // The lambda parameter shadows the field, but both refer to the
                                // same shared player.
                                mediaPlayer.reset();
                                talkHolder.seekBar.setProgress(0);
                                talkHolder.showTimeText.setText("00");
                                talkHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);

                                handler.removeCallbacks(progressUpdater);

                                // playingPosition still holds this row's position at this point,
                                // so this deselects and rebinds the row before ownership is
                                // cleared.
                                talks.get(playingPosition).setSelected(false);
                                notifyItemChanged(playingPosition);

                                playingPosition = -1;
                                progressUpdater = null;
                                // Set before markListened so that the request reports HasListened
                                // "true".
                                talk.getTalkResponse().setHasListened(true);
                                markListened(talk, position);
                            });
                            // The row is marked selected only once preparation succeeds.
                            talk.setSelected(true);
                            startPlayback();
                        });
                        // A load or playback that fails later is dropped the same way.
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            handler.removeCallbacks(progressUpdater);
                            talk.setSelected(false);
                            mp.reset();
                            playingPosition = -1;
                            progressUpdater = null;
                            talkHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            // Returning true marks the error as handled, so the completion
                            // listener does not also run for it.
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
                        talkHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
            // Indeterminate, because the loading row shows activity rather than an amount.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Holder for the loading row, which only shows a progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holds one talk row's views and handles taps on all of them except the play button. Each tap
     * reads the talk by the holder's current adapter position.
     */
    public class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressProvider {
        public View actionContainer;
        public View detailView;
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
        private CustomTextView messageText;
        private CustomTextView speakerText;
        private AppCompatCheckBox favCheck;
        private AppCompatCheckBox retweetCheck;
        private AppCompatSeekBar seekBar;
        private TextureView textureView;

        public TalkViewHolder(View itemView) {
            super(itemView);

            actionContainer = itemView.findViewById(R.id.actionContainer);
            detailView = itemView.findViewById(R.id.llDetail);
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
            favCheck = (AppCompatCheckBox) itemView.findViewById(R.id.cbFav);
            retweetCheck = (AppCompatCheckBox) itemView.findViewById(R.id.cbRetweet);
            seekBar = (AppCompatSeekBar) itemView.findViewById(R.id.seekBar);
            textureView = (TextureView) itemView.findViewById(R.id.textureView);

            // Consuming every touch keeps the seek bar display-only, so the playback position
            // cannot be dragged.
            seekBar.setOnTouchListener((v, event) -> true);

            actionContainer.setOnClickListener(this);
            profileImage.setOnClickListener(this);
            userNameText.setOnClickListener(this);
            detailView.setOnClickListener(this);
            menuButton.setOnClickListener(this);
            favCheck.setOnClickListener(this);
            retweetCheck.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION occurs while a row is being removed or has not yet been laid out; such
            // taps are ignored.
            if (position == RecyclerView.NO_POSITION) return;
            Talk talk = talks.get(position);
            switch (view.getId()) {
                case R.id.ivProfile:
                case R.id.tvUserName:
                    // Tapping the avatar or the user name opens the creator's profile, passing
                    // whether the talk is the user's own.
                    new ProfileOpenTask(activity, talk.isMe(), talk.getCreatorUsername()).execute();
                    break;

                // Updates the count and flag locally first, and likeTalk then sends the flipped
                // flag. Example: a liked talk with 10 likes becomes 9 with HasLiked "false".
                case R.id.cbFav:
                    if (talk.getTalkResponse().isHasLiked()) {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() - 1);
                    } else {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() + 1);
                    }

                    talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());
                    likeTalk(talk, position);
                    break;

                case R.id.cbRetweet:
                    // The box has already toggled itself on the tap. Setting it back leaves its
                    // shown state to the rebind that follows a status "1" reply.
                    retweetCheck.setChecked(!retweetCheck.isChecked());
                    retalkTalk(talk, position);
                    break;

                case R.id.llDetail:
                    // Opens the comment screen for this talk, passing its id and ISUSER false.
                    activity.startActivity(new Intent(activity, CommentActivity.class)
                            .putExtra("TalkID", talk.getTalkId())
                            .putExtra("ISUSER", false));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;

                case R.id.ivMenu:
                    //----Show menu.
                    ItemListDialogFragment menuItemDialog = ItemListDialogFragment.newInstanceWithViewId(1, getAdapterPosition());
                    // The dialog is given the tapped position and shown under the HomeFragment's
                    // child fragment manager.
                    menuItemDialog.show(listener.getChildFragmentManager(), menuItemDialog.getTag());
                    break;
            }
        }

        @Override
        public float getActionWidth() {
            // Reports the action area's current width in pixels for ProgressProvider. The width is
            // 0 until the row has been laid out.
            return actionContainer.getWidth();
        }
    }


    /**
     * Clickable span over one # or @ word of a title; tag holds the whole match, sign included.
     */
    private class HashTagSpan extends ClickableSpan {
        private String tag;

        HashTagSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            AppUtils.logMessage("TAG: " + tag);
            // The signed-in user is read on each tap to tell whether a mention names the user's
            // own profile.
            final UserInfo userInfo = SessionHelper.getUserInfo();
            assert userInfo != null;

            // A mention opens a profile, passing whether the tag equals the signed-in user's name,
            // and a hash tag opens the hash-tag talk list. A tag that is neither does nothing.
            if (AppUtils.isMention(tag))
                new ProfileOpenTask(activity, userInfo.getUserName().equals(tag), tag).execute();
            else if (AppUtils.isHashtag(tag)) {
                Intent intent = new Intent(activity, HashTagTalkActivity.class);
                intent.putExtra("HashTag", tag);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);

            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so the default link color and underline are skipped and the
            // ForegroundColorSpan colors show.
            ds.setUnderlineText(false);
        }
    }


    /**
     * Task that copies the player's position into one row's seek bar and time text, then posts
     * itself again, until its callbacks are removed from the handler.
     */
    private class SeekBarUpdater implements Runnable {
        private AppCompatSeekBar seekBar;
        private CustomTextView timeText;

        SeekBarUpdater(AppCompatSeekBar seekBar, CustomTextView timeText) {
            this.seekBar = seekBar;
            this.timeText = timeText;
        }

        @Override
        public void run() {
            double currentDuration = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) currentDuration);
            // Shows only the seconds within the current minute, as two digits. At 75,300 ms,
            // toSeconds gives 75 and toMinutes gives 1, so the text is "15".
            timeText.setText(String.format("%02d",
                    TimeUnit.MILLISECONDS.toSeconds((long) currentDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentDuration))));
            // Reposting keeps the loop running. pausePlayback, completion, error, the
            // surface-destroyed path and releasePlayer each end it with removeCallbacks.
            handler.postDelayed(this, 500);
        }
    }
}
