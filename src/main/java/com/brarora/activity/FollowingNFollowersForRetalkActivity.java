/*
 * Shows users passed in by the launching intent, lets the viewer follow or unfollow each one, and
 * reloads the list from the server on pull to refresh. onCreate reads the initial users and the
 * query map from intent extras, then setupViews hands that same list to FollowingAdapter, so
 * fetchFollowing and the adapter's follow calls all change one shared list and then notify the
 * adapter. Each network call checks connectivity first and shows a progress dialog. It treats a
 * body status of "1" as success and otherwise shows the server message or the HTTP code as a
 * toast.
 */
package com.brarora.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowingNFollowersForRetalkActivity extends AppCompatActivity {

    /**
     * Same object as this, kept as a field so lambdas and anonymous callbacks can pass it as the
     * Activity.
     */
    private Activity activity = this;
    /**
     * Shown only while fetchFollowing runs; the adapter creates a separate dialog for follow and
     * unfollow.
     */
    private AppCompatDialog progressDialog;

    /**
     * Replaced in onCreate by the list from the intent, before setupViews builds the adapter
     * around it; this empty list exists only until then.
     */
    private List<RetalkUser> users = new ArrayList<>();
    private FollowingAdapter adapter;
    /**
     * Query parameters for getRetalksByUsername, taken from the "Name" extra; reused unchanged for every
     * refresh.
     */
    HashMap<String,String> extras;

    /**
     * Row holder for a null entry in the list: just a progress bar, set to indeterminate when
     * bound.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Binds each RetalkUser to a row with image, names and a status button, and runs follow and
     * unfollow for the tapped row. It keeps the list reference it was given, so the activity's
     * changes to that list appear here after a notify call.
     */
    public class FollowingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Activity activity;
        private List<RetalkUser> users;
        /**
         * View type codes: getItemViewType picks loadingViewType for null entries and itemViewType
         * otherwise, and onCreateViewHolder inflates a layout by the same codes.
         */
        private final int itemViewType = 1, loadingViewType = 2;
        private AppCompatDialog progressDialog;

        public FollowingAdapter(Activity activity, List<RetalkUser> users) {
            this.activity = activity;
            this.users = users;
            // Separate from the activity's dialog, so a follow call and a refresh each show and
            // dismiss their own.
            progressDialog = AppUtils.createProgressDialog(activity);
        }

        /**
         * Called from the status button when the row's status is 2. On success the user's status
         * becomes 3, which onBindViewHolder draws through its default branch as a Follow button,
         * so a second tap follows again. pos is the adapter position at tap time and is used
         * unchanged when the response arrives.
         */
        private void unfollow(String userName, int pos) {
            if (AppUtils.isNetworkAvailable(activity)) {
                AppUtils.showDialog(progressDialog);
                ApiClient.create()
                        .create(BraroraApi.class)
                        .unfollow(SessionHelper.getAccessToken(), userName)
                        .enqueue(new Callback<ApiResponse<Object>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().getStatus().equals("1")) {
                                        RetalkUser user = users.get(pos);
                                        user.setStatus(3);
                                        users.set(pos, user);
                                        // The whole list is redrawn here, while follow redraws
                                        // only the changed row; either way the tapped row is
                                        // rebuilt from its new status.
                                        notifyDataSetChanged();
                                    } else {
                                        AppUtils.showToast(response.body().getMessage());
                                    }
                                    Log.e("UNFOLLOW response 0", response.body().getMessage());
                                } else {
                                    Log.e("UNFOLLOW UnSuccessful", response.code() + "");
                                    // The HTTP status code alone becomes the toast text, e.g.
                                    // "500".
                                    AppUtils.showToast(response.code() + "");
                                }
                                // Closes the dialog shown before enqueue, whether the body
                                // reported success or not.
                                AppUtils.dismissDialog(progressDialog);
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                                // Appending an empty string turns a null message into the text
                                // "null", so Log.e and the toast get a non-null string.
                                Log.e("UNFOLLOW Fail", t.getMessage() + "");
                                AppUtils.showToast(t.getMessage() + "");
                                AppUtils.dismissDialog(progressDialog);
                            }
                        });
            } else {
                AppUtils.showNetworkError();
            }
        }

        /**
         * Used for any status other than 1 or 2. Success sets status 2, which the row shows as
         * Unfollow; this path only ever sets 2, so the row moves straight from Follow to Unfollow
         * without a pending state.
         */
        private void follow(String userName, int pos) {
            if (AppUtils.isNetworkAvailable(activity)) {
                AppUtils.showDialog(progressDialog);
                ApiClient.create()
                        .create(BraroraApi.class)
                        .sendFollowRequest(SessionHelper.getAccessToken(), userName)
                        .enqueue(new Callback<ApiResponse<Object>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                                if (response.isSuccessful() && response.body() != null) {
                                    if (response.body().getStatus().equals("1")) {
                                        users.get(pos).setStatus(2);
                                        notifyItemChanged(pos);
                                    } else {
                                        AppUtils.showToast(response.body().getMessage());
                                    }
                                    Log.e("FOLLOW response 0", response.body().getMessage());
                                } else {
                                    Log.e("FOLLOW UnSuccessful", response.code() + "");
                                    AppUtils.showToast(response.code() + "");
                                }
                                AppUtils.dismissDialog(progressDialog);
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                                Log.e("FOLLOW Fail", t.getMessage() + "");
                                AppUtils.showToast(t.getMessage() + "");
                                AppUtils.dismissDialog(progressDialog);
                            }
                        });
            } else {
                AppUtils.showNetworkError();
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of throwing.
            return users != null ? users.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry in the list stands for a loading row.
            return users.get(position) == null ? loadingViewType : itemViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for any view type other than the two codes, which getItemViewType never
            // returns.
            RecyclerView.ViewHolder viewHolder = null;
            Context context = parent.getContext();
            if (viewType == loadingViewType) {
                View v1 = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
                viewHolder = new LoadingViewHolder(v1);
            } else if (viewType == itemViewType) {
                View v2 = LayoutInflater.from(context).inflate(R.layout.row_following, parent, false);
                viewHolder = new FollowingViewHolder(v2);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder's type picks the branch, matching the layout chosen in
            // onCreateViewHolder.
            if (holder instanceof FollowingViewHolder) {
                FollowingViewHolder followingHolder = (FollowingViewHolder) holder;
                RetalkUser user = users.get(position);
                String profileImg = user.getProfileImageLink();
                // Without an image link the placeholder drawable is loaded directly, so a recycled
                // row shows the placeholder instead of the previous user's picture.
                if (AppUtils.isNotEmpty(profileImg)) {
                    Picasso.with(activity)
                            .load(profileImg)
                            .placeholder(R.drawable.ic_app_icon_bg_white)
                            .into(followingHolder.profileImage);
                } else {
                    Picasso.with(activity)
                            .load(R.drawable.ic_app_icon_bg_white)
                            .into(followingHolder.profileImage);
                }
                // Missing names become empty strings so recycled rows do not keep old text.
                followingHolder.fullNameView.setText(AppUtils.isNotEmpty(user.getFullName()) ? user.getFullName() : "");
                followingHolder.userNameView.setText(AppUtils.isNotEmpty(user.getUserName()) ? user.getUserName() : "");
                // The viewer's own row hides the status button, so it offers no follow or unfollow
                // of itself.
                if (!user.isMe()) {
                    followingHolder.statusView.setVisibility(View.VISIBLE);
                    // Status 3, set after an unfollow, and any other value fall to the default
                    // Follow style.
                    switch (user.getStatus()) { // 1 for pending, 2 for following
                        case 1:
                            followingHolder.statusView.setText(R.string.Pending);
                            followingHolder.statusView.setTextColor(activity.getResources().getColor(R.color.white));
                            followingHolder.statusView.setBackgroundColor(activity.getResources().getColor(android.R.color.darker_gray));
                            break;
                        case 2:
                            followingHolder.statusView.setText(R.string.Unfollow);
                            followingHolder.statusView.setTextColor(activity.getResources().getColor(R.color.white));
                            followingHolder.statusView.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                            break;
                        default:
                            followingHolder.statusView.setText(R.string.Follow);
                            followingHolder.statusView.setTextColor(activity.getResources().getColor(R.color.colorPrimaryDark));
                            followingHolder.statusView.setBackgroundResource(R.drawable.rectangle_corner_voilet);
                            break;
                    }
                } else {
                    followingHolder.statusView.setVisibility(View.GONE);
                }
            } else if (holder instanceof LoadingViewHolder) {
                ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        private class FollowingViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout container;
            private CircleImageView profileImage;
            private CustomTextView fullNameView, userNameView, statusView;

            private FollowingViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.llMain);
                profileImage = itemView.findViewById(R.id.ivProfile);
                fullNameView = itemView.findViewById(R.id.tvFullName);
                userNameView = itemView.findViewById(R.id.tvUserName);
                statusView = itemView.findViewById(R.id.tvStatus);
                // Reads the position at tap time rather than at bind time, since rows can shift
                // after binding; the tap opens that user's profile by name.
                container.setOnClickListener(view -> {
                    int pos = getAdapterPosition();
                    RetalkUser user = users.get(pos);
                    new ProfileOpenTask(activity, false, user.getUserName()).execute();
                });
                statusView.setOnClickListener(view -> {
                    int pos = getAdapterPosition();
                    RetalkUser user = users.get(pos);
                    // Status 1 ignores taps, 2 unfollows, and every other value sends a follow
                    // request.
                    if (user.getStatus() != 1) {
                        if (user.getStatus() == 2) {
                            unfollow(user.getUserName(), pos);
                        } else {
                            follow(user.getUserName(), pos);
                        }
                    }
                });
            }
        }
    }

    /**
     * Installs the toolbar as the action bar and gives it a fixed title.
     */
    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle))
                .setText("Retalked Users");
    }

    /**
     * Pull to refresh clears the spinner at once and lets fetchFollowing's progress dialog show
     * the wait; the adapter gets the list onCreate already set from the intent.
     */
    private void setupViews() {
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            fetchFollowing();
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FollowingAdapter(activity, users);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reloads the whole list with the saved query map. On a status-"1" body the list is cleared
     * first, so an empty or null result leaves no rows; any other outcome leaves the list as it
     * was and only a toast explains why. Called only from pull to refresh, so the first screen
     * comes from the intent extras.
     */
    private void fetchFollowing() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create()
                    .create(BraroraApi.class)
                    .getRetalksByUsername(SessionHelper.getAccessToken(), extras)
                    .enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<RetalkUser>>> call, Response<ApiResponse<List<RetalkUser>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    users.clear();
                                    List<RetalkUser> result = response.body().getResult();
                                    if (result != null && result.size() > 0) {
                                        users.addAll(result);
                                    }
                                    // A full refresh is needed because every index may have
                                    // changed.
                                    adapter.notifyDataSetChanged();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("FOLLOWING response 0", response.body().getMessage());
                            } else {
                                Log.e("FOLLOWING UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("FOLLOWING Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed finishes the activity, so the exit runs these
        // animations.
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following_followers);

        // Created before any refresh can run, since fetchFollowing shows it.
        progressDialog = AppUtils.createProgressDialog(activity);
        // The cast requires the extra to have been stored as a HashMap of strings.
        extras = (HashMap<String,String >) getIntent().getSerializableExtra("Name");
        // Must run before setupViews, because the adapter keeps the list object it is given;
        // replacing users later would leave the adapter on the old list.
        users = getIntent().getParcelableArrayListExtra("FullName");
        setupToolbar();
        setupViews();
    }
}
