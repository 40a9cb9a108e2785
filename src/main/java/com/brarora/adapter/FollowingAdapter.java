/*
 * Shows the users someone follows in a RecyclerView, with null entries as loading rows. Each row
 * for another user has one status button reading Pending for status 1, Unfollow for status 2 and
 * Follow otherwise. Tapping it sends an unfollow or a follow request, unless the status is 1. When
 * the server answers "1", the shared list is edited in place: an unfollowed user is removed, and a
 * followed one gets status 2. One progress dialog, made in the constructor, covers each request
 * and is dismissed on every response and failure.
 */
package com.brarora.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatDialog;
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

import java.util.List;

public class FollowingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int typeItem = 1;
    private final int typeLoading = 2;
    private Activity activity;
    /**
     * One dialog shared by both requests: shown before enqueueing and dismissed in each callback
     * path.
     */
    private AppCompatDialog progressDialog;
    /**
     * Held by reference, not copied; null entries are loading rows.
     */
    private List<RetalkUser> followings;

    public FollowingAdapter(Activity activity, List<RetalkUser> followingList) {
        this.activity = activity;
        this.followings = followingList;
        progressDialog = AppUtils.createProgressDialog(activity);
    }

    /**
     * Captures the user object at tap time and later removes that object rather than an index.
     * Offline, only a network error is shown.
     */
    private void unfollowUser(String userName, int position) {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            final RetalkUser user = followings.get(position);
            BraroraApi braroraApi = ApiClient.create().create(BraroraApi.class);
            Call<ApiResponse<Object>> unfollowCall = braroraApi.unfollow(SessionHelper.getAccessToken(), userName);
            unfollowCall.enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {

                    if (response.isSuccessful() && (response.body() != null)) {
                        if (response.body().getStatus().equals("1")) {
                            // The user taken at tap time is removed, wherever the list has
                            // moved it while the request was in flight.
                            followings.remove(user);
                            // Removing an entry shifts the rows after it, so the whole list is
                            // refreshed.
                            notifyDataSetChanged();

                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("UNFOLLOW response 0", response.body().getMessage());

                    } else {
                        Log.e("UNFOLLOW UnSuccessful", "" + response.code());
                        AppUtils.showToast("" + response.code());
                    }

                    // Dismissed after success, server refusal and HTTP error alike.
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
     * A "1" answer sets status 2 on the entry at the tap-time index, so its button reads Unfollow
     * after the single-row rebind.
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

                            followings.get(position).setStatus(2);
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
        return followings != null ? followings.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gives a loading row; any other entry gives a user row.
        return followings.get(position) == null ? typeLoading : typeItem;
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
            View view = LayoutInflater.from(context).inflate(R.layout.row_following, parent, false);
            viewHolder = new FollowingViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FollowingViewHolder) {

            final FollowingViewHolder viewHolder = (FollowingViewHolder) holder;
            final RetalkUser user = followings.get(position);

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

            if (!user.isMe()) { // don't show follow state button if user is me

                // Made visible on each bind because the self branch hides it, and holders are
                // reused across rows.
                viewHolder.statusText.setVisibility(View.VISIBLE);

                // Status 1 shows grey Pending, 2 shows white-on-dark Unfollow, and any other value
                // shows outlined Follow. Each branch sets the text, the color and the background,
                // so nothing carries over from a recycled row.
                switch (user.getStatus()) {
                    case 1:
                        viewHolder.statusText.setText(R.string.Pending);
                        viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.white));
                        viewHolder.statusText.setBackgroundColor(activity.getResources().getColor(android.R.color.darker_gray));
                        break;

                    case 2:
                        viewHolder.statusText.setText(R.string.Unfollow);
                        viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.white));
                        viewHolder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                        break;

                    default:
                        viewHolder.statusText.setText(R.string.Follow);
                        viewHolder.statusText.setTextColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                        viewHolder.statusText.setBackgroundResource(R.drawable.rectangle_corner_voilet);
                        break;

                }
            } else {
                // The signed-in user's own row gets no follow button.
                viewHolder.statusText.setVisibility(View.GONE);
            }


        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }


    /**
     * Holds one followed user's views and attaches its tap handlers once, when the holder is
     * created.
     */
    private class FollowingViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mainLayout;
        private CircleImageView profileImage;
        private CustomTextView fullNameText, userNameText, statusText;

        private FollowingViewHolder(View itemView) {
            super(itemView);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.llMain);
            profileImage = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            fullNameText = (CustomTextView) itemView.findViewById(R.id.tvFullName);
            userNameText = (CustomTextView) itemView.findViewById(R.id.tvUserName);
            statusText = (CustomTextView) itemView.findViewById(R.id.tvStatus);

            // The user is looked up at tap time because the holder is rebound to other rows.
            mainLayout.setOnClickListener(v -> {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                RetalkUser user = followings.get(position);
                new ProfileOpenTask(activity, false, user.getUserName()).execute();
            });
            // The status is read at tap time, so a Pending row (status 1) ignores taps, while
            // other rows act on the state the last successful request left.
            statusText.setOnClickListener(v -> {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                RetalkUser user = followings.get(position);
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
