/*
 * Shows a talk's comments in a RecyclerView. A null entry in the list becomes a loading row, and
 * every other entry becomes a comment row. A comment row shows the creator's picture, names, age
 * and text; words starting with # or @ are grey and tappable, opening a profile or a hashtag talk
 * screen. Tapping a row's action container asks the server to delete that comment. A successful
 * delete replaces the host CommentActivity's talk and refills this adapter's list from the
 * response. Touch-downs and action taps go to the TalkActionListener, which is called without a
 * null check, so setListener must run first.
 */
package com.brarora.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.activity.HashTagTalkActivity;
import com.brarora.api.ProgressProvider;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.TalkComment;
import com.brarora.model2.TalkDetails;
import com.brarora.model2.UserInfo;
import com.brarora.swipe.TalkActionListener;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; they must stay
     * distinct.
     */
    private final int typeItem = 1;
    private final int typeLoading = 2;
    /**
     * Used for resources, Picasso and starting screens. When a delete succeeds it is cast to
     * CommentActivity, so the delete path needs the host to be that class.
     */
    private Activity activity;
    /**
     * Resolved once in the constructor. colorBlack paints the whole comment text and colorHashTag
     * paints each # or @ match.
     */
    private int colorAccent, colorBlack, colorHashTag;
    /**
     * Receives row touch-downs and action taps from CommentViewHolder.
     */
    private TalkActionListener listener;

    /**
     * Held by reference, not copied, so the caller and this adapter share the same entries; null
     * entries are loading rows.
     */
    private List<TalkComment> comments;


    public CommentAdapter(Activity activity, List<TalkComment> comments) {
        this.activity = activity;
        this.comments = comments;

        colorBlack = activity.getResources().getColor(R.color.black);
        colorHashTag = activity.getResources().getColor(android.R.color.darker_gray);
        colorAccent = activity.getResources().getColor(R.color.colorPrimaryDark);
    }

    /**
     * Does nothing but show a network error when offline. Otherwise it posts TalkID and
     * TalkCommentId as decimal strings with the session token and handles the answer
     * asynchronously. Only status "1" changes the talk or the list. Any other status, an HTTP
     * error or a transport failure shows a toast and leaves the rows as they were.
     */
    private void deleteComment(int talkId, int commentId) {

        if (AppUtils.isNetworkAvailable(activity)) {

            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talkId);
            params.put("TalkCommentId", "" + commentId);

            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<TalkDetails>> deleteCall = braroraApi.deleteComment(SessionHelper.getAccessToken(), params);
            deleteCall.enqueue(new Callback<ApiResponse<TalkDetails>>() {
                @Override
                public void onResponse(Call<ApiResponse<TalkDetails>> call, Response<ApiResponse<TalkDetails>> response) {

                    if (response.isSuccessful() && (response.body() != null)) {
                        if (response.body().getStatus().equals("1")) {

                            TalkDetails talkDetails = response.body().getResult();
                            // refresh the talk and its comments from the response
                            ((CommentActivity) activity).talk = talkDetails.getTalk();
                            // The talk field is overwritten even with null, but bindTalk runs only
                            // when the response carried a talk.
                            if (((CommentActivity) activity).talk != null) {
                                ((CommentActivity) activity).bindTalk();
                            }

                            List<TalkComment> commentList = talkDetails.getComments();
                            // The old rows are always dropped, so deleting the last comment clears
                            // the screen.
                            comments.clear();
                            if (commentList != null) {
                                comments.addAll(commentList);
                            }
                            ((CommentActivity) activity).restartPaging();
                            // The whole list was swapped, so a full refresh is used; per-item
                            // notifications would not describe the change.
                            notifyDataSetChanged();

                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        // Logs the server message after both the success branch and the non-"1"
                        // branch.
                        Log.e("DELCOMMENT response 0", response.body().getMessage());

                    } else {
                        Log.e("DELCOMMENT UnSuccessful", "" + response.code());
                        // A non-2xx response shows only the HTTP code, for example "404".
                        AppUtils.showToast("" + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<TalkDetails>> call, Throwable t) {
                    Log.e("DELCOMMENT Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });

        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return comments != null ? comments.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, [c1, c2, null] gives types 1, 1, 2, so the trailing null renders as a
        // spinner.
        return comments.get(position) == null ? typeLoading : typeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();

        // Stays null for any view type other than the two defined above.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == typeLoading) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        } else if (viewType == typeItem) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_comment_remove, parent, false);
            viewHolder = new CommentViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A loading holder only needs its progress bar made indeterminate; no data is read for it.
        if (holder instanceof CommentViewHolder) {

            final CommentViewHolder viewHolder = (CommentViewHolder) holder;
            final TalkComment comment = comments.get(position);

            String commenterImage = comment.getCreatorProfileImage();
            if (AppUtils.isNotEmpty(commenterImage)) {
                // The placeholder shows while the remote image loads. With no link, the bundled
                // drawable is loaded directly, so a recycled holder does not keep the previous
                // row's picture.
                Picasso.with(activity).load(commenterImage).placeholder(R.drawable.ic_app_icon_bg_white).into(viewHolder.profileImage);
            } else {
                Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(viewHolder.profileImage);
            }
            // Missing fields become empty text rather than leaving a recycled row's old values in
            // place.
            viewHolder.fullNameText.setText(AppUtils.isNotEmpty(comment.getCreatorFullname()) ? comment.getCreatorFullname() : "");
            viewHolder.userNameText.setText(AppUtils.isNotEmpty(comment.getCreatorUsername()) ? comment.getCreatorUsername() : "");
            viewHolder.timeText.setText(AppUtils.isNotEmpty(comment.getCommentedAgo()) ? comment.getCommentedAgo() : "");

            // An empty comment clears messageText, so a recycled holder does not show the text of
            // an earlier row.
            if (AppUtils.isNotEmpty(comment.getCommentText())) {

                SpannableString ss = new SpannableString(comment.getCommentText());
                // The whole text gets the black color first. Each match below then also gets a
                // click span and a grey color span over the same range.
                ss.setSpan(new ForegroundColorSpan(colorBlack), 0, ss.length(), 0);

                // Matches # or @ followed by one or more non-space characters, and group() keeps
                // the sign. In "hi #fun @amy!" the matches are "#fun" at 3..7 and "@amy!" at
                // 8..13, so trailing punctuation is part of the tag. A lone "#" before a space is
                // not matched.
                Pattern pHashTag = Pattern.compile("[#@](\\S+)");
                Matcher mHashTag = pHashTag.matcher(comment.getCommentText());
                while (mHashTag.find()) {
                    ss.setSpan(new HashTagSpan(mHashTag.group()), mHashTag.start(), mHashTag.end(), 0);
                    ss.setSpan(new ForegroundColorSpan(colorHashTag), mHashTag.start(), mHashTag.end(), 0);
                }

                // Without LinkMovementMethod, taps on the ClickableSpans never reach
                // HashTagSpan.onClick.
                viewHolder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.messageText.setText(ss);
            } else {
                viewHolder.messageText.setText("");
            }

        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }



    public void setListener(TalkActionListener listener) {
        this.listener = listener;
    }


    /**
     * Implements ProgressProvider by reporting the width of the action container.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder implements ProgressProvider {

        /**
         * Public, so code outside the adapter can reach the row body and its action container.
         */
        public View mainLayout;
        public View actionContainer;
        private CircleImageView profileImage;
        private CustomTextView fullNameText, userNameText, timeText, messageText;


        public CommentViewHolder(View view) {
            super(view);
            mainLayout = view.findViewById(R.id.llMain);
            actionContainer = view.findViewById(R.id.actionContainer);

            profileImage = (CircleImageView) view.findViewById(R.id.ivProfile);
            fullNameText = (CustomTextView) view.findViewById(R.id.tvFullName);
            userNameText = (CustomTextView) view.findViewById(R.id.tvUserName);
            timeText = (CustomTextView) view.findViewById(R.id.tvTime);
            messageText = (CustomTextView) view.findViewById(R.id.tvMessage);

            // Listeners are attached once per holder. They look the comment up at tap time because
            // the holder is rebound to other rows.
            profileImage.setOnClickListener(v -> {
                // getAdapterPosition() gives the holder's current adapter position at the moment of
                // the tap, not the position at bind time.
                final int position = getAdapterPosition();
                // NO_POSITION means the holder currently has no adapter position, so the tap is
                // ignored.
                if (position == RecyclerView.NO_POSITION) return;
                TalkComment comment = comments.get(position);
                // Passes false where the mention path passes whether the tag equals the signed-in
                // user's name.
                new ProfileOpenTask(activity, false, comment.getCreatorUsername()).execute();
            });
            userNameText.setOnClickListener(v -> {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                TalkComment comment = comments.get(position);
                new ProfileOpenTask(activity, false, comment.getCreatorUsername()).execute();
            });

            actionContainer.setOnClickListener(v -> {
                // The listener is told before the position check, so it hears the tap even when
                // the delete is then skipped.
                listener.onActionClicked();
                // delete operation
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                TalkComment comment = comments.get(position);
                // The delete uses the comment's own server ids, not its row index.
                deleteComment(comment.getTalkId(), comment.getCommentId());
            });

            // ACTION_DOWN is reported to the listener. Returning true consumes every event that
            // reaches the row view itself, including the moves and ups that follow.
            view.setOnTouchListener((view1, motionEvent) -> {
                int action = MotionEventCompat.getActionMasked(motionEvent);
                if (action == MotionEvent.ACTION_DOWN) {
                    listener.onItemTouched(CommentViewHolder.this);
                }
                return true;
            });
        }


        @Override
        public float getActionWidth() {
            // Width in pixels, which is 0 until the container has been laid out.
            return actionContainer.getWidth();
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Holds the matched text with its # or @ sign and decides on tap which screen to open.
     */
    private class HashTagSpan extends ClickableSpan {

        private String tag;

        HashTagSpan(String tag) {
            super();
            this.tag = tag;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only turns the underline off; the color comes from the separate ForegroundColorSpan.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View view) {

            AppUtils.logMessage("TAG: " + tag);
            UserInfo userInfo = SessionHelper.getUserInfo();
            assert userInfo != null;

            // A mention opens a profile, a hashtag opens HashTagTalkActivity with the tag under
            // "HashTag", and a tag that is neither does nothing.
            if (AppUtils.isMention(tag)) {
                new ProfileOpenTask(activity, userInfo.getUserName().equals(tag), tag).execute();
            } else if (AppUtils.isHashtag(tag)) {
                Intent intent = new Intent(activity, HashTagTalkActivity.class);
                intent.putExtra("HashTag", tag);
                activity.startActivity(intent);
                // overridePendingTransition must follow startActivity for the slide and scale
                // animations to apply to that launch.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }
        }
    }


}
