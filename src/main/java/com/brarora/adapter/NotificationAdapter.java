/*
 * Shows notifications in a RecyclerView, where a null entry in the list stands for a loading row
 * with an indeterminate progress bar. Each real row shows a profile picture and the notification
 * text with hashtags and mentions colored, and shows accept and reject buttons only for follow
 * requests. A tap on a row goes from the holder's listener to handleNotificationClick, which opens
 * a profile or the comment screen. Accept and reject go to sendFollowResponse, which posts the
 * answer to the server and, on success, replaces the row's text with the server's message. The
 * list is held by reference, so the caller's changes to it show up after a notify call.
 */
package com.brarora.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.activity.CommentActivity;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model.NotificationType;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Notification2;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes: getItemViewType returns one of these, and onCreateViewHolder inflates the
     * matching layout.
     */
    private final int notificationType = 1;
    private final int loadingType = 2;

    private Activity activity;
    /**
     * Built once per adapter and shown around each follow-response request.
     */
    private AppCompatDialog loadingDialog;
    private List<Notification2> notifications;
    private int textColor;
    private int highlightColor;

    public NotificationAdapter(Activity activity, List<Notification2> notifications) {
        this.activity = activity;
        this.notifications = notifications;
        loadingDialog = AppUtils.createProgressDialog(activity);
        // Both colors are resolved once here, not on every bind.
        textColor = activity.getResources().getColor(R.color.black);
        highlightColor = activity.getResources().getColor(android.R.color.darker_gray);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return notifications != null ? notifications.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row, so a list [n1, n2, null] shows two notifications and
        // then a spinner.
        return notifications.get(position) == null ? loadingType : notificationType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == loadingType) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);

            viewHolder = new LoadingHolder(view);
        } else if (viewType == notificationType) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false);

            viewHolder = new NotificationHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof NotificationHolder) {
            NotificationHolder notificationHolder = (NotificationHolder) viewHolder;
            Notification2 notification = notifications.get(position);
            String profileImage = notification.getProfileImageLink();

            // With no image link the app icon is loaded directly, so a recycled row never keeps
            // the previous user's picture.
            if (AppUtils.isNotEmpty(profileImage)) {
                Picasso.with(activity)
                        .load(profileImage)
                        .placeholder(R.drawable.ic_app_icon_bg_white)
                        .into(notificationHolder.profileImage);
            } else {
                Picasso.with(activity)
                        .load(R.drawable.ic_app_icon_bg_white)
                        .into(notificationHolder.profileImage);
            }

            if (AppUtils.isNotEmpty(notification.getNotificationText())) {
                SpannableString span = new SpannableString(notification.getNotificationText());

                // The whole text is painted in the base color first, and each match is painted
                // over it afterwards.
                span.setSpan(new ForegroundColorSpan(textColor), 0, span.length(), 0);

                // Hashtags and mentions get the highlight color
                Matcher matcher = Pattern.compile("[#@](\\S+)").matcher(notification.getNotificationText());

                // Each match runs from the sign to the next whitespace, so in "@sam liked
                // #sunset!" the spans cover "@sam" and "#sunset!".
                while (matcher.find()) {
                    span.setSpan(new ForegroundColorSpan(highlightColor), matcher.start(), matcher.end(), 0);
                }

                notificationHolder.fullNameView.setText(span);
            } else {
                // Clearing the text keeps a recycled row from showing an older notification's
                // text.
                notificationHolder.fullNameView.setText("");
            }

            // Visibility is set in both branches because holders are reused across rows of
            // different kinds.
            if (notification.getNotificationStatus() == NotificationType.FollowRequest.code) {
                notificationHolder.requestLayout.setVisibility(View.VISIBLE);
            } else {
                notificationHolder.requestLayout.setVisibility(View.GONE);
            }
        } else if (viewHolder instanceof LoadingHolder) {
            ((LoadingHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Status values 1, 2 and 4 open the sender's profile, and 3 opens the comment screen for the
     * item id the notification carries. Any other value does nothing.
     */
    private void handleNotificationClick(Notification2 notification) {
        switch (notification.getNotificationStatus()) {
            case 1:
            case 2:
            case 4:
                new ProfileOpenTask(activity, false, notification.getUsername()).execute();
                break;
            case 3:
                activity.startActivity(
                        new Intent(activity, CommentActivity.class)
                                .putExtra("TalkID", Integer.valueOf(notification.getTablePrimaryId()))
                                .putExtra("ISUSER", false)
                );

                // Called right after startActivity so the slide and scale animations apply to this
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                break;
        }
    }

    /**
     * Posts an accept or reject answer for a follow request. The holder passes 2 for accept and 3
     * for reject. Without a network connection nothing is sent and the dialog is never shown.
     */
    private void sendFollowResponse(String followerUsername, int followResponse, int position) {
        if (AppUtils.isNetworkAvailable(activity)) {
            // Every outcome path in both callbacks dismisses this dialog, so it cannot stay up
            // after the reply.
            AppUtils.showDialog(loadingDialog);

            final Notification2 notification = notifications.get(position);
            HashMap<String, String> params = new HashMap<>();
            params.put("FollowerUsername", followerUsername);
            // The response code is sent as text, so 2 becomes "2".
            params.put("Status", followResponse + "");

            ApiClient.create()
                    .create(BraroraApi.class)
                    .reviewFollowerRequest(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Status "1" means success. Any other status shows the server's
                                // message as a toast and leaves the row unchanged.
                                if (response.body().getStatus().equals("1")) {
                                    // The notification taken at click time is updated, even if
                                    // the list shifted before the reply arrived.
                                    notification.setNotificationText(response.body().getMessage());

                                    // Redraws the list so the new server message replaces the
                                    // request text wherever that row now is.
                                    NotificationAdapter.this.notifyDataSetChanged();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }

                                Log.e("FOLLOWRQST response 0", response.body().getMessage());
                            } else {
                                // On an HTTP error or an empty body, only the status code is
                                // logged and shown.
                                Log.e("FOLLOWRQST UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }

                            AppUtils.dismissDialog(loadingDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable throwable) {
                            // Network and parsing failures arrive here. Appending "" turns a null
                            // message into the text "null".
                            Log.e("FOLLOWRQST Fail", throwable.getMessage() + "");
                            AppUtils.showToast(throwable.getMessage() + "");
                            AppUtils.dismissDialog(loadingDialog);
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Holds the views of one notification row and wires its three tap targets.
     */
    private class NotificationHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainLayout;
        private LinearLayout requestLayout;
        private CircleImageView profileImage;
        private CustomTextView fullNameView;
        private CustomTextView userNameView;
        private AppCompatImageButton acceptButton;
        private AppCompatImageButton rejectButton;

        private NotificationHolder(View itemView) {
            super(itemView);

            mainLayout = (LinearLayout) itemView.findViewById(R.id.llMain);
            requestLayout = (LinearLayout) itemView.findViewById(R.id.llRequest);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            fullNameView = (CustomTextView) itemView.findViewById(R.id.tvFullName);
            userNameView = (CustomTextView) itemView.findViewById(R.id.tvUserName);
            acceptButton = (AppCompatImageButton) itemView.findViewById(R.id.ibAccept);
            rejectButton = (AppCompatImageButton) itemView.findViewById(R.id.ibReject);

            // getAdapterPosition() is read when the click happens rather than when the view is
            // bound, so a recycled holder acts on its current row. A row that is going away has
            // no position, and its tap is ignored.
            mainLayout.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    handleNotificationClick(notifications.get(getAdapterPosition()));
            });

            acceptButton.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    sendFollowResponse(notifications.get(getAdapterPosition()).getUsername(), 2, getAdapterPosition());
            });

            rejectButton.setOnClickListener(v -> {
                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                    sendFollowResponse(notifications.get(getAdapterPosition()).getUsername(), 3, getAdapterPosition());
            });
        }
    }

    /**
     * Holder for null entries. onBindViewHolder only switches its progress bar to indeterminate.
     */
    private class LoadingHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }
}
