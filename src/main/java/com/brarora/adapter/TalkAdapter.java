/*
 * Binds a list of talks to a RecyclerView, drawing each non-null entry as a talk row and each null
 * entry as a loading spinner. A talk row shows the creator, a title whose hashtags and mentions
 * can be tapped, like, retalk, comment and listen counts, and an audio player. One MediaPlayer and
 * Handler are shared by all rows: playingPosition names the row that owns the player, and
 * ProgressUpdater moves that row's seek bar while it plays. Row taps go to TalkViewHolder.onClick,
 * which changes the talk locally and calls one of the private request methods; their Retrofit
 * callbacks replace the talk's TalkResponse with the server result and redraw the row or the whole
 * list. The owner must call setActionListener before rows are touched and calls releasePlayer when
 * done, after which playback cannot resume.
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

/**
 * The constructor used decides the host: it sets either MyProfileActivity or MyProfileFragment,
 * and the other host field stays null.
 */
public class TalkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType. A null element of talks maps to
     * loadingViewType and any other element maps to talkViewType.
     */
    private final int talkViewType = 1, loadingViewType = 2;
    /**
     * Used for resources, network checks, Picasso loads and starting other screens.
     */
    private Activity activity;
    /**
     * Set only by the fragment constructor. When non-null, retalks keep its profile's retalk count
     * in step, and its child fragment manager shows the row menu.
     */
    private MyProfileFragment talkListHost;
    /**
     * Set only by the activity constructor. Its support fragment manager shows the row menu when
     * talkListHost is null.
     */
    private MyProfileActivity profileActivity;
    /**
     * This is the caller's list itself, and deleting or un-retalking removes entries from it, so
     * the owner sees the same changes.
     */
    private List<Talk> talks;
    /**
     * Receives row touch-down and delete-action events. It is used without a null check.
     */
    private TalkActionListener actionListener;
    /**
     * Colours are read once here so that binding does not look them up for every row.
     */
    private int colorBlack, colorGray, colorPrimaryDark, colorPrimaryDark2;
    /**
     * Moves the playing row's seek bar. It is created when the player is prepared and set back to
     * null when playback completes, fails or the owning row's surface is destroyed, so a non-null
     * value means some talk is loaded.
     */
    private ProgressUpdater progressUpdater;
    /**
     * A single player serves every row, so loading a talk in one row stops the talk in another.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Created on the thread that builds the adapter, so ProgressUpdater runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * The bind-time adapter position of the row that owns the player, or -1 when no row does.
     */
    private int playingPosition = -1;

    /**
     * Constructor for a list hosted directly by MyProfileActivity. talkListHost stays null, so
     * retalks leave every profile count alone.
     */
    public TalkAdapter(Activity activity, List<Talk> mTalks, MyProfileActivity profileActivity) {
        this.activity = activity;
        this.profileActivity = profileActivity;
        talks = mTalks;
        colorBlack = activity.getResources().getColor(R.color.black);
        colorGray = activity.getResources().getColor(android.R.color.darker_gray);
        colorPrimaryDark = activity.getResources().getColor(R.color.colorPrimaryDark);
        colorPrimaryDark2 = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * Constructor for a list inside MyProfileFragment. profileActivity stays null, so the row menu
     * uses the fragment's child fragment manager.
     */
    public TalkAdapter(Activity activity, List<Talk> mTalks, MyProfileFragment talkListHost) {
        this.activity = activity;
        this.talkListHost = talkListHost;
        talks = mTalks;
        colorBlack = activity.getResources().getColor(R.color.black);
        colorGray = activity.getResources().getColor(android.R.color.darker_gray);
        colorPrimaryDark = activity.getResources().getColor(R.color.colorPrimaryDark);
        colorPrimaryDark2 = activity.getResources().getColor(R.color.colorPrimaryDark2);
    }

    /**
     * Reports a listen. The completion listener sets hasListened to true before calling this, so
     * the request sends "true". On status "1" the server's TalkResponse replaces the local one and
     * the row at the bind-time position is redrawn; any other outcome only shows a toast.
     */
    private void markListened(final Talk talk, final int position) {
        // Without a network, no request is sent and only the network error is shown.
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> putParams = new HashMap<>();
            putParams.put("TalkID", "" + talk.getTalkId());
            putParams.put("HasListened", "" + talk.getTalkResponse().isHasListened());

            BraroraApi api = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkResponse>> talkResponseCall = api.markAsListened(SessionHelper.getAccessToken(), putParams);
            talkResponseCall.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    // A non-2xx code or an empty body goes to the else branch, which shows the
                    // bare HTTP code, for example "500".
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            // Only status "1" counts as success. The returned result becomes the
                            // talk's whole response state, counts included.
                            talk.setTalkResponse(response.body().getResult());
                            notifyItemChanged(position);
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }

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
     * Sends the like state that TalkViewHolder.onClick has already flipped. Example: a talk with 3
     * likes and hasLiked false becomes 4 and true there, and HasLiked "true" is sent. The server
     * result then replaces the local counts; on any failure the local change stays and the row is
     * not redrawn.
     */
    private void toggleLike(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> putParams = new HashMap<>();
            putParams.put("TalkID", "" + talk.getTalkId());
            putParams.put("HasLiked", "" + talk.getTalkResponse().isHasLiked());

            BraroraApi api = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkResponse>> talkResponseCall = api.likeUnlike(SessionHelper.getAccessToken(), putParams);
            talkResponseCall.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            // Redraws only this row, so the checkbox and count show the server's
                            // values.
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
     * Here the local flip happens inside the request method, not in the click handler. Example: 2
     * retalks with hasRetalked true become 1 and false, and HasRetalked "false" is sent.
     */
    private void toggleRetalk(final Talk talk, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            // Update the retalk state locally before sending it
            if (talk.getTalkResponse().isHasRetalked()) {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() - 1);
            } else {
                talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() + 1);
            }
            talk.getTalkResponse().setHasRetalked(!talk.getTalkResponse().isHasRetalked());

            HashMap<String, String> putParams = new HashMap<>();
            putParams.put("TalkID", "" + talk.getTalkId());
            putParams.put("HasRetalked", "" + talk.getTalkResponse().isHasRetalked());

            BraroraApi api = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkResponse>> talkResponseCall = api.saveAsReTalk(SessionHelper.getAccessToken(), putParams);
            talkResponseCall.enqueue(new Callback<ApiResponse<TalkResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talk.setTalkResponse(response.body().getResult());
                            // The talk is written back at its bind-time position before any
                            // removal below.
                            talks.set(position, talk);
                            // On the profile fragment, retalking adds one to the profile's retalk
                            // count and un-retalking subtracts one.
                            updateRetalkCount(talk.getTalkResponse().isHasRetalked());

                            // An un-retalked talk no longer belongs in this list, so it is dropped
                            // and the whole list is redrawn with notifyDataSetChanged() instead of
                            // a single row.
                            if (!talk.getTalkResponse().isHasRetalked()) {
                                talks.remove(position);
                            }

                            notifyDataSetChanged();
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
     * Does nothing when the adapter belongs to MyProfileActivity. Otherwise it moves the
     * fragment's profile count by one and calls bindProfile so the fragment shows the new value.
     */
    private void updateRetalkCount(boolean isRetalked) {
        if (talkListHost != null) {
            // Example: with a retalk count of 5, a retalk sets it to 6 and an un-retalk sets it to
            // 4.
            int retalkCount = isRetalked ? talkListHost.profile.getRetalkCount() + 1 : talkListHost.profile.getRetalkCount() - 1;
            talkListHost.profile.setRetalkCount(retalkCount);
            talkListHost.bindProfile();
        }
    }

    /**
     * Deletes a talk on the server and, on status "1", removes it from talks at the position read
     * when the delete action was clicked. The whole list is redrawn because every later row shifts
     * up by one.
     */
    private void deleteTalk(int TalkID, final int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> putParams = new HashMap<>();
            putParams.put("TalkID", "" + TalkID);

            BraroraApi api = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<Object>> talkResponseCall = api.deleteTalk(SessionHelper.getAccessToken(), putParams);
            talkResponseCall.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            talks.remove(position);
                            notifyDataSetChanged();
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
     * Posting progressUpdater at once updates the bar immediately, and the updater then reposts
     * itself every 500 ms. progressUpdater here is the one the prepared listener created for the
     * owning row.
     */
    private void startPlayback() {
        mediaPlayer.start();
        handler.post(progressUpdater);
    }

    /**
     * Removing the callbacks stops the 500 ms loop, so the seek bar stays where playback paused.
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
        // Callbacks are removed first so that a pending ProgressUpdater cannot query the released
        // player.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.release();
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return talks != null ? talks.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a list [talk, talk, null] gives types 1, 1, 2, so the last row is a spinner.
        return talks.get(position) == null ? loadingViewType : talkViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;
        // getItemViewType yields only these two types, so viewHolder is not left null for them.
        if (viewType == loadingViewType) {
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(itemView);
        } else if (viewType == talkViewType) {
            itemView = LayoutInflater.from(context).inflate(R.layout.row_talk_remove, parent, false);
            viewHolder = new TalkViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, @SuppressLint("RecyclerView") final int position) {
        if (baseHolder instanceof TalkViewHolder) {
            final TalkViewHolder holder = (TalkViewHolder) baseHolder;

            final Talk talk = talks.get(position);

            String imagePath = talk.getCreatorProfileImage();
            // An empty image path loads the placeholder drawable directly, so a recycled row does
            // not keep the previous creator's picture.
            if (AppUtils.isNotEmpty(imagePath)) {
                com.squareup.picasso.Picasso.with(activity).load(imagePath).placeholder(R.drawable.ic_app_icon_bg_white).into(holder.profileImage);
            } else {
                com.squareup.picasso.Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(holder.profileImage);
            }

            // Names that AppUtils.isNotEmpty rejects are shown as "", clearing text left by a
            // recycled row.
            String fullName = AppUtils.isNotEmpty(talk.getCreatorFullname()) ? talk.getCreatorFullname() : "";
            holder.fullNameText.setText(fullName);

            String userName = AppUtils.isNotEmpty(talk.getCreatorUsername()) ? talk.getCreatorUsername() : "";
            holder.userNameText.setText(userName);

            String timeAgo = AppUtils.isNotEmpty(talk.getCreatedAgo()) ? talk.getCreatedAgo() : "";
            holder.timeText.setText(timeAgo);

            // When the title is empty, descriptionText is cleared, so a recycled row does not keep
            // the previous talk's text.
            if (AppUtils.isNotEmpty(talk.getTitle())) {
                SpannableString spannableString = new SpannableString(talk.getTitle());
                // The whole title is black first, and the loop below then recolours only the tags.
                spannableString.setSpan(new ForegroundColorSpan(colorBlack), 0, spannableString.length(), 0);

                // Match hash tag and mention
                Pattern pattern = Pattern.compile("[#@](\\S+)");
                // The pattern takes # or @ plus every following non-space character. In "hi #fun
                // @sam!" the spans cover "#fun" and "@sam!", sign included.
                Matcher matcher = pattern.matcher(talk.getTitle());

                while (matcher.find()) {
                    // The span keeps the matched text with its sign, which MentionSpan.onClick
                    // uses to tell mentions from hashtags.
                    MentionSpan clickableSpan = new MentionSpan(matcher.group());
                    spannableString.setSpan(clickableSpan, matcher.start(), matcher.end(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(colorPrimaryDark2), matcher.start(), matcher.end(), 0);
                }
                // Clickable spans only receive taps when the text view uses LinkMovementMethod.
                holder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                holder.descriptionText.setText(spannableString);
            } else {
                holder.descriptionText.setText("");
            }

            // Counts and checked states are read from TalkResponse on every bind, so a local edit
            // made by a click shows up the next time the row is bound.
            holder.favCheckBox.setText("" + talk.getTalkResponse().getLikedCount());
            holder.favCheckBox.setChecked(talk.getTalkResponse().isHasLiked());

            holder.retweetCheckBox.setText("" + talk.getTalkResponse().getRetalkedCount());
            holder.retweetCheckBox.setChecked(talk.getTalkResponse().isHasRetalked());

            // The retalk banner shows only when someone has retalked. It reads the first entry of
            // getRetalkUsers, so that list is expected to hold at least one user whenever the
            // count is above zero.
            if (talk.getTalkResponse().getRetalkedCount() > 0) {
                holder.whatYouDidLayout.setVisibility(View.VISIBLE);
                holder.whatYouDidLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openFollowingScreen(activity, talk);
                    }
                });

                if (!talk.getTalkResponse().isHasRetalked()) {
                    // Example: with retalkers A, B and C and the viewer not among them, the banner
                    // reads "A and 2 more has retalked"; with A alone it reads "A has retalked".
                    if (talk.getTalkResponse().getRetalkUsers().size() == 1) {
                        holder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " has retalked");
                    } else {
                        holder.whatYouDidText.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    }
                } else {
                    // When the viewer has retalked, the list size minus one counts the others.
                    // Four users give "You and 3 more has retalked", and one user gives "You
                    // Retalked".
                    if (talk.getTalkResponse().getRetalkUsers().size() > 1) {
                        holder.whatYouDidText.setText("You and " + (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked");
                    } else {
                        holder.whatYouDidText.setText("You Retalked");
                    }
                }
            } else {
                holder.whatYouDidLayout.setVisibility(View.GONE);
            }

            holder.messageText.setText("" + talk.getTalkResponse().getCommentedCount());

            // The comment icon and colour switch on whether the viewer has commented; the listen
            // icon below works the same way.
            if (talk.getTalkResponse().isHasCommented()) {
                holder.messageText.setTextColor(colorPrimaryDark);
                holder.messageText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_selected), null, null, null);
            } else {
                holder.messageText.setTextColor(colorGray);
                holder.messageText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_unselected), null, null, null);
            }

            holder.speakerText.setText("" + talk.getTalkResponse().getListenedCount());

            if (talk.getTalkResponse().isHasListened()) {
                holder.speakerText.setTextColor(colorPrimaryDark);
                holder.speakerText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_selected), null, null, null);
            } else {
                holder.speakerText.setTextColor(colorGray);
                holder.speakerText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_unselected), null, null, null);
            }

            if (talk.isMe()) {
                // INVISIBLE keeps the menu's space, so the row layout does not shift for the
                // viewer's own talks.
                holder.menuButton.setVisibility(View.INVISIBLE);
            } else {
                holder.menuButton.setVisibility(View.VISIBLE);
            }

            // isSelected marks the talk whose audio is loaded. Other rows are reset to the play
            // icon and a zero seek bar, so recycled rows do not show another talk's progress.
            if (talk.isSelected()) {
                holder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
            } else {
                holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                holder.seekBar.setProgress(0);

                if (AppUtils.isNotEmpty("" + talk.getDuration())) {
                    // Single-digit durations get a leading zero: 7 shows as "07" and 42 as "42".
                    if (String.valueOf(talk.getDuration()).length() > 1)
                        holder.showTimeText.setText("" + talk.getDuration());
                    else
                        holder.showTimeText.setText("0" + talk.getDuration());
                } else {
                    holder.showTimeText.setText("00");
                }
            }

            // Only destruction of the row's surface is handled; the other callbacks are empty.
            holder.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // If the row that owns the player loses its surface while playing, playback
                    // stops and the player is reset so that no row owns it. A paused owner is left
                    // as it is.
                    if (playingPosition == position && mediaPlayer.isPlaying()) {
                        holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                        pausePlayback();
                        holder.seekBar.setProgress(0);
                        holder.showTimeText.setText("00");
                        playingPosition = -1;
                        progressUpdater = null;
                        mediaPlayer.reset();
                    }
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });

            // A tap on the owning row pauses or resumes it. A tap on any other row loads that
            // row's talk into the shared player.
            holder.playPauseButton.setOnClickListener(v -> {
                if (playingPosition == position) {
                    if (mediaPlayer.isPlaying()) {
                        holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                        pausePlayback();
                    } else {
                        holder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
                        startPlayback();
                    }
                } else {
                    // A non-null progressUpdater means another talk is loaded. Its loop stops and
                    // its row is redrawn with the play icon; playingPosition still holds that row
                    // at this point.
                    if (progressUpdater != null) {
                        handler.removeCallbacks(progressUpdater);
                        talks.get(playingPosition).setSelected(false);
                        notifyItemChanged(playingPosition);
                    }

                    // Ownership is taken before loading, so a second tap before the player is
                    // ready goes to the pause/resume branch.
                    playingPosition = position;
                    try {
                        // reset returns the player to idle, which setDataSource requires, whatever
                        // state the previous talk left it in.
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // setDataSource can throw IOException for a source it cannot open, and the
                        // catch below handles that.
                        mediaPlayer.setDataSource(talk.getFileUrl());
                        // prepareAsync() returns at once; the lines that need the prepared player
                        // run in this listener when it is ready.
                        mediaPlayer.setOnPreparedListener(player -> {

                            // getDuration is in milliseconds, matching the positions
                            // ProgressUpdater sets, so the bar is full at the end of the talk.
                            holder.seekBar.setMax(mediaPlayer.getDuration());
                            holder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            AppUtils.logMessage("DURATION: " + mediaPlayer.getDuration() + "---" + position);
                            holder.playPauseButton.setImageResource(R.drawable.ic_pause_black);

                            // The updater is bound to this row's seek bar and time text, so only
                            // this row's views move.
                            progressUpdater = new ProgressUpdater(holder.seekBar, holder.showTimeText);

                            // On completion the player is reset and ownership is cleared. The talk
                            // is marked as listened locally before markListened sends it, so the
                            // request carries "true".
                            mediaPlayer.setOnCompletionListener(mp -> {
                                mp.reset();
                                holder.seekBar.setProgress(0);
                                holder.showTimeText.setText("00");
                                holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                                handler.removeCallbacks(progressUpdater);
                                // playingPosition still names this row here, so it is cleared only
                                // after the redraw.
                                talks.get(playingPosition).setSelected(false);
                                notifyItemChanged(playingPosition);
                                playingPosition = -1;
                                progressUpdater = null;
                                talk.getTalkResponse().setHasListened(true);
                                markListened(talk, position);
                            });

                            // Marking the talk selected makes a later rebind of this row show the
                            // pause icon.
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
                            holder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                            // Returning true tells MediaPlayer the error was handled, so the
                            // completion listener does not also run.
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

        } else if (baseHolder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingHolder = (LoadingViewHolder) baseHolder;
            // A spinner row has no data to bind, so it only spins.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Must be called before the user touches a row or uses the delete action, since both call the
     * listener without a null check.
     */
    public void setActionListener(TalkActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Holder for a null list entry, showing only a progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holder for a talk row. It is the click listener for the profile image, username, detail
     * area, menu, like and retalk boxes and the delete action, and it exposes the action area's
     * width through ProgressProvider.
     */
    public class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressProvider {

        private CircleImageView profileImage;
        private AppCompatImageView menuButton;
        private AppCompatImageButton playPauseButton;
        private CustomTextView fullNameText, userNameText, timeText, descriptionText, showTimeText;
        private CustomTextView messageText, speakerText;
        private AppCompatCheckBox favCheckBox, retweetCheckBox;
        private AppCompatSeekBar seekBar;
        private TextureView textureView;
        public View actionContainer;
        public View detailContainer;

        private CustomTextView whatYouDidText;
        private LinearLayout whatYouDidLayout;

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

            // Returning true consumes every touch on the seek bar, so the user cannot drag it and
            // only playback code moves it.
            seekBar.setOnTouchListener((v, event) -> true);

            // Each touch-down the row receives is reported to actionListener with this holder.
            // Returning true consumes the row's touch events.
            itemView.setOnTouchListener((view, motionEvent) -> {
                if (android.support.v4.view.MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                    actionListener.onItemTouched(this);
                }

                return true;
            });

            actionContainer.setOnClickListener(this);
            profileImage.setOnClickListener(this);
            userNameText.setOnClickListener(this);
            detailContainer.setOnClickListener(this);

            menuButton.setOnClickListener(this);
            favCheckBox.setOnClickListener(this);
            retweetCheckBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() returns the holder's current adapter position. It is read at
            // click time, so it reflects inserts and removals made since the bind.
            int position = getAdapterPosition();
            // NO_POSITION means the holder has no current adapter position, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            final Talk talk = talks.get(position);

            switch (v.getId()) {
                case R.id.ivProfile:
                case R.id.tvUserName:
                    // Tapping the viewer's own profile image or username opens nothing.
                    if (!talk.isMe()) {
                        // Passes false and the creator's username; MentionSpan passes true only
                        // when the tag matches the signed-in user's name.
                        new ProfileOpenTask(activity, false, talk.getCreatorUsername()).execute();
                    }
                    break;
                case R.id.ivMenu:
                    // The dialog gets 1 and the row's current adapter position. It is shown
                    // through whichever host the adapter was built with.
                    ItemListDialogFragment itemDialog = ItemListDialogFragment.newInstanceWithViewId(1, getAdapterPosition());
                    if (talkListHost != null) {
                        itemDialog.show(talkListHost.getChildFragmentManager(), itemDialog.getTag());
                    } else {
                        itemDialog.show(profileActivity.getSupportFragmentManager(), itemDialog.getTag());
                    }
                    break;
                case R.id.cbFav:
                    // The like flip happens here, and toggleLike sends the new value. Example: 5
                    // likes with hasLiked true become 4 with hasLiked false; the row is redrawn
                    // only when the server answers with status "1".
                    if (talk.getTalkResponse().isHasLiked()) {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() - 1);
                    } else {
                        talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() + 1);
                    }

                    talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());

                    toggleLike(talk, position);
                    break;
                case R.id.cbRetweet:
                    // The checkbox toggles itself on click, so this flips it back. The retalk
                    // state it shows changes only when the server result redraws the list.
                    retweetCheckBox.setChecked(!retweetCheckBox.isChecked());
                    toggleRetalk(talk, position);
                    break;
                case R.id.actionContainer:
                    // The listener is told first, then the delete request is sent with the
                    // position read above.
                    actionListener.onActionClicked();
                    deleteTalk(talk.getTalkId(), position);
                    break;
                case R.id.llDetail:
                    // Opens the comments screen for this talk with ISUSER set to false.
                    activity.startActivity(new Intent(activity, CommentActivity.class)
                            .putExtra("TalkID", talk.getTalkId())
                            .putExtra("ISUSER", false));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;
            }
        }

        // Width of the action area revealed behind the row
        @Override
        public float getActionWidth() {
            return actionContainer.getWidth();
        }
    }

    /**
     * Reads the shared player's position and shows it on the seek bar and as two-digit seconds. It
     * keeps reposting itself until its callbacks are removed.
     */
    private class ProgressUpdater implements Runnable {
        private AppCompatSeekBar seekBar;
        private CustomTextView timeView;

        ProgressUpdater(AppCompatSeekBar seekBar, CustomTextView timeView) {
            this.seekBar = seekBar;
            this.timeView = timeView;
        }

        @Override
        public void run() {
            double currentDuration = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) currentDuration);
            // Only the seconds within the current minute are shown: at 75,300 ms, 75 s minus 60 s
            // gives "15".
            timeView.setText(String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) currentDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentDuration))));
            handler.postDelayed(this, 500);
        }
    }

    private class MentionSpan extends ClickableSpan {

        private String tag;

        MentionSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View view) {
            AppUtils.logMessage("TAG: " + tag);
            UserInfo userInfo = SessionHelper.getUserInfo();
            assert userInfo != null;

            // A mention opens that profile, passing whether the tag equals the signed-in user's
            // name. A hashtag opens HashTagTalkActivity with the tag, sign included, under
            // "HashTag". Any other text does nothing.
            if (AppUtils.isMention(tag)) {
                new ProfileOpenTask(activity, userInfo.getUserName().equals(tag), tag).execute();
            } else if (AppUtils.isHashtag(tag)) {
                Intent intent = new Intent(activity, HashTagTalkActivity.class);
                intent.putExtra("HashTag", tag);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
