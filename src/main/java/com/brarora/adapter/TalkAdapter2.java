/*
 * Shows a list of talks in a RecyclerView; each row has the creator's details, a title with
 * tappable #/@ tokens, counters for likes, retalks, comments and listens, and an audio player. All
 * rows share one MediaPlayer and one Handler. playingPosition records which row owns the player
 * (-1 for none), and progressUpdater refreshes that row's seek bar and time every 500 ms. Tapping
 * play on another row resets the player, loads the talk's file asynchronously and starts it once
 * prepared; finishing the talk reports a listen to the server. Like and retalk taps change the
 * counts locally, call the API, and on status "1" replace the talk's TalkResponse with the
 * server's copy.
 */
package com.brarora.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HashTagTalkActivity;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.fragment.ItemListDialogFragment;
import com.brarora.fragment.SearchFragment;
import com.brarora.api.ProgressProvider;
import com.brarora.api.BraroraApi;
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

public class TalkAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Used for resources, network checks, image loading and starting other screens.
   */
  private Activity activity;
  /**
   * The one player for every row; only the row at playingPosition drives it, and releasePlayer
   * ends its use for good.
   */
  private MediaPlayer mediaPlayer = new MediaPlayer();
  /**
   * Created on the thread that builds the adapter; it runs progressUpdater there so the seek bar
   * and time views are updated on that thread.
   */
  private Handler handler = new Handler();
  /**
   * Index into talks of the row that currently owns the player, or -1 when no row does.
   */
  private int playingPosition = -1;
  private int grayColor;
  private int primaryColor;
  /**
   * Colour for #/@ tokens in titles, resolved once in the constructor.
   */
  private final int accentColor;
  private int blackColor;
  /**
   * Held by reference, not copied; rows read talks from it and change their flags and counts in
   * place.
   */
  private List<Talk> talks;
  /**
   * Null while nothing is prepared. It is removed from the handler before it is replaced or
   * cleared, so only one updater is scheduled at a time.
   */
  private ProgressUpdater progressUpdater;
  /**
   * Only its child fragment manager is used, to host the row menu dialog.
   */
  private SearchFragment searchFragment;


  /**
   * Reports the talk's current listened flag to the server; the completion listener sets the flag
   * to true first, so "true" is sent. On status "1" the server's TalkResponse replaces the local
   * one and the row at position is redrawn.
   */
  private void markListened(final Talk talk, final int position) {
    if (AppUtils.isNetworkAvailable(activity)) {
      HashMap<String, String> requestObject = new HashMap<String, String>();
      // Values are sent as strings, so talk id 42 becomes "42" and a flag becomes "true" or
      // "false".
      requestObject.put("TalkID", talk.getTalkId() + "");
      requestObject.put("HasListened", talk.getTalkResponse().isHasListened() + "");
      // The call is queued and its callback runs later, so it redraws the position captured when
      // the request was made.
      ApiClient.create().create(BraroraApi.class).markAsListened(SessionHelper.getAccessToken(), requestObject)
          .enqueue(new Callback<ApiResponse<TalkResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
              if (response.isSuccessful() && response.body() != null) {
                if (response.body().getStatus().equals("1")) {
                  talk.setTalkResponse(response.body().getResult());
                  notifyItemChanged(position);
                } else {

                  AppUtils.showToast(response.body().getMessage());
                }

                // Logged for both status outcomes, since the message is read whenever a body is
                // present.
                Log.e("LISTENED response 0", response.body().getMessage());
              } else {

                // A non-2xx reply or an empty body only shows the HTTP code, for example "500";
                // the talk is left unchanged.
                Log.e("LISTENED UnSuccessful", response.code() + "");
                AppUtils.showToast(response.code() + "");
              }
            }

            @Override
            public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable t) {
              Log.e("LISTENED Fail", t.getMessage() + "");
              AppUtils.showToast(t.getMessage() + "");
            }
          });
    } else {
      // Offline, no request is made and nothing about the talk changes.
      AppUtils.showNetworkError();
    }
  }

  /**
   * Sends the like state already held in the talk. The cbFav click has flipped the flag and
   * adjusted the count before this runs, so the new state is what reaches the server.
   */
  private void toggleLike(final Talk talk, final int position) {

    if (AppUtils.isNetworkAvailable(activity)) {
      HashMap<String, String> requestObject = new HashMap<String, String>();
      requestObject.put("TalkID", talk.getTalkId() + "");
      requestObject.put("HasLiked", talk.getTalkResponse().isHasLiked() + "");
      ApiClient.create().create(BraroraApi.class).likeUnlike(SessionHelper.getAccessToken(), requestObject)
          .enqueue(new Callback<ApiResponse<TalkResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {
              if (response.isSuccessful() && response.body() != null) {
                if (response.body().getStatus().equals("1")) {
                  // The server's counts and flags overwrite the values guessed locally by the
                  // click.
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
            public void onFailure(Call<ApiResponse<TalkResponse>> call, Throwable t) {

              Log.e("HASLIKE Fail", t.getMessage() + "");
              AppUtils.showToast(t.getMessage() + "");
            }
          });
    } else {
      // Offline, the local flip made by the click stays in place.
      AppUtils.showNetworkError();
    }
  }

  /**
   * Unlike toggleLike, this method flips the retalk flag and count itself before sending the new
   * flag.
   */
  private void toggleRetalk(final Talk talk, final int position) {

    if (AppUtils.isNetworkAvailable(activity)) {
      // Example: count 3 and not retalked becomes count 4 with the flag true, and "true" is sent.
      if (talk.getTalkResponse().isHasRetalked()) {
        talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() - 1);
      } else {
        talk.getTalkResponse().setRetalkedCount(talk.getTalkResponse().getRetalkedCount() + 1);
      }
      talk.getTalkResponse().setHasRetalked(!talk.getTalkResponse().isHasRetalked());
      HashMap<String, String> requestObject = new HashMap<String, String>();
      requestObject.put("TalkID", talk.getTalkId() + "");
      requestObject.put("HasRetalked", talk.getTalkResponse().isHasRetalked() + "");
      ApiClient.create().create(BraroraApi.class).saveAsReTalk(SessionHelper.getAccessToken(), requestObject)
          .enqueue(new Callback<ApiResponse<TalkResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<TalkResponse>> call, Response<ApiResponse<TalkResponse>> response) {

              if (response.isSuccessful() && response.body() != null) {
                if (response.body().getStatus().equals("1")) {
                  talk.setTalkResponse(response.body().getResult());
                  // Puts the same talk object back at its slot before redrawing that row.
                  talks.set(position,talk);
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

              Log.e("HASRETALK Fail", t.getMessage() + "");
              AppUtils.showToast(t.getMessage() + "");

            }
          });
    } else {
      // Offline, the flag and count are left as they were, because the flip happens only on the
      // network branch.
      AppUtils.showNetworkError();
    }
  }


  /**
   * Colours are looked up once here so binding does not resolve them for every row.
   */
  public TalkAdapter2(Activity activity, List<Talk> talks,SearchFragment searchFragment) {
    this.activity = activity;
    this.searchFragment=searchFragment;
    this.talks = talks;
    blackColor = activity.getResources().getColor(R.color.black);
    grayColor = activity.getResources().getColor(android.R.color.darker_gray);
    primaryColor = activity.getResources().getColor(R.color.colorPrimaryDark);
    accentColor = activity.getResources().getColor(R.color.colorPrimaryDark2);
  }

  @Override
  public int getItemCount() {
    // A null list is treated as empty.
    return talks != null ? talks.size() : 0;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Every row uses the same layout; viewType is not consulted.
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_talk_remove, parent, false);
    return new TalkViewHolder(v);
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
    if (holder instanceof TalkViewHolder) {
      TalkViewHolder talkViewHolder = (TalkViewHolder) holder;
      final Talk talk = talks.get(position);
      String image = talk.getCreatorProfileImage();
      // A missing image still loads the default drawable, so the old picture in a recycled image
      // view is replaced.
      if (AppUtils.isNotEmpty(image)) {
        com.squareup.picasso.Picasso.with(activity).load(image).placeholder(R.drawable.ic_app_icon_bg_white).into(talkViewHolder.profileImage);
      } else {
        com.squareup.picasso.Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(talkViewHolder.profileImage);
      }
      String name = talk.getCreatorFullname();
      // Null or empty names, usernames and times are shown as an empty string rather than left
      // over from a recycled row.
      talkViewHolder.fullNameText.setText(AppUtils.isNotEmpty(name) ? talk.getCreatorFullname() : "");
      String username = talk.getCreatorUsername();
      talkViewHolder.userNameText.setText(AppUtils.isNotEmpty(username) ? talk.getCreatorUsername() : "");
      String time = talk.getCreatedAgo();
      talkViewHolder.timeText.setText(AppUtils.isNotEmpty(time) ? talk.getCreatedAgo() : "");

      // With an empty title the description is cleared, so a recycled view does not keep the text
      // of the row it showed before.
      if (AppUtils.isNotEmpty(talk.getTitle())) {

        SpannableString ss = new SpannableString(talk.getTitle());
        // The whole title is black first; the accent spans added below are set later and so are
        // drawn over it for the tokens.
        ss.setSpan(new ForegroundColorSpan(blackColor), 0, ss.length(), 0);

        // Matches # or @ followed by any run of non-space characters, so "hi #news @bob!" yields
        // "#news" and "@bob!", prefix and punctuation included.
        Matcher matcher = Pattern.compile("[#@](\\S+)").matcher(talk.getTitle());
        while (matcher.find()) {
          // Each match gets a tap handler holding the full token text, prefix included.
          ss.setSpan(new HashTagSpan(matcher.group()), matcher.start(), matcher.end(), 0);
          ss.setSpan(new ForegroundColorSpan(accentColor), matcher.start(), matcher.end(), 0);
        }
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        talkViewHolder.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
        talkViewHolder.descriptionText.setText(ss);
      } else {
        talkViewHolder.descriptionText.setText("");
      }

      // Counts are shown as plain numbers and the checked state mirrors the talk's flags.
      talkViewHolder.favCheckBox.setText("" + talk.getTalkResponse().getLikedCount());
      talkViewHolder.favCheckBox.setChecked(talk.getTalkResponse().isHasLiked());

      talkViewHolder.retweetCheckBox.setText("" + talk.getTalkResponse().getRetalkedCount());
      talkViewHolder.retweetCheckBox.setChecked(talk.getTalkResponse().isHasRetalked());

      // The retalk banner appears only when at least one retalk is counted, and tapping it opens
      // the following screen for this talk.
      if (talk.getTalkResponse().getRetalkedCount() > 0) {
        talkViewHolder.whatYouDidLayout.setVisibility(View.VISIBLE);
        talkViewHolder.whatYouDidLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AppUtils.openFollowingScreen(activity, talk);
          }
        });
        // Worked numbers: not retalked with users [A, B, C] shows "A and 2 more has retalked".
        // Retalked with three users shows "You and 2 more has retalked", and with one user "You
        // Retalked".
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
      // The comment counter turns primary colour with the selected icon when the user has
      // commented, and gray otherwise.
      if (talk.getTalkResponse().isHasCommented()) {
        talkViewHolder.messageCountText.setTextColor(primaryColor);
        talkViewHolder.messageCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_selected), null, null, null);
      } else {
        talkViewHolder.messageCountText.setTextColor(grayColor);
        talkViewHolder.messageCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_message_unselected), null, null, null);
      }

      talkViewHolder.speakerCountText.setText("" + talk.getTalkResponse().getListenedCount());

      // Same colouring rule for the listen counter, driven by the listened flag.
      if (talk.getTalkResponse().isHasListened()) {
        talkViewHolder.speakerCountText.setTextColor(primaryColor);
        talkViewHolder.speakerCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_selected), null, null, null);
      } else {
        talkViewHolder.speakerCountText.setTextColor(grayColor);
        talkViewHolder.speakerCountText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.ic_speaker_unselected), null, null, null);
      }

      if (talk.isMe()) {
        // INVISIBLE rather than GONE keeps the row layout the same for the user's own talks.
        talkViewHolder.menuButton.setVisibility(View.INVISIBLE);
      } else {
        talkViewHolder.menuButton.setVisibility(View.VISIBLE);
      }
      // A selected talk is the one loaded in the player, so its row keeps the pause icon and its
      // progress.
      if (talk.isSelected()) {
        talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
      } else {
        talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
        // Any row that is not selected is reset to zero progress and shows its duration instead.
        talkViewHolder.seekBar.setProgress(0);
        if (AppUtils.isNotEmpty("" + talk.getDuration())) {
          // The duration is padded to two characters, so 7 shows "07" and 12 shows "12".
          if (String.valueOf(talk.getDuration()).length() > 1) {
            talkViewHolder.showTimeText.setText("" + talk.getDuration());
          } else {
            talkViewHolder.showTimeText.setText("0" + talk.getDuration());
          }
        } else {
          talkViewHolder.showTimeText.setText("00");
        }
      }

      // Stops playback when this row's texture surface is destroyed, as can happen when the row
      // leaves the screen.
      talkViewHolder.textureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          // Only the row that owns the player while it is actually playing gives up ownership
          // here; a paused owner keeps it.
          if (playingPosition == position) {
            if (mediaPlayer.isPlaying()) {
              talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
              pausePlayback();
              talkViewHolder.seekBar.setProgress(0);
              talkViewHolder.showTimeText.setText("00");
              playingPosition = -1;
              progressUpdater = null;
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
      // Tapping the row that owns the player toggles pause and resume; tapping any other row takes
      // the player over and loads this talk.
      talkViewHolder.playPauseButton.setOnClickListener(view -> {
        if (playingPosition == position) {
          if (mediaPlayer.isPlaying()) {
            talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
            pausePlayback();
          } else {
            talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
            startPlayback();
          }
        } else {
          // The previous owner's updater is stopped and its talk is unselected; redrawing that row
          // resets its icon and seek bar.
          if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            talks.get(playingPosition).setSelected(false);
            notifyItemChanged(playingPosition);
          }
          playingPosition = position;
          try {
            // reset() returns the player to its idle state, which setDataSource needs, whatever
            // the player was doing before.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(talk.getFileUrl());
            // prepareAsync() returns at once; the lines that need the prepared player
            // run in this listener when it is ready.
            mediaPlayer.setOnPreparedListener(player -> {
              // The seek bar range is in milliseconds, matching the positions that ProgressUpdater
              // writes.
              talkViewHolder.seekBar.setMax(mediaPlayer.getDuration());
              talkViewHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
              AppUtils.logMessage("DURATION: " + mediaPlayer.getDuration() + "---" + position);
              talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_pause_black);
              // A new updater is bound to this row's seek bar and time text, so only this row is
              // refreshed.
              progressUpdater = new ProgressUpdater(talkViewHolder.seekBar, talkViewHolder.showTimeText);
              // On completion the player goes back to idle, this row returns to its start state,
              // ownership is dropped and the listen is reported.
              mediaPlayer.setOnCompletionListener(mp -> {
                mp.reset();
                talkViewHolder.seekBar.setProgress(0);
                talkViewHolder.showTimeText.setText("00");
                talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
                handler.removeCallbacks(progressUpdater);
                talks.get(playingPosition).setSelected(false);
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                progressUpdater = null;
                // Set before markListened, because that method sends the talk's current listened
                // flag.
                talk.getTalkResponse().setHasListened(true);
                markListened(talk, position);
              });
              // Marked selected before starting, so a redraw of this row keeps the pause icon.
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
              talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
              // Returning true marks the error as handled, so MediaPlayer does not also call the
              // completion listener and no listen is reported.
              return true;
            });
            // Returns at once; the prepared or error listener above continues the work.
            mediaPlayer.prepareAsync();
          } catch (IOException ex) {
            AppUtils.logMessage("ERROR: " + ex.getMessage());
            // Nothing is loaded: the player goes back to idle and no row owns it,
            // so the next tap loads the talk again.
            mediaPlayer.reset();
            playingPosition = -1;
            progressUpdater = null;
            talkViewHolder.playPauseButton.setImageResource(R.drawable.ic_play_black);
          }
        }
      });

    }

  }


  /**
   * Needs a prepared player and a non-null progressUpdater. The first post refreshes the row at
   * once, and the updater then reschedules itself.
   */
  private void startPlayback() {
    mediaPlayer.start();
    handler.post(progressUpdater);
  }

  /**
   * Pausing stops the repeating updates, leaving the seek bar and time at the last values shown.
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
    // Removes the pending updater first so it cannot read the player after release.
    handler.removeCallbacks(progressUpdater);
    mediaPlayer.release();
  }

  /**
   * Copies the player's position into one row's seek bar and time text, and keeps rescheduling
   * itself until removed from the handler.
   */
  private class ProgressUpdater implements Runnable {
    private AppCompatSeekBar seekBar;
    private  CustomTextView timeText;

    ProgressUpdater(AppCompatSeekBar seekBar,CustomTextView timeText) {
      this.seekBar = seekBar;
      this.timeText = timeText;
    }

    @Override
    public void run() {

      final double progress = mediaPlayer.getCurrentPosition();
      seekBar.setProgress((int) progress);
      // Only the seconds within the current minute are shown: 75,300 ms gives 75 − 60 = 15,
      // printed as "15".
      timeText.setText(String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long)progress) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)progress))));
      // Runs again after 500 milliseconds
      handler.postDelayed(this, 500);
    }
  }

  /**
   * Tap handler for one #/@ token; the stored text includes the leading # or @.
   */
  private class HashTagSpan extends ClickableSpan {
    private String tag;

    HashTagSpan(String tag) {
      this.tag = tag;
    }

    @Override
    public void onClick(View widget) {
      AppUtils.logMessage("TAG: " + tag);
      UserInfo user = SessionHelper.getUserInfo();
      assert user != null;
      if (AppUtils.isMention(tag)) {
        new ProfileOpenTask(activity, user.getUserName().equals(tag), tag).execute();
      } else if (AppUtils.isHashtag(tag)) {
        Intent intent = new Intent(activity, HashTagTalkActivity.class);
        intent.putExtra("HashTag", tag);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
      }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      // Removes the link underline; the token's colour comes from the accent span set in
      // onBindViewHolder.
      ds.setUnderlineText(false);
    }
  }

  /**
   * Finds the row's views once and handles clicks on them; getActionWidth reports the width of the
   * action container.
   */
  public class TalkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ProgressProvider {
    public View actionContainer, detailContainer;
    private CircleImageView profileImage;
    private AppCompatImageView menuButton;
    private AppCompatImageButton playPauseButton;
    private CustomTextView fullNameText, userNameText, timeText, descriptionText, showTimeText, messageCountText, speakerCountText,whatYouDidText;
    private AppCompatSeekBar seekBar;
    private AppCompatCheckBox favCheckBox, retweetCheckBox;
    private LinearLayout whatYouDidLayout;
    private TextureView textureView;

    @Override
    public float getActionWidth() {
      return actionContainer.getWidth();
    }

    public TalkViewHolder(View itemView) {
      super(itemView);
      actionContainer = itemView.findViewById(R.id.actionContainer);
      detailContainer = itemView.findViewById(R.id.llDetail);
      whatYouDidLayout=(LinearLayout) itemView.findViewById(R.id.llWhatYouDid);
      whatYouDidText=(CustomTextView) itemView.findViewById(R.id.tvWhatYouDid);
      profileImage = itemView.findViewById(R.id.ivProfile);
      menuButton = itemView.findViewById(R.id.ivMenu);
      playPauseButton = itemView.findViewById(R.id.ibPlayPause);
      fullNameText = itemView.findViewById(R.id.tvFullName);
      userNameText = itemView.findViewById(R.id.tvUserName);
      timeText = itemView.findViewById(R.id.tvTime);
      descriptionText = itemView.findViewById(R.id.tvDescription);
      showTimeText = itemView.findViewById(R.id.tvShowTime);
      messageCountText = itemView.findViewById(R.id.tvMessage);
      speakerCountText = itemView.findViewById(R.id.tvSpeaker);
      favCheckBox = itemView.findViewById(R.id.cbFav);
      retweetCheckBox = itemView.findViewById(R.id.cbRetweet);
      seekBar = itemView.findViewById(R.id.seekBar);
      textureView = itemView.findViewById(R.id.textureView);

      // The seek bar only shows progress; it does not accept touches
      seekBar.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });



      // Listeners are set once per holder; onClick looks up the current adapter position each
      // time, so a recycled holder acts on the talk it now shows.
      actionContainer.setOnClickListener(this);
      profileImage.setOnClickListener(this);
      userNameText.setOnClickListener(this);
      detailContainer.setOnClickListener(this);
      menuButton.setOnClickListener(this);
      favCheckBox.setOnClickListener(this);
      retweetCheckBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      int position = getAdapterPosition();
      // NO_POSITION means the holder is not bound to a current item, for example during removal,
      // so the click is ignored.
      if (position == RecyclerView.NO_POSITION) return;
      final Talk talk = talks.get(position);
      switch (view.getId()) {
        case R.id.ivMenu:
          // The dialog is given the row's adapter position.
          ItemListDialogFragment itemListDialogFragment = ItemListDialogFragment.newInstanceWithViewId(1,
              getAdapterPosition());
          itemListDialogFragment.show(searchFragment.getChildFragmentManager(), itemListDialogFragment.getTag());
          break;

        case R.id.ivProfile:
        case R.id.tvUserName:
          // The isMe flag tells the profile task whether this is the user's own profile.
          new ProfileOpenTask(activity, talk.isMe(), talk.getCreatorUsername()).execute();
          break;

        case R.id.llDetail:
          // Opens the comment screen for this talk, with ISUSER set to false.
          activity.startActivity(new Intent(activity, CommentActivity.class).putExtra("TalkID", talk.getTalkId()).putExtra("ISUSER",false));
          activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
          break;

        case R.id.cbFav:
          // The change is shown before the server answers: liked with 5 becomes unliked with 4.
          // The row is redrawn, then toggleLike sends the new flag.
          if (talk.getTalkResponse().isHasLiked()) {
            talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() - 1);
          } else {
            talk.getTalkResponse().setLikedCount(talk.getTalkResponse().getLikedCount() + 1);
          }
          talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());
          notifyItemChanged(getAdapterPosition());
          toggleLike(talk, position);
          break;

        case R.id.cbRetweet:
          // A click has already toggled the checkbox by the time this listener runs, so this
          // reverts it; toggleRetalk then flips the model, and the box follows once the row is
          // redrawn.
          retweetCheckBox.setChecked(!retweetCheckBox.isChecked());
          toggleRetalk(talk,position);
          break;
      }
    }
  }
}
