/*
 * Lists users tied to follow requests in a RecyclerView, with null entries shown as loading rows.
 * Each row for another user shows accept/reject buttons when its status is 1. Otherwise it shows
 * one status button that reads Unfollow for status 2 and Follow for any other value. Taps call
 * unfollow, sendFollowRequest or reviewFollowerRequest. When the server answers status "1", the
 * shared list is edited in place and the affected rows are rebound. One progress dialog, made in
 * the constructor, is shown before each request and dismissed on every response and failure.
 * Offline taps only show a network error.
 */
package com.brarora.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.RetalkUser;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;
import com.brarora.widgets.ProfileOpenTask;

import java.util.HashMap;
import java.util.List;

public class FollowRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int typeItem = 1;
    private final int typeLoading = 2;
    private Activity activity;
    /**
     * Shared by all three requests: shown before enqueueing and dismissed in each callback path.
     */
    private AppCompatDialog progressDialog;
    /**
     * Held by reference, not copied; null entries are loading rows.
     */
    private List<RetalkUser> followers;

    public FollowRequestAdapter(Activity activity, List<RetalkUser> followerList) {
        this.activity = activity;
        this.followers = followerList;
        progressDialog = AppUtils.createProgressDialog(activity);
    }

    /**
     * position is the row index read at tap time. On success the entry at that index is removed.
     */
    private void unfollowUser(String userName, int position) {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<Object>> unfollowCall = braroraApi.unfollow(SessionHelper.getAccessToken(), userName);
            unfollowCall.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {

                    if (response.isSuccessful() && (response.body() != null)) {
                        if (response.body().getStatus().equals("1")) {
                            // Removal shifts later rows up; removing index 1 from [a, b, c] moves
                            // c to index 1, so the whole list is refreshed.
                            followers.remove(position);
                            notifyDataSetChanged();

                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("UNFOLLOW response 0", response.body().getMessage());

                    } else {
                        Log.e("UNFOLLOW UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
                    }

                    // Dismissed after success, server refusal and HTTP error alike, so the dialog
                    // never stays up after a response.
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    Log.e("UNFOLLOW Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                    AppUtils.dismissDialog(progressDialog);
                }
            });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * status is the review code chosen by the row buttons: 2 for accept, 3 for reject. It is sent
     * with the requester's username.
     */
    private void updateFollowRequest(String userName, int status, int position) {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            HashMap<String, String> params = new HashMap<>();
            params.put("FollowerUsername", userName);
            // Sent as text, so 2 becomes "2".
            params.put("Status", status + "");

            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<Object>> reviewCall = braroraApi.reviewFollowerRequest(SessionHelper.getAccessToken(), params);
            reviewCall.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {

                    if (response.isSuccessful() && (response.body() != null)) {
                        if (response.body().getStatus().equals("1")) {
                            // An accepted request (2) stays as a follower row showing Follow; a
                            // rejected one (3) is removed.
                            if (status == 2) {
                                // Status 0 makes onBindViewHolder take its default branch, hiding
                                // accept/reject and showing Follow. The row count is unchanged, so
                                // rebinding that one row is enough.
                                followers.get(position).setStatus(0);
                                notifyItemChanged(position);
                            } else {
                                followers.remove(position);
                                // A rejected row is removed, which shifts the rows after it, hence
                                // the full refresh.
                                notifyDataSetChanged();
                            }

                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("FOLLOWRQST response 0", response.body().getMessage());

                    } else {
                        Log.e("FOLLOWRQST UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
                    }

                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    Log.e("FOLLOWRQST Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                    AppUtils.dismissDialog(progressDialog);
                }
            });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * A "1" answer sets the row's status to 2 locally, so the button flips to Unfollow. Nothing is
     * read from the response body.
     */
    private void followUser(String userName, int position) {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<Object>> followCall = braroraApi.sendFollowRequest(SessionHelper.getAccessToken(), userName);
            followCall.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {

                    if (response.isSuccessful() && (response.body() != null)) {
                        if (response.body().getStatus().equals("1")) {

                            followers.get(position).setStatus(2);
                            notifyItemChanged(position);

                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("FOLLOW response 0", response.body().getMessage());

                    } else {
                        Log.e("FOLLOW UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
                    }

                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    Log.e("FOLLOW Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                    AppUtils.dismissDialog(progressDialog);
                }
            });

        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return followers != null ? followers.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gives a loading row; any other entry gives a user row.
        return followers.get(position) == null ? typeLoading : typeItem;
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
            // Both follow-request rows and plain follower rows use the row_followers layout.
            View view = LayoutInflater.from(context).inflate(R.layout.row_followers, parent, false);
            viewHolder = new FollowRequestViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FollowRequestViewHolder) {

            final FollowRequestViewHolder viewHolder = (FollowRequestViewHolder) holder;
            final RetalkUser user = followers.get(position);

            // With no image link, the bundled drawable is loaded directly, so a recycled holder
            // does not keep an old picture.
            String userPic = user.getProfileImageLink();
            if (AppUtils.isNotEmpty(userPic)) {
                Picasso.with(activity).load(userPic).placeholder(R.drawable.ic_app_icon_bg_white).into(viewHolder.profileImage);
            } else {
                Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(viewHolder.profileImage);
            }

            viewHolder.fullNameText.setText(AppUtils.isNotEmpty(user.getFullName()) ? user.getFullName() : "");
            viewHolder.userNameText.setText(AppUtils.isNotEmpty(user.getUserName()) ? user.getUserName() : "");

            if (!user.isMe()) { // don't show follow or accept/reject state button if user is me

                // Every branch sets both layouts' visibility, so a recycled holder never keeps the
                // other state's controls. For example, a row at status 3 that got past review
                // falls to default and shows Follow.
                switch (user.getStatus()) {
                    case 1:
                        viewHolder.statusLayout.setVisibility(View.GONE);
                        viewHolder.acceptLayout.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        viewHolder.statusLayout.setVisibility(View.VISIBLE);
                        viewHolder.acceptLayout.setVisibility(View.GONE);
                        viewHolder.statusText.setText(R.string.Unfollow);
                        viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.white));
                        // Status 2 uses a plain color background, while the default branch uses
                        // the outlined drawable; each call replaces whatever background the
                        // recycled holder had.
                        viewHolder.statusLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                        break;

                    default:
                        viewHolder.statusLayout.setVisibility(View.VISIBLE);
                        viewHolder.acceptLayout.setVisibility(View.GONE);
                        viewHolder.statusText.setText(R.string.Follow);
                        viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                        viewHolder.statusLayout.setBackgroundResource(R.drawable.rectangle_corner_voilet);
                        break;

                }
            } else {
                // The signed-in user's own row gets no follow or review controls.
                viewHolder.statusLayout.setVisibility(View.GONE);
                viewHolder.acceptLayout.setVisibility(View.GONE);
            }


        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }


    /**
     * Holds one user row's views and attaches its tap handlers once, when the holder is created.
     */
    private class FollowRequestViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainLayout, statusLayout, acceptLayout;
        private CircleImageView profileImage;
        private AppCompatImageButton acceptButton, rejectButton;
        private CustomTextView fullNameText, userNameText, statusText;

        private FollowRequestViewHolder(View itemView) {
            super(itemView);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.llMain);
            statusLayout = (LinearLayout) itemView.findViewById(R.id.llStatus);
            acceptLayout = (LinearLayout) itemView.findViewById(R.id.llAccept);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            acceptButton = (AppCompatImageButton) itemView.findViewById(R.id.ibAccept);
            rejectButton = (AppCompatImageButton) itemView.findViewById(R.id.ibReject);
            fullNameText = (CustomTextView) itemView.findViewById(R.id.tvFullName);
            userNameText = (CustomTextView) itemView.findViewById(R.id.tvUserName);
            statusText = (CustomTextView) itemView.findViewById(R.id.tvStatus);

            // The user is looked up at tap time because the holder is rebound to other rows.
            mainLayout.setOnClickListener(v -> {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                RetalkUser user = followers.get(position);
                new ProfileOpenTask(activity, false, user.getUserName()).execute();
            });
            // The status is read at tap time, so a second tap acts on the state set by the
            // previous successful follow or unfollow.
            statusText.setOnClickListener(v -> {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                RetalkUser user = followers.get(position);
                if (user.getStatus() != 1) {
                    // user is not in pending, either already following or send follow request
                    if (user.getStatus() == 2) {
                        // user is already following this user
                        // so unfollow user
                        unfollowUser(user.getUserName(), position);
                    } else {
                        // user is not following yet
                        // so send follow request
                        followUser(user.getUserName(), position);
                    }
                }
            });
            // Accept sends review code 2. On success the row stays and changes to Follow.
            acceptButton.setOnClickListener(view -> {
                // accept follow request
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                RetalkUser user = followers.get(position);
                updateFollowRequest(user.getUserName(), 2, position);
            });
            // Reject sends review code 3. On success the row is removed.
            rejectButton.setOnClickListener(view -> {
                // reject follow request
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                RetalkUser user = followers.get(position);
                updateFollowRequest(user.getUserName(), 3, position);
            });
        }
    }

    /**
     * Row shown for null list entries; binding only makes its progress bar indeterminate.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }


}
