/*
 * Shows a single talk and its comments, keyed by the TalkID extra. A page-1 request fills both the
 * header, through bindTalk, and the comment list; scrolling to the end of a list of at least 20
 * rows fetches further pages, tracked by pageIndex, loadingMore and pageCall. The header's buttons
 * post comments, toggle like and retalk, and play the talk's audio, whose completion reports the
 * talk as listened. The comment field offers @ mentions through this class's own Tokenizer
 * methods. setupViews must run before any request, since every callback writes to the views and
 * adapter it creates.
 */
package com.brarora.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.adapter.CommentAdapter;
import com.brarora.adapter.SearchAdapter;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.fragment.ItemListDialogFragment;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.TalkComment;
import com.brarora.model2.TalkDetails;
import com.brarora.model2.TalkResponse;
import com.brarora.model2.UserInfo;
import com.brarora.model2.UserNameInfo;
import com.brarora.swipe.ItemActionListener;
import com.brarora.swipe.ItemSwipeCallback;
import com.brarora.swipe.TalkActionListener;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomAutoCompleteTextView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the mention tokenizer for commentInput and as the listener for the talk menu's item
 * choices.
 */
public class CommentActivity extends AppCompatActivity
        implements MultiAutoCompleteTextView.Tokenizer, ItemActionListener
{

    /**
     * Kept so anonymous callbacks and lambdas can pass the activity as a Context without writing
     * CommentActivity.this.
     */
    private Activity activity = this;

    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    /**
     * Rows shown by commentAdapter, which is built over this list in setupViews; every change
     * edits this list in place and then notifies the adapter. A null last element marks a page
     * request in progress: the scroll listener adds it and the page's callbacks remove it.
     */
    private List<TalkComment> comments = new ArrayList<>();
    private List<TalkComment> commentBuffer = new ArrayList<>();

    private CircleImageView profileImage;
    private CustomTextView fullNameView;
    private CustomTextView userNameView;
    private CustomTextView timeView;
    private CustomTextView descriptionView;
    private CustomTextView showTimeView;
    private CustomTextView messageView;
    private CustomTextView speakerView;
    private CustomTextView whatYouDidView;
    private CustomTextView commentsView;
    private CustomAutoCompleteTextView commentInput;

    private AppCompatCheckBox favCheckBox;
    private AppCompatCheckBox retweetCheckBox;
    private LinearLayout whatYouDidLayout;

    /**
     * Built anew from the user names each time the mention list arrives, then set as
     * commentInput's adapter.
     */
    private SearchAdapter mentionAdapter;
    private List<UserNameInfo> mentionUsers = new ArrayList<>();

    private Paint paint = new Paint();

    /**
     * Read from the TalkID extra; when it stays 0, onCreate loads nothing.
     */
    private int talkId;

    public TalkActionListener swipeHelper;
    public TalkActionListener.SwipeListener swipeListener;

    private AppCompatDialog progressDialog;

    /**
     * Null until the first page-1 reply, and replaced by each page-1 or post reply. Its selected
     * flag means its file has been given to mediaPlayer; completion, error and onPause clear it.
     */
    public Talk talk = null;
    private AppCompatImageButton playPauseButton;
    private AppCompatSeekBar seekBar;
    /**
     * Created once, in the first bindTalk, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    private Handler handler = new Handler();
    private ProgressUpdater progressUpdater;

    /**
     * Next page number to request. Page 1 comes with the talk from refreshComments or addComment,
     * so scrolling starts at 2, and the number advances by one only when a page returns comments.
     */
    private int pageIndex = 2;
    /** The page request in flight, cancelled when the list is emptied for page 1. */
    private Call<ApiResponse<TalkDetails>> pageCall;
    /**
     * isUserTalk, from the ISUSER extra, turns off opening the creator's profile from the header.
     * loadingMore stops the scroll listener from asking for another page; it stays set after an
     * empty page, which ends paging until restartPaging or refreshComments clears it.
     */
    private boolean isUserTalk = false, loadingMore = false;

    /**
     * Moves the seek bar to the player's position and shows the seconds within the current minute,
     * then re-posts itself every 250 ms until the handler's callbacks are removed by pauseAudio,
     * completion, an error or onPause.
     */
    private class ProgressUpdater implements Runnable
    {
        private AppCompatSeekBar seekBar;
        private CustomTextView timeView;

        ProgressUpdater(AppCompatSeekBar seekBar, CustomTextView timeView)
        {
            this.seekBar = seekBar;
            this.timeView = timeView;
        }

        @Override
        public void run()
        {
            double currentPosition = mediaPlayer.getCurrentPosition();
            seekBar.setProgress((int) currentPosition);
            // Seconds past the whole minutes, as two digits: at 75,300 ms, 75 seconds minus 60 for
            // the one full minute gives "15".
            timeView.setText(String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition))));
            // handler was created with the activity on the main thread, so every repeat runs on
            // the UI thread, where the views may be changed.
            handler.postDelayed(this, 250);
        }
    }

    /**
     * Sends a report for talkId with one flag per reason, each sent as the string "true" or
     * "false", plus an empty description. The progress dialog covers the request and is dismissed
     * on every outcome; the user sees a message only for a status other than "1", an HTTP error or
     * a failure.
     */
    private void reportTalk(final int talkId, boolean isSpam,
            boolean isSexuallyExplicit, boolean isViolentOrDangerous,
            boolean isHateSpeechHarassmentOrBullying, boolean isSomeThingElse)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            AppUtils.showDialog(progressDialog);

            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talkId + "");
            request.put("IsSpam", isSpam + "");
            request.put("IsSexuallyExplicit", isSexuallyExplicit + "");
            request.put("IsViolentOrDangerous", isViolentOrDangerous + "");
            request.put("IsHateSpeechHarassmentOrBullying",
                    isHateSpeechHarassmentOrBullying + "");
            request.put("IsSomethingElse", isSomeThingElse + "");
            request.put("Description", "");

            ApiClient.create().create(BraroraApi.class)
                    .reportTalk(SessionHelper.getAccessToken(), request)
                    .enqueue(new Callback<ApiResponse<Object>>()
                    {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call,
                                Response<ApiResponse<Object>> response)
                        {
                            // A body status of "1" marks success in every request on this screen;
                            // any other status carries a server message.
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (!response.body().getStatus().equals("1"))
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("REPORT response 0",
                                        response.body().getMessage());
                            } else
                            {
                                // A non-2xx reply, or one with no body, shows only the HTTP status
                                // code.
                                Log.e("REPORT UnSuccessful",
                                        response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call,
                                Throwable t)
                        {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("REPORT Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Builds a full-screen report dialog that neither back nor an outside tap can close, so only
     * its Cancel and OK buttons dismiss it. OK turns the checked radio button into one reason flag
     * and calls reportTalk.
     */
    private void showReportDialog(final Activity context, final int talkId)
    {
        final AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.dialog_report);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final RadioGroup group = (RadioGroup) dialog
                .findViewById(R.id.rgReport);
        assert group != null;

        dialog.findViewById(R.id.btnCancel).setOnClickListener((v) ->
        {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnOk).setOnClickListener((View v) ->
        {
            boolean isHateSpeechHarassmentOrBullying = false;
            boolean isSomeThingElse = false;
            boolean isViolentOrDangerous = false;
            boolean isSexuallyExplicit = false;
            boolean isSpam = false;

            // With no button checked the id is -1, which matches no case, so the report goes out
            // with every flag false.
            switch (group.getCheckedRadioButtonId())
            {
            case R.id.rbSpam:
                isSpam = true;
                break;
            case R.id.rbSexually:
                isSexuallyExplicit = true;
                break;
            case R.id.rbVoilent:
                isViolentOrDangerous = true;
                break;
            case R.id.rbHate:
                isHateSpeechHarassmentOrBullying = true;
                break;
            case R.id.rbSomething:
                isSomeThingElse = true;
                break;
            }

            reportTalk(talkId, isSpam, isSexuallyExplicit,
                    isViolentOrDangerous, isHateSpeechHarassmentOrBullying,
                    isSomeThingElse);
            dialog.dismiss();
        });

        // The layout and colours are applied only when the dialog returns a window.
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow()
                    .setBackgroundDrawableResource(android.R.color.transparent);

            // Status bar colouring uses API 21 window calls, so older devices keep the default
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                dialog.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialog.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dialog.getWindow().setStatusBarColor(
                        context.getResources().getColor(R.color.colorPrimaryDark));
            }
        }

        dialog.show();
    }

    /**
     * Tells the server the talk was listened to, sending its current HasListened flag, which the
     * completion listener sets to true before calling. On success the server's response data
     * replaces the talk's and the header is redrawn; no progress dialog is shown.
     */
    private void markListened(final Talk talk)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talk.getTalkId() + "");
            request.put("HasListened",
                    talk.getTalkResponse().isHasListened() + "");

            ApiClient.create().create(BraroraApi.class)
                    .markAsListened(SessionHelper.getAccessToken(), request)
                    .enqueue(new Callback<ApiResponse<TalkResponse>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<TalkResponse>> call,
                                Response<ApiResponse<TalkResponse>> response)
                        {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    talk.setTalkResponse(
                                            response.body().getResult());
                                    bindTalk();
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("LISTENED response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("LISTENED UnSuccessful",
                                        response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<TalkResponse>> call, Throwable t)
                        {
                            Log.e("LISTENED Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Posts commentText to the talk under the progress dialog. A success reply carries the talk
     * and its first comment page, which replace the header and the list.
     */
    private void addComment(String commentText)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            AppUtils.showDialog(progressDialog);

            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talkId + "");
            request.put("CommentText", commentText);

            ApiClient.create().create(BraroraApi.class)
                    .addComment(SessionHelper.getAccessToken(), request)
                    .enqueue(new Callback<ApiResponse<TalkDetails>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<TalkDetails>> call,
                                Response<ApiResponse<TalkDetails>> response)
                        {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    TalkDetails details = response.body()
                                            .getResult();

                                    // The talk from the reply replaces the current one and
                                    // keeps its playing state. A null talk leaves the header as
                                    // it was.
                                    boolean selected = talk != null && talk.isSelected();
                                    talk = details.getTalk();
                                    if (talk != null)
                                    {
                                        talk.setSelected(selected);
                                        bindTalk();
                                    }

                                    List<TalkComment> result = details.getComments();
                                    if (result != null && result.size() > 0)
                                    {
                                        // A successful post replaces the list with the comments
                                        // from the reply, but only when that list is non-empty.
                                        // Paging restarts as after refreshComments.
                                        restartPaging();
                                        comments.clear();
                                        comments.addAll(result);
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("ADDCOMMENT response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("ADDCOMMENT UnSuccessful",
                                        response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<TalkDetails>> call,
                                Throwable t)
                        {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("ADDCOMMENT Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Sends the like flag that the fav box's click handler has already flipped locally, so
     * HasLiked holds the new value. On success the server's response data replaces the talk's, and
     * bindTalk redraws the counts and check states from it.
     */
    private void toggleLike(final Talk talk)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talk.getTalkId() + "");
            request.put("HasLiked", talk.getTalkResponse().isHasLiked() + "");

            ApiClient.create().create(BraroraApi.class)
                    .likeUnlike(SessionHelper.getAccessToken(), request)
                    .enqueue(new Callback<ApiResponse<TalkResponse>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<TalkResponse>> call,
                                Response<ApiResponse<TalkResponse>> response)
                        {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    talk.setTalkResponse(
                                            response.body().getResult());
                                    bindTalk();
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("HASLIKE response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("HASLIKE UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<TalkResponse>> call,
                                Throwable t)
                        {
                            Log.e("HASLIKE Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Fetches one further comment page. The parameter is the page number sent; the field pageIndex
     * is what advances. The call is kept in pageCall so refreshComments and restartPaging can
     * cancel it.
     */
    private void loadComments(int pageIndex)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talkId + "");
            request.put("PageIndex", pageIndex + "");

            pageCall = ApiClient.create().create(BraroraApi.class)
                    .getComments(SessionHelper.getAccessToken(), request);
            pageCall.enqueue(new Callback<ApiResponse<TalkDetails>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<TalkDetails>> call,
                                Response<ApiResponse<TalkDetails>> response)
                        {
                            // First drops the trailing null placeholder added by the scroll
                            // listener and clears loadingMore. After the removal, size() equals
                            // the removed row's old index, which is what notifyItemRemoved needs:
                            // with 21 rows, index 20 is removed and size() becomes 20.
                            if (comments.get(comments.size() - 1) == null)
                            {
                                comments.remove(comments.size() - 1);
                                commentAdapter.notifyItemRemoved(comments.size());
                                endLoadMore();
                            }

                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    List<TalkComment> result = response.body()
                                            .getResult().getComments();
                                    if (result != null && result.size() > 0)
                                    {
                                        // Only a non-empty page moves paging on: with pageIndex 2,
                                        // a page of 15 comments makes the next request ask for
                                        // page 3. The field is named through CommentActivity.this
                                        // because the method's parameter hides it.
                                        CommentActivity.this.pageIndex += 1;
                                        comments.addAll(result);
                                        commentAdapter.notifyDataSetChanged();
                                    } else
                                    {
                                        // An empty page sets loadingMore and leaves it set, so the
                                        // scroll listener asks for nothing more until paging
                                        // restarts.
                                        beginLoadMore();
                                    }
                                }
                                Log.e("GETCOMMENT response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("GETCOMMENT UnSuccessful",
                                        response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<TalkDetails>> call,
                                Throwable t)
                        {
                            // A page cancelled because the list was emptied has nothing left
                            // to change.
                            if (call.isCanceled()) return;
                            // A failed page removes its placeholder the same way and leaves
                            // loadingMore clear, so the next scroll to the end asks for the same
                            // pageIndex again.
                            if (comments.get(comments.size() - 1) == null)
                            {
                                comments.remove(comments.size() - 1);
                                commentAdapter.notifyItemRemoved(comments.size());
                                endLoadMore();
                            }
                            Log.e("GETCOMMENT Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Flips the retalk flag and count before the request, so the request carries the new state: a
     * retalked talk with count 4 becomes not retalked with 3. On success the reply's response data
     * replaces these values and bindTalk redraws the header.
     */
    private void toggleRetalk(final Talk talk)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            AppUtils.showDialog(progressDialog);

            if (talk.getTalkResponse().isHasRetalked())
            {
                talk.getTalkResponse().setRetalkedCount(
                        talk.getTalkResponse().getRetalkedCount() - 1);
            } else
            {
                talk.getTalkResponse().setRetalkedCount(
                        talk.getTalkResponse().getRetalkedCount() + 1);
            }

            talk.getTalkResponse()
                    .setHasRetalked(!talk.getTalkResponse().isHasRetalked());

            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talk.getTalkId() + "");
            request.put("HasRetalked", talk.getTalkResponse().isHasRetalked() + "");

            ApiClient.create().create(BraroraApi.class)
                    .saveAsReTalk(SessionHelper.getAccessToken(), request)
                    .enqueue(new Callback<ApiResponse<TalkResponse>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<TalkResponse>> call,
                                Response<ApiResponse<TalkResponse>> response)
                        {
                            AppUtils.dismissDialog(progressDialog);
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    talk.setTalkResponse(
                                            response.body().getResult());
                                    bindTalk();
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("HASRETALK response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("HASRETALK UnSuccessful",
                                        response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<TalkResponse>> call,
                                Throwable t)
                        {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("HASRETALK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Blocks the talk's creator by user name; on success the screen closes through onBackPressed,
     * and the dialog is dismissed after that call.
     */
    private void blockUser(final Talk talk)
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().create(BraroraApi.class)
                    .blockUser(SessionHelper.getAccessToken(), talk.getCreatorUsername())
                    .enqueue(new Callback<ApiResponse<Object>>()
                    {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call,
                                Response<ApiResponse<Object>> response)
                        {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    onBackPressed();
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("BLOCK response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("BLOCK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call,
                                Throwable t)
                        {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("BLOCK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Sets the toolbar as the action bar and shows the Comment string as its title.
     */
    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.Comment);
    }

    /**
     * Binds every view field, wires the click and scroll handlers, and builds the comment list
     * with its swipe helper, then requests the mention list. It must run before refreshComments,
     * whose reply writes to these fields.
     */
    private void setupViews()
    {
        findViewById(R.id.ibBack).setOnClickListener((v) ->
        {
            onBackPressed();
        });

        findViewById(R.id.ivMenu).setOnClickListener((v) ->
        {
            ItemListDialogFragment bottomSheetDialog = ItemListDialogFragment
                    .newInstance(1);
            bottomSheetDialog.show(getSupportFragmentManager(), bottomSheetDialog.getTag());
        });

        // The trimmed text is read before the field is cleared; a blank field shows an error
        // instead and posts nothing.
        findViewById(R.id.tvPost).setOnClickListener((v) ->
        {
            if (isCommentValid())
            {
                addComment(commentInput.getText().toString().trim());
                commentInput.setText("");
            }
        });

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(() ->
        {
            // The swipe spinner stops at once; refreshComments shows the progress dialog for the
            // reload instead.
            swipeRefreshLayout.setRefreshing(false);
            refreshComments();
        });

        profileImage = findViewById(R.id.ivProfile);

        fullNameView = findViewById(R.id.tvFullName);

        userNameView = findViewById(R.id.tvUserName);

        timeView = findViewById(R.id.tvTime);

        descriptionView = findViewById(R.id.tvDescription);

        showTimeView = findViewById(R.id.tvShowTime);

        messageView = findViewById(R.id.tvMessage);

        speakerView = findViewById(R.id.tvSpeaker);

        commentsView = findViewById(R.id.tvComments);

        favCheckBox = findViewById(R.id.cbFav);

        retweetCheckBox = findViewById(R.id.cbRetweet);

        whatYouDidLayout = findViewById(R.id.llWhatYouDid);

        whatYouDidView = findViewById(R.id.tvWhatYouDid);

        whatYouDidLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the talk field at click time, so it opens the screen for whichever talk
                // the latest reply bound.
                AppUtils.openFollowingScreen(activity, talk);
            }
        });

        profileImage.setOnClickListener((v) ->
        {
            // Tapping the picture or the user name opens the creator's profile only once a talk is
            // loaded, and never when the screen was opened with ISUSER true.
            if (talk != null && !isUserTalk)
            {
                new ProfileOpenTask(activity, talk.isMe(),
                        talk.getCreatorUsername()).execute();
            }
        });

        userNameView.setOnClickListener((v) ->
        {
            if (talk != null && !isUserTalk)
            {
                new ProfileOpenTask(activity, talk.isMe(),
                        talk.getCreatorUsername()).execute();
            }
        });

        favCheckBox.setOnClickListener((v) ->
        {
            // Until the talk has loaded there is nothing to like, and the box goes back.
            if (talk == null)
            {
                favCheckBox.setChecked(!favCheckBox.isChecked());
                return;
            }
            // Flips the local like state first, and toggleLike then sends this new flag: a liked
            // talk with 10 likes becomes unliked with 9 before the request.
            if (talk.getTalkResponse().isHasLiked())
            {
                talk.getTalkResponse().setLikedCount(
                        talk.getTalkResponse().getLikedCount() - 1);
            } else
            {
                talk.getTalkResponse().setLikedCount(
                        talk.getTalkResponse().getLikedCount() + 1);
            }
            talk.getTalkResponse().setHasLiked(!talk.getTalkResponse().isHasLiked());

            toggleLike(talk);
        });

        retweetCheckBox.setOnClickListener((v) ->
        {
            // The click has already toggled the box; setting it back leaves the check to bindTalk,
            // which sets it from the server's reply to toggleRetalk.
            retweetCheckBox.setChecked(!retweetCheckBox.isChecked());

            if (talk != null)
            {
                toggleRetalk(talk);
            }
        });

        playPauseButton = findViewById(R.id.ibPlayPause);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch keeps the user from dragging the bar; only ProgressUpdater
                // and the prepared listener move it.
                return true;
            }
        });

        commentInput = findViewById(R.id.etPost);
        commentInput.setMaxLines(3);
        // A threshold of 1 lets suggestions appear once a single character of the mention token
        // has been typed.
        commentInput.setThreshold(1);
        commentInput.setHorizontallyScrolling(false);
        commentInput.setOnTouchListener(new EditText.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.getId() == R.id.etPost)
                {
                    // While a finger is on the field, the parent is asked not to take the gesture,
                    // so a field of up to three lines can scroll its own text; the request is
                    // withdrawn on ACTION_UP. Returning false lets the field handle the touch as
                    // usual.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                }
                return false;
            }
        });
        // This activity supplies the token rules through findTokenStart, findTokenEnd and
        // terminateToken below.
        commentInput.setTokenizer(this);

        commentList = findViewById(R.id.recyclerView);
        commentList.setLayoutManager(new LinearLayoutManager(activity));
        commentAdapter = new CommentAdapter(activity, comments);
        commentList.setAdapter(commentAdapter);

        // The same swipe helper is attached to the list and also handed to the adapter as its
        // listener.
        swipeListener = new ItemSwipeCallback();
        swipeHelper = new TalkActionListener(swipeListener);
        swipeHelper.attachToRecyclerView(commentList);

        commentAdapter.setListener(swipeHelper);

        commentList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx,
                    int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                recyclerView.post(() ->
                {
                    // The check and the insertion run in a posted message, outside the scroll
                    // callback, where changing the adapter is allowed. Paging starts only when the
                    // last row is visible, at least 20 rows are loaded and loadingMore is clear:
                    // with 20 comments, seeing index 19 adds a null row at 20 and asks for
                    // pageIndex.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                            .getLayoutManager();
                    int lastVisibleItemPosition = layoutManager
                            .findLastVisibleItemPosition();
                    final boolean hasFullPage = comments.size() > 19;

                    if (!loadingMore && lastVisibleItemPosition == comments.size() - 1
                            && hasFullPage)
                    {
                        beginLoadMore();
                        // The null row stands for the request in progress until loadComments's
                        // callbacks remove it.
                        comments.add(null);
                        commentAdapter.notifyItemInserted(comments.size() - 1);
                        loadComments(pageIndex);
                    }
                });
            }
        });

        // Mention names are fetched once per screen, while the views are set up.
        loadMentionUsers();
    }

    /**
     * Rejects a blank comment by marking the field with an error and focusing it; otherwise
     * returns true.
     */
    private boolean isCommentValid()
    {
        boolean valid = true;
        if (commentInput.getText().toString().trim().isEmpty())
        {
            commentInput.setError("Empty Field");
            commentInput.requestFocus();
            valid = false;
        }

        return valid;
    }

    /**
     * Reloads page 1, which also brings the talk for the header. The list is emptied and any page
     * request in flight is cancelled before the new request, so a late page cannot land on the
     * fresh list; pageIndex goes back to 2 and loadingMore is cleared.
     */
    private void refreshComments()
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            AppUtils.showDialog(progressDialog);

            pageIndex = 2;
            comments.clear();
            // Retrofit reports a cancelled call through onFailure, where loadComments returns
            // early on isCanceled.
            if (pageCall != null) pageCall.cancel();
            commentAdapter.notifyDataSetChanged();
            endLoadMore();

            HashMap<String, String> request = new HashMap<>();
            request.put("TalkID", talkId + "");
            request.put("PageIndex", "1");

            ApiClient.create().create(BraroraApi.class)
                    .getComments(SessionHelper.getAccessToken(), request)
                    .enqueue(new Callback<ApiResponse<TalkDetails>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<TalkDetails>> call,
                                Response<ApiResponse<TalkDetails>> response)
                        {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    TalkDetails details = response.body()
                                            .getResult();

                                    // As in addComment, the reply's talk takes over the header
                                    // while keeping the old talk's selected flag.
                                    boolean selected = talk != null && talk.isSelected();
                                    talk = details.getTalk();
                                    if (talk != null)
                                    {
                                        talk.setSelected(selected);
                                        bindTalk();
                                    }

                                    List<TalkComment> result = details.getComments();
                                    // An empty or missing comment list leaves the list empty, and
                                    // with fewer than 20 rows the scroll listener will not page.
                                    if (result != null && result.size() > 0)
                                    {
                                        comments.addAll(result);
                                        commentAdapter.notifyDataSetChanged();
                                    }
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("GETCOMMENT response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("GETCOMMENT UnSuccessful",
                                        response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<TalkDetails>> call,
                                Throwable t)
                        {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("GETCOMMENT Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Asks the server for mention candidates with the query "@" and turns their user names into
     * commentInput's suggestion adapter. An empty result still installs an adapter, one with no
     * names.
     */
    private void loadMentionUsers()
    {
        if (AppUtils.isNetworkAvailable(activity))
        {
            ApiClient.create().create(BraroraApi.class)
                    .getUserMentions(SessionHelper.getAccessToken(), "@")
                    .enqueue(new Callback<ApiResponse<List<UserNameInfo>>>()
                    {
                        @Override
                        public void onResponse(
                                Call<ApiResponse<List<UserNameInfo>>> call,
                                Response<ApiResponse<List<UserNameInfo>>> response)
                        {
                            if (response.isSuccessful() && response.body() != null)
                            {
                                if (response.body().getStatus().equals("1"))
                                {
                                    List<UserNameInfo> result = response.body().getResult();

                                    // Cleared before filling, so a repeated call keeps no old
                                    // names.
                                    mentionUsers.clear();
                                    if (result != null && result.size() > 0)
                                    {
                                        mentionUsers.addAll(result);
                                    }

                                    List<String> users = new ArrayList<>();
                                    for (int i = 0; i < mentionUsers.size(); i++)
                                    {
                                        users.add(mentionUsers.get(i)
                                                .getUserName());
                                    }

                                    mentionAdapter = new SearchAdapter(
                                            activity, R.layout.row_search, users);

                                    commentInput.setAdapter(mentionAdapter);
                                } else
                                {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("MENTION response 0",
                                        response.body().getMessage());
                            } else
                            {
                                Log.e("MENTION UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(
                                Call<ApiResponse<List<UserNameInfo>>> call,
                                Throwable t)
                        {
                            Log.e("MENTION Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        }
        else
        {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Lets the scroll listener request a page again.
     */
    private void endLoadMore()
    {
        loadingMore = false;
    }

    /**
     * The list holds page 1 anew, from a reply to a post or a delete: the next page asked for is
     * 2, a page request in flight is dropped, and paging may run again.
     */
    public void restartPaging()
    {
        pageIndex = 2;
        endLoadMore();
        if (pageCall != null) pageCall.cancel();
    }

    /**
     * Stops the scroll listener from requesting pages, both while one is loading and after an
     * empty page.
     */
    private void beginLoadMore()
    {
        loadingMore = true;
    }

    /**
     * Playback and progress updates start and stop together; the player must already be prepared.
     */
    private void startAudio()
    {
        mediaPlayer.start();
        handler.post(progressUpdater);
    }

    private void pauseAudio()
    {
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Makes a # or @ tag in the title clickable. tag holds the whole match, sign included, as
     * captured in bindTalk.
     */
    private class TagClickableSpan extends ClickableSpan
    {
        private String tag;

        TagClickableSpan(String tag)
        {
            this.tag = tag;
        }

        @Override
        public void onClick(View view)
        {
            AppUtils.logMessage("TAG: " + tag);
            UserInfo userInfo = SessionHelper.getUserInfo();
            assert userInfo != null;
            // A mention opens that profile, flagged as the user's own when the tag equals the
            // logged-in user name; a hashtag opens HashTagTalkActivity with the tag in the HashTag
            // extra.
            if (AppUtils.isMention(tag))
            {
                new ProfileOpenTask(activity, userInfo.getUserName().equals(tag), tag).execute();
            }
            else if (AppUtils.isHashtag(tag))
            {
                Intent intent = new Intent(activity, HashTagTalkActivity.class);
                intent.putExtra("HashTag", tag);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // Tags are drawn without the default link underline; their colour comes from a
            // separate span.
            ds.setUnderlineText(false);
        }
    }

    /**
     * Handles the talk menu by position and does nothing until a talk is loaded: 0 shares the
     * title and file URL as plain text, 1 opens the report dialog, 2 copies the file URL to the
     * clipboard and 3 blocks the creator.
     */
    @Override
    public void onItemSelected(int position, String item)
    {
        if (talk != null)
        {
            switch (position)
            {
            case 0:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT,
                        talk.getTitle() + "\n\n" + talk.getFileUrl());
                intent.setType("text/plain");
                startActivity(intent);
                break;
            case 1:
                showReportDialog(activity, talk.getTalkId());
                break;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) activity
                        .getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Talk Link",
                        talk.getFileUrl());
                assert clipboard != null;
                clipboard.setPrimaryClip(clip);
                break;
            case 3:
                blockUser(talk);
                break;
            }
        }
    }

    @Override
    public void onItemSelected(int position, String item, int viewId)
    {
    }

    // Hides the keyboard when a tap ends outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Focus is read before dispatch, since the touch itself may move it; the outside test then
        // uses whichever view holds focus afterwards.
        View v = getCurrentFocus();
        boolean ret = false;
        try
        {
            ret = super.dispatchTouchEvent(ev);
            if (v instanceof EditText)
            {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null)
                {
                    w.getLocationOnScreen(scrcoords);
                    // Converts the raw screen point into the coordinates of the view's left and
                    // top: for a field whose left is 20 and which sits at screen x 100, a tap at
                    // raw x 50 gives 50 + 20 - 100 = -30, less than 20, so it counts as outside.
                    float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                    float y = ev.getRawY() + w.getTop() - scrcoords[1];

                    if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom()))
                    {
                        AppUtils.hideKeyboard(activity);
                        v.clearFocus();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e)
        {
            // An IndexOutOfBoundsException from the normal dispatch is printed, and the event is
            // reported as not handled.
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor)
    {
        int i = cursor;
        int len = text.length();

        while (i < len)
        {
            if (text.charAt(i) == ' ')
            {
                return i;
            } else
            {
                i++;
            }
        }

        return len;
    }

    @Override
    public int findTokenStart(CharSequence text, int cursor)
    {
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != '@')
        {
            i--;
        }
        // Only text that follows an '@' counts as a mention token
        if (i < 1 || text.charAt(i - 1) != '@')
        {
            return cursor;
        }

        return i;
    }

    /**
     * Adds a trailing space after a chosen name so typing can go on; a Spanned name is copied with
     * its spans onto the new text.
     */
    @Override
    public CharSequence terminateToken(CharSequence text)
    {
        int i = text.length();

        while (i > 0 && text.charAt(i - 1) == ' ')
        {
            i--;
        }

        if (i > 0 && text.charAt(i - 1) == ' ')
        {
            return text;
        } else
        {
            if (text instanceof Spanned)
            {
                SpannableString sp = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                        Object.class, sp, 0);
                return sp;
            } else
            {
                return text + " ";
            }
        }
    }

    /**
     * Redraws the header from the talk field, which must be non-null, and on the first call
     * creates the media player and its listeners. It is called after every reply that changes the
     * talk or its response data.
     */
    public void bindTalk()
    {
        final int black = activity.getResources().getColor(R.color.black);
        final int gray = activity.getResources().getColor(android.R.color.darker_gray);
        final int primaryDark = activity.getResources()
                .getColor(R.color.colorPrimaryDark);
        final int tagColor = activity.getResources()
                .getColor(R.color.colorPrimaryDark2);

        // With no image URL the placeholder drawable itself is loaded.
        String profileUrl = talk.getCreatorProfileImage();

        if (AppUtils.isNotEmpty(profileUrl))
        {
            Picasso.with(activity).load(profileUrl)
                    .placeholder(R.drawable.ic_app_icon_bg_white).into(profileImage);
        } else
        {
            Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(profileImage);
        }

        fullNameView.setText(AppUtils.isNotEmpty(talk.getCreatorFullname()) ? talk.getCreatorFullname() : "");
        userNameView.setText(AppUtils.isNotEmpty(talk.getCreatorUsername()) ? talk.getCreatorUsername() : "");
        timeView.setText(AppUtils.isNotEmpty(talk.getCreatedAgo()) ? talk.getCreatedAgo() : "");

        if (AppUtils.isNotEmpty(talk.getTitle()))
        {
            SpannableString string = new SpannableString(talk.getTitle());
            string.setSpan(new ForegroundColorSpan(black), 0,
                    string.length(), 0);

            // Each # or @ followed by non-space characters gets a click span and the tag colour
            // over the otherwise black title: "Hi #news @amy" gets spans over "#news" and "@amy".
            // LinkMovementMethod is what passes taps on the view to those spans.
            Pattern stringPattern = Pattern.compile("[#@](\\S+)");
            Matcher tagMatcher = stringPattern.matcher(talk.getTitle());
            while (tagMatcher.find())
            {
                string.setSpan(
                        new TagClickableSpan(tagMatcher.group()),
                        tagMatcher.start(), tagMatcher.end(), 0);
                string.setSpan(new ForegroundColorSpan(tagColor),
                        tagMatcher.start(), tagMatcher.end(), 0);
            }
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            descriptionView.setText(string);
        }

        favCheckBox.setText(talk.getTalkResponse().getLikedCount() + "");
        favCheckBox.setChecked(talk.getTalkResponse().isHasLiked());

        retweetCheckBox.setText(talk.getTalkResponse().getRetalkedCount() + "");
        retweetCheckBox.setChecked(talk.getTalkResponse().isHasRetalked());

        // The retalk line counts entries of getRetalkUsers, not getRetalkedCount: with three
        // users, a talk the user has not retalked shows the first user's full name and "and 2 more
        // has retalked", while the user's own retalk shows "You and 2 more has retalked".
        if (talk.getTalkResponse().getRetalkedCount() > 0)
        {
            whatYouDidLayout.setVisibility(View.VISIBLE);
            if (!talk.getTalkResponse().isHasRetalked())
            {
                if (talk.getTalkResponse().getRetalkUsers().size() == 1)
                {
                    whatYouDidView.setText(talk.getTalkResponse().getRetalkUsers().get(0).getFullName() + " has retalked");
                }
                else
                {
                    String fullName = talk.getTalkResponse().getRetalkUsers().get(0).getFullName();
                    String msg = fullName + " and ";
                    msg += (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked";
                    whatYouDidView.setText(msg);
                }
            }
            else
            {
                if (talk.getTalkResponse().getRetalkUsers().size() > 1)
                {
                    String msg = "You and ";
                    msg += (talk.getTalkResponse().getRetalkUsers().size() - 1) + " more has retalked";
                    whatYouDidView.setText(msg);
                }
                else
                {
                    whatYouDidView.setText("You Retalked");
                }
            }
        }
        else
        {
            whatYouDidLayout.setVisibility(View.GONE);
        }

        // The comment and listen counts turn the primary dark colour with the selected icon when
        // the user has commented or listened, and gray with the unselected icon otherwise.
        messageView.setText(talk.getTalkResponse().getCommentedCount() + "");
        if (talk.getTalkResponse().isHasCommented())
        {
            messageView.setTextColor(primaryDark);
            messageView.setCompoundDrawablesWithIntrinsicBounds(
                    activity.getResources().getDrawable(
                            R.drawable.ic_message_selected),
                    null, null, null);
        } else
        {
            messageView.setTextColor(gray);
            messageView.setCompoundDrawablesWithIntrinsicBounds(
                    activity.getResources().getDrawable(
                            R.drawable.ic_message_unselected),
                    null, null, null);
        }

        speakerView.setText(talk.getTalkResponse().getListenedCount() + "");
        if (talk.getTalkResponse().isHasListened())
        {
            speakerView.setTextColor(primaryDark);
            speakerView.setCompoundDrawablesWithIntrinsicBounds(
                    activity.getResources().getDrawable(
                            R.drawable.ic_speaker_selected),
                    null, null, null);
        } else
        {
            speakerView.setTextColor(gray);
            speakerView.setCompoundDrawablesWithIntrinsicBounds(
                    activity.getResources().getDrawable(
                            R.drawable.ic_speaker_unselected),
                    null, null, null);
        }

        // The duration is shown with at least two digits: 7 becomes "07", while 42 stays "42".
        if (AppUtils.isNotEmpty(talk.getDuration() + ""))
        {
            if (String.valueOf(talk.getDuration()).length() > 1)
            {
                showTimeView.setText(talk.getDuration() + "");
            }
            else
            {
                showTimeView.setText("0" + talk.getDuration() + "");
            }
        } else
        {
            showTimeView.setText(("00"));
        }

        commentsView.setText(AppUtils.isNotEmpty(
                talk.getTalkResponse().getCommentedCount() + "") ? talk
                .getTalkResponse().getCommentedCount() + " Comments" : "0 Comment");

        // The menu icon is hidden for the user's own talk, so report and block are offered only
        // for other users' talks.
        if (talk.isMe())
        {
            findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
        } else
        {
            findViewById(R.id.ivMenu).setVisibility(View.VISIBLE);
        }

        // The player and its listeners are made once; the listeners read the talk field when they
        // fire, so they act on whichever talk is bound at that moment.
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            progressUpdater = new ProgressUpdater(seekBar, showTimeView);
            mediaPlayer.setOnCompletionListener((MediaPlayer mp) ->
            {
                seekBar.setProgress(0);
                showTimeView.setText(("00"));
                playPauseButton.setImageResource(R.drawable.ic_play_black);
                handler.removeCallbacks(progressUpdater);

                // Completion marks the talk listened locally and sends that flag through
                // markListened; reset returns the player to idle, so the next tap sets the source
                // again.
                talk.getTalkResponse().setHasListened(true);
                talk.setSelected(false);

                markListened(talk);

                mp.reset();
            });
            // A track that fails to load or play is dropped the same way, without marking it
            // listened.
            mediaPlayer.setOnErrorListener((MediaPlayer mp, int what, int extra) ->
            {
                playPauseButton.setImageResource(R.drawable.ic_play_black);
                handler.removeCallbacks(progressUpdater);
                talk.setSelected(false);
                mp.reset();
                return true;
            });
        }

        // The click handler is replaced on every bind and also reads the talk field at tap time.
        playPauseButton.setOnClickListener((View v) ->
        {
            if (mediaPlayer != null)
            {
                // A selected talk already has its source set and prepared or preparing, so the tap
                // only toggles play and pause.
                if (talk.isSelected())
                {
                    if (mediaPlayer.isPlaying())
                    {
                        playPauseButton.setImageResource(R.drawable.ic_play_black);
                        pauseAudio();
                    }
                    else
                    {
                        playPauseButton.setImageResource(R.drawable.ic_pause_black);
                        startAudio();
                    }
                }
                else
                {
                    try
                    {

                        // A talk that is not yet selected has its file URL set as the player's
                        // source, which needs an idle player: a new one, or one put back by reset
                        // in completion, error or onPause.
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(talk.getFileUrl());
                        // The track is prepared off the UI thread and starts once it is ready.
                        mediaPlayer.setOnPreparedListener((MediaPlayer mp) ->
                        {
                            seekBar.setMax(mediaPlayer.getDuration());
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());

                            playPauseButton.setImageResource(R.drawable.ic_pause_black);

                            startAudio();
                        });
                        talk.setSelected(true);
                        mediaPlayer.prepareAsync();
                    } catch (IOException e)
                    {
                        AppUtils.logMessage("ERROR: " + e.getMessage());
                        // The player goes back to its idle state, so the next tap loads the
                        // track again.
                        mediaPlayer.reset();
                    }
                }
            }
        });
    }

    /**
     * Closes the screen with the scale-up and slide-in-left transition; the back button, the
     * header's back icon and a successful block all come here.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    /**
     * Reads ISUSER and TalkID from the intent and builds the views, then loads page 1 only for a
     * positive talk id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment);

        // One progress dialog is shared by the report, post, retalk, block and refresh requests.
        progressDialog = AppUtils.createProgressDialog(activity);

        if (getIntent().hasExtra("ISUSER"))
            isUserTalk = getIntent().getBooleanExtra("ISUSER", false);

        if (getIntent().hasExtra("TalkID"))
            talkId = getIntent().getIntExtra("TalkID", 0);

        setupToolbar();
        setupViews();

        if (talkId > 0)
        {
            refreshComments();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (mediaPlayer != null)
        {
            // Leaving the screen puts the player back in its idle state, which stops any playback.
            // The talk is no longer loaded, so the next tap loads it again.
            mediaPlayer.reset();
            handler.removeCallbacks(progressUpdater);
            playPauseButton.setImageResource(R.drawable.ic_play_black);
            talk.setSelected(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mediaPlayer != null)
        {
            // Frees the player that bindTalk created.
            mediaPlayer.release();
        }
    }
}
