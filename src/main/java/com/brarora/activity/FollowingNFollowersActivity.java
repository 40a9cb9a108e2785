/*
 * Shows a paged list of either the accounts a user follows or that user's followers, chosen by the
 * ISFOLLOWING extra, for the name in the UserName extra. A refresh loads page 1 into the shared
 * users list, resets pageIndex to 2 and cancels any pending page request. When the last row
 * becomes visible, the scroll listener appends a null loading row and calls loadFollowing or
 * loadFollowers with pageIndex. Those methods remove the loading row, then append the page and
 * advance pageIndex, or after an empty page leave isLoading true so paging stops until the next
 * refresh. Only the adapter that matches isFollowing is ever created, so each path must use that
 * adapter.
 */
package com.brarora.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.adapter.FollowRequestAdapter;
import com.brarora.adapter.FollowingAdapter;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.RetalkUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FollowingNFollowersActivity extends AppCompatActivity {
    /**
     * Context for network checks, the dialog, the layout manager and the adapters.
     */
    private Activity activity = this;
    private AppCompatDialog progressDialog;
    /**
     * Stays null if the UserName extra is absent. It is sent as "Username" in every request.
     */
    private String username;
    /**
     * Shared with whichever adapter is created. While a page is loading, it ends with a null
     * loading row.
     */
    private List<RetalkUser> users = new ArrayList<>();
    /**
     * Only created when isFollowing is true. followersAdapter is only created when it is false.
     */
    private FollowingAdapter followingAdapter;
    private FollowRequestAdapter followersAdapter;
    /**
     * Next page to request. Page 1 always comes from a refresh, so this starts at 2, rises by one
     * for each non-empty page (2, 3, 4…) and is reset to 2 by each refresh.
     */
    private int pageIndex = 2;
    /**
     * Defaults to the followers mode when the ISFOLLOWING extra is missing.
     */
    private boolean isFollowing = false;
    /**
     * True while a page request is in flight. It also stays true after an empty page, which blocks
     * further paging.
     */
    private boolean isLoading = false;
    /** The page request in flight, cancelled when a refresh empties the list. */
    private Call<ApiResponse<List<RetalkUser>>> pageCall;

    /**
     * The pageIndex parameter shadows the field. The field is advanced only in the callback,
     * through the qualified name. The call is stored in pageCall so that a refresh can cancel it.
     */
    private void loadFollowing(final int pageIndex) {
        if (AppUtils.isNetworkAvailable(activity)) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("Username", username);
            map.put("PageIndex", "" + pageIndex);
            pageCall = ApiClient.create()
                    .create(BraroraApi.class)
                    .getFollowing(SessionHelper.getAccessToken(), map);
            pageCall.enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<RetalkUser>>> call, Response<ApiResponse<List<RetalkUser>>> response) {
                            // The loading row is removed first, whatever the outcome. After the
                            // removal, the new size equals the removed row's index: with 20 users
                            // plus the null row, size 21 drops to 20 and item 20 is reported
                            // removed. This is also the only place isLoading is cleared after a
                            // page.
                            if (users.get(users.size() - 1) == null) {
                                users.remove(users.size() - 1);
                                followingAdapter.notifyItemRemoved(users.size());
                                stopLoading();
                            }
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    List<RetalkUser> result = response.body().getResult();
                                    if (result != null && result.size() > 0) {
                                        // A non-empty page moves the next request forward, for
                                        // example from page 2 to page 3.
                                        FollowingNFollowersActivity.this.pageIndex += 1;
                                        users.addAll(result);
                                        followingAdapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page means there is nothing more to fetch.
                                        // Setting isLoading true, and never clearing it here,
                                        // makes the scroll listener's !isLoading check refuse
                                        // every further request until a refresh calls stopLoading.
                                        startLoading();
                                    }
                                }
                                // A status other than "1" shows no toast. The loading row is
                                // already gone, isLoading is cleared and pageIndex is unchanged,
                                // so scrolling to the end again retries the same page.
                                Log.e("FOLLOWING response 0", response.body().getMessage());
                            } else {

                                // An HTTP error leaves pageIndex unchanged, so the next scroll to
                                // the end asks for the same page again.
                                Log.e("FOLLOWING UnSuccessful", "" + response.code());
                                AppUtils.showToast("" + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable throwable) {
                            // A page cancelled by a refresh has nothing left to change.
                            if (call.isCanceled()) return;
                            // Removes the loading row on a real failure so that a later scroll can
                            // retry the same pageIndex.
                            if (users.get(users.size() - 1) == null) {
                                users.remove(users.size() - 1);
                                followingAdapter.notifyItemRemoved(users.size());
                                stopLoading();
                            }
                            Log.e("FOLLOWING Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Same flow as loadFollowing, but with getFollowers and followersAdapter. The two methods need
     * matching changes.
     */
    private void loadFollowers(final int pageIndex) {
        if (AppUtils.isNetworkAvailable(activity)) {
            final HashMap<String, String> map = new HashMap<>();
            map.put("Username", username);
            map.put("PageIndex", "" + pageIndex);
            pageCall = ApiClient.create()
                    .create(BraroraApi.class)
                    .getFollowers(SessionHelper.getAccessToken(), map);
            pageCall.enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<RetalkUser>>> call, Response<ApiResponse<List<RetalkUser>>> response) {
                            if (users.get(users.size() - 1) == null) {
                                users.remove(users.size() - 1);
                                followersAdapter.notifyItemRemoved(users.size());
                                stopLoading();
                            }

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    List<RetalkUser> result = response.body().getResult();
                                    if (result != null && result.size() > 0) {
                                        FollowingNFollowersActivity.this.pageIndex += 1;
                                        users.addAll(result);
                                        followersAdapter.notifyDataSetChanged();
                                    } else {
                                        startLoading();
                                    }
                                }
                                Log.e("FOLLOWERS response 0", response.body().getMessage());
                            } else {

                                Log.e("FOLLOWERS UnSuccessful", "" + response.code());
                                AppUtils.showToast("" + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable throwable) {
                            // A page cancelled by a refresh has nothing left to change, so it
                            // returns before touching the list.
                            if (call.isCanceled()) return;
                            if (users.get(users.size() - 1) == null) {
                                users.remove(users.size() - 1);
                                followersAdapter.notifyItemRemoved(users.size());
                                stopLoading();
                            }


                            Log.e("FOLLOWERS Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * The title depends on isFollowing, so the intent extras must be read before this runs.
     */
    private void setupTitle() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (isFollowing) {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.Following);
        } else {
            ((TextView) findViewById(R.id.tvTitle)).setText(R.string.Followers);
        }
    }

    private void setupList() {
        findViewById(R.id.ibBack).setOnClickListener(v -> onBackPressed());

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        // The swipe spinner is turned off at once, because the refresh shows the progress dialog
        // instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            if (isFollowing) {
                refreshFollowing();
            } else {
                refreshFollowers();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Creates only the adapter for the current mode and then runs the first refresh, which
        // loads page 1.
        if (isFollowing) {
            followingAdapter = new FollowingAdapter(activity, users);
            recyclerView.setAdapter(followingAdapter);
            refreshFollowing();
        } else {
            followersAdapter = new FollowRequestAdapter(activity, users);
            recyclerView.setAdapter(followersAdapter);
            refreshFollowers();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Posting moves the check and the adapter insert out of the scroll callback
                // itself, where RecyclerView does not accept adapter change notifications.
                recyclerView.post(() -> {
                    int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Paging only starts once the list holds at least 20 rows. For example, a
                    // first page of 19 rows never triggers a second request.
                    boolean canLoadMore = users.size() > 19;
                    // The loading row becomes the last item, so isLoading is what stops repeated
                    // scroll events from queuing a second request for the same page.
                    if (!isLoading && position == users.size() - 1
                            && canLoadMore) {
                        // isLoading is set before the row is added, so any scroll check that runs
                        // in between sees a load already under way.
                        startLoading();
                        // a null entry stands for the loading row at the end of the list
                        users.add(null);
                        if (isFollowing) {
                            followingAdapter.notifyItemInserted(users.size() - 1);
                            loadFollowing(pageIndex);
                        } else {
                            followersAdapter.notifyItemInserted(users.size() - 1);
                            loadFollowers(pageIndex);
                        }
                    }
                });
            }
        });
    }

    private void stopLoading() {
        isLoading = false;
    }

    /**
     * Used both to mark a page in flight and to stop paging after an empty page.
     */
    private void startLoading() {
        isLoading = true;
    }

    /**
     * Order matters: reset pageIndex, empty the list, cancel the pending page so its onFailure
     * returns early, redraw, then clear isLoading so that paging can start again even after an
     * earlier empty page. The page 1 request itself is not stored in pageCall.
     */
    private void refreshFollowing() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            pageIndex = 2;
            users.clear();
            if (pageCall != null) pageCall.cancel();
            followingAdapter.notifyDataSetChanged();
            stopLoading();
            HashMap<String, String> map = new HashMap<>();
            map.put("Username", username);
            map.put("PageIndex", "1");


            ApiClient.create().create(BraroraApi.class)
                    .getFollowing(SessionHelper.getAccessToken(), map)
                    .enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<RetalkUser>>> call,
                                      Response<ApiResponse<List<RetalkUser>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Status "1" with a null or empty result leaves the list empty.
                                // Any other status toasts the server message.
                                if (response.body().getStatus().equals("1")) {
                                    List<RetalkUser> result = response.body().getResult();
                                    if (result != null && result.size() > 0) {
                                        users.addAll(result);
                                    }
                                    followingAdapter.notifyDataSetChanged();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("FOLLOWING response 0", response.body().getMessage());
                            } else {

                                Log.e("FOLLOWING UnSuccessful", "" + response.code());
                                AppUtils.showToast("" + response.code());
                            }
                            // The dialog from the start of the refresh is dismissed on both
                            // branches.
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable throwable) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("FOLLOWING Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Same steps and ordering as refreshFollowing, but with getFollowers and followersAdapter.
     */
    private void refreshFollowers() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            pageIndex = 2;
            users.clear();
            if (pageCall != null) pageCall.cancel();
            followersAdapter.notifyDataSetChanged();
            stopLoading();
            HashMap<String, String> map = new HashMap<>();
            map.put("Username", username);
            map.put("PageIndex", "1");


            ApiClient.create().create(BraroraApi.class)
                    .getFollowers(SessionHelper.getAccessToken(), map)
                    .enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<RetalkUser>>> call,
                                      Response<ApiResponse<List<RetalkUser>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    List<RetalkUser> result = response.body().getResult();
                                    if (result != null && result.size() > 0) {
                                        users.addAll(result);
                                    }
                                    followersAdapter.notifyDataSetChanged();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("FOLLOWERS response 0", response.body().getMessage());
                            } else {

                                Log.e("FOLLOWERS UnSuccessful", "" + response.code());
                                AppUtils.showToast("" + response.code());
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable throwable) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("FOLLOWERS Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Every exit, including the ibBack button, plays the scale_up / slide_in_left transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following_followers);
        progressDialog = AppUtils.createProgressDialog(activity);
        // Each extra is read only if present, so a missing ISFOLLOWING keeps followers mode and a
        // missing UserName leaves username null.
        if (getIntent().hasExtra("ISFOLLOWING"))
            isFollowing = getIntent().getBooleanExtra("ISFOLLOWING", false);
        if (getIntent().hasExtra("UserName"))
            username = getIntent().getStringExtra("UserName");
        // setupTitle and setupList both read isFollowing, and setupList starts the first request
        // with username, so both must run after the extras are read.
        setupTitle();
        setupList();
    }
}
