/*
 * Shows one user's profile: a header with picture, names, bio, counts and a follow button, above a
 * paged list of that user's talks. The user name comes from the "UserName" extra. When a parcelled
 * profile is also passed, it is bound at once and the first onResume skips the fetch; otherwise
 * each onResume calls loadProfile. Page 1 of the talks comes embedded in the profile, or from
 * refreshTalks. Later pages come from loadMoreTalks, which the scroll listener triggers using a
 * trailing null placeholder, the isLoadingMore flag and pageIndex. Follow, unfollow, report, block
 * and unblock are Retrofit calls that share one progress dialog, and block and unblock reload the
 * whole profile on success.
 */
package com.brarora.activity.profile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.activity.FollowingNFollowersActivity;
import com.brarora.adapter.TalkAdapter3;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.fragment.ItemListDialogFragment;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.UserInfo;
import com.brarora.model2.UserProfile;
import com.brarora.swipe.ItemActionListener;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for the header views and as the ItemActionListener for the menu
 * dialog and the adapter's per-talk actions, so both callback paths land here.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener, ItemActionListener {

    /**
     * Holds the same object as this, set in the constructor, so anonymous callbacks and helpers
     * can pass it as the Context without qualifying the outer instance.
     */
    private Activity activity;
    /**
     * One dialog is shared by every request. It is shown before each enqueue and dismissed in that
     * call's callbacks, so overlapping requests share its visibility.
     */
    private AppCompatDialog progressDialog;

    /**
     * Starts as the raw "UserName" extra. bindProfile and loadProfile prepend '@' whenever
     * AppUtils.isMention returns false, so after the first bind or load it holds the form sent to
     * the API and passed to the follower screens.
     */
    private String userName;
    private CircleImageView profileImage;
    private CustomTextView fullNameView;
    private CustomTextView userNameView;
    private CustomTextView bestTalkerView;
    private CustomTextView bioView;
    private CustomTextView talksCountView;
    private CustomTextView followingCountView;
    private CustomTextView followersCountView;
    private CustomTextView followButton;

    private TalkAdapter3 adapter;
    /**
     * Null until bindProfile or a successful loadProfile sets it. Every reader that can run before
     * then (the toolbar listener, onClick) checks it and its UserInfo first, and
     * updateProfileViews assumes both are set.
     */
    public UserProfile userProfile;
    /**
     * The same list object is handed to TalkAdapter3, so each change here must be followed by a
     * notify call. While a page request runs, the last entry is a null placeholder.
     */
    private List<Talk> talks;
    /**
     * Next page number for loadMoreTalks. It starts at 2 because page 1 is the embedded or
     * refreshed list, and it rises only when a page returns items. Example: after the profile
     * loads, the first scroll to the end asks for page 2; if 20 talks come back it becomes 3.
     */
    private int pageIndex = 2;

    /**
     * Blocks the scroll listener from starting a second page request while one is in flight. It is
     * also left true after an empty page so paging stops.
     */
    private boolean isLoadingMore;
    /** The load-more request in flight, cancelled when the list is cleared for a reload. */
    private Call<ApiResponse<List<Talk>>> pageCall;

    /**
     * Set when the profile arrives in the intent, so the onResume right after onCreate does not
     * fetch it again. That onResume clears the flag, so later resumes reload.
     */
    boolean skipFetchOnResume = false;


    /**
     * Runs before onCreate, so the list exists by the time setupViews passes it to the adapter.
     */
    public UserProfileActivity() {
        this.activity = this;
        talks = new ArrayList<>();
        isLoadingMore = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        progressDialog = AppUtils.createProgressDialog(activity);
        // Without this extra, userName stays null and the first onResume closes the screen through
        // onBackPressed.
        if (getIntent().hasExtra("UserName"))
            userName = getIntent().getStringExtra("UserName");

        // setupViews has to run before bindProfile, because bindProfile reaches updateProfileViews
        // and addTalks, which use the views and the adapter.
        setupToolbar();
        setupViews();
        if (getIntent().hasExtra("mObject")) {

            skipFetchOnResume = true;
            // If the parcelled profile or its UserInfo is null, bindProfile leaves the views
            // empty. The skip flag is already set, so nothing is fetched on the first resume
            // either.
            UserProfile profile = getIntent().getParcelableExtra("mObject");
            bindProfile(profile);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.releasePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty name closes the screen. Otherwise the profile is reloaded on every resume
        // except the single one that skipFetchOnResume suppresses.
        if (AppUtils.isNotEmpty(userName)) {
            if (!skipFetchOnResume)
                loadProfile();
            else
                skipFetchOnResume = false;
        } else
            onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super.onBackPressed so these animations replace the default exit
        // transition. The same path runs when onResume closes the screen for a missing name.
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    /**
     * Sets the toolbar as the action bar and fills the title with the full name only while the app
     * bar is fully collapsed.
     */
    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((AppBarLayout) findViewById(R.id.app_bar))
                .addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    boolean collapsed = false;
                    // -1 means the range has not been read yet. It is read once, on the first
                    // offset callback, and then reused.
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // The offset runs from 0 when expanded to minus the total range when
                        // collapsed, so a zero sum means fully collapsed. Example: range 300 and
                        // offset -300 sets the title. The collapsed flag makes the title clear
                        // only once, on the first callback after leaving that state.
                        if (scrollRange + verticalOffset == 0) {
                            if (userProfile != null && userProfile.getUserInfo() != null) {
                                ((CustomTextView) findViewById(R.id.tvTitle)).setText(userProfile.getUserInfo().getFullName());
                            } else ((CustomTextView) findViewById(R.id.tvTitle)).setText("");
                            collapsed = true;
                        } else if (collapsed) {
                            ((CustomTextView) findViewById(R.id.tvTitle)).setText("");
                            collapsed = false;
                        }
                    }
                });
    }

    /**
     * Binds a profile that was already fetched, with the same name prefixing and list replacement
     * that loadProfile does, but it leaves paging state untouched.
     */
    private void bindProfile(UserProfile profile) {
        if (!AppUtils.isMention(userName))
            userName = '@' + userName;

        userProfile = profile;
        if (userProfile != null && userProfile.getUserInfo() != null) {
            updateProfileViews();
            // Clearing before adding makes the list equal the profile's embedded page instead of
            // appending to it.
            talks.clear();
            addTalks(userProfile.getUserTalks());
        }
    }

    /**
     * Finds the header views, wires the click listeners and builds the talk list with its adapter
     * and load-more scroll trigger.
     */
    private void setupViews() {
        findViewById(R.id.ibBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.ibMenu).setOnClickListener(this);
        followButton = (CustomTextView) findViewById(R.id.btnFollow);
        followButton.setOnClickListener(this);

        profileImage = (CircleImageView) findViewById(R.id.ivProfile);

        fullNameView = (CustomTextView) findViewById(R.id.tvFullName);
        userNameView = (CustomTextView) findViewById(R.id.tvUserName);
        bestTalkerView = (CustomTextView) findViewById(R.id.tvBestTalker);
        bioView = (CustomTextView) findViewById(R.id.tvBio);
        talksCountView = (CustomTextView) findViewById(R.id.tvTalks);
        followingCountView = (CustomTextView) findViewById(R.id.tvFollowing);
        followersCountView = (CustomTextView) findViewById(R.id.tvFollowers);
        talksCountView.setOnClickListener(this);
        followingCountView.setOnClickListener(this);
        followersCountView.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter receives the shared talks list and this activity as its ItemActionListener,
        // so row actions arrive in the three-argument onItemSelected with an index into talks.
        adapter = new TalkAdapter3(activity, talks, this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Posting defers the check until the current layout pass finishes, so the last
                // visible position matches the list as it is now laid out.
                recyclerView.post(() -> {
                    int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    boolean canLoadMore = true;
                    // Paging is tried only once the list holds more than 19 entries. A shorter
                    // first page is treated as the whole list, so no request for page 2 is made.
                    if (talks.size() > 19)
                        canLoadMore = true;
                    else canLoadMore = false;

                    // Example: with 20 talks and position 19 visible, the request fires. A null is
                    // appended at index 20 and its insertion is announced, then page pageIndex is
                    // requested. The flag is set first so further scroll events do nothing.
                    if (!isLoadingMore && lastVisiblePosition == (talks.size() - 1) && canLoadMore) {
                        setLoadingMore();
                        // The null entry is the placeholder row that both loadMoreTalks callbacks
                        // look for and remove.
                        talks.add(null);
                        adapter.notifyItemInserted(talks.size() - 1);

                        //load more item from server.
                        loadMoreTalks(pageIndex);
                    }
                });
            }
        });
    }

    /**
     * Fetches the profile for userName. On status "1" with user info it rebinds the header and
     * resets the list and paging to page 1. Another status shows the server message, and an HTTP
     * error shows its code.
     */
    private void loadProfile() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            if (!AppUtils.isMention(userName))
                userName = '@' + userName;

            // A new Retrofit service is built for each call. enqueue runs the request off the main
            // thread, and on Android Retrofit delivers these callbacks on the main thread, where
            // touching views is allowed.
            ApiClient.create().create(BraroraApi.class).getUserProfile(SessionHelper.getAccessToken(), userName)
                    .enqueue(new Callback<ApiResponse<UserProfile>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // The server marks success with the status string "1" inside a
                                // successful HTTP response; anything else is treated as a refusal.
                                if (response.body().getStatus().equals("1")) {
                                    userProfile = response.body().getResult();

                                    if (userProfile != null && userProfile.getUserInfo() != null) {
                                        updateProfileViews();

                                        // On a profile reload, the list is replaced with the talks
                                        // embedded in the profile, which is page 1, so paging
                                        // restarts as refreshTalks does.
                                        if (pageCall != null) pageCall.cancel();
                                        pageIndex = 2;
                                        clearLoadingMore();
                                        talks.clear();
                                        addTalks(userProfile.getUserTalks());
                                    }
                                } else AppUtils.showToast(response.body().getMessage());
                                Log.e("PROFILE response 0", response.body().getMessage());
                            } else {
                                Log.e("PROFILE UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            // Reached after both the status branches and the HTTP-error branch, so
                            // the dialog closes however the response turned out.
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
                            Log.e("PROFILE Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                            AppUtils.dismissDialog(progressDialog);
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a user name is known. The follow and menu cases also do nothing
        // until userProfile has been loaded.
        if (AppUtils.isNotEmpty(userName))
            switch (v.getId()) {
                case R.id.tvTalks:
                    refreshTalks();
                    break;

                case R.id.btnFollow:
                    if (userProfile == null || userProfile.getUserInfo() == null) break;

                    // Status 1 makes the click do nothing, and 2 unfollows. Every other value,
                    // including the 4 that unfollowUser sets, sends a follow request.
                    switch (userProfile.getFollowStatus()) {
                        case 1://Requested
                            break;
                        case 2://Following
                            unfollowUser();
                            break;
                        default:
                            followUser();
                            break;
                    }

                    break;

                case R.id.tvFollowing:
                    // The follower screens receive the same possibly '@'-prefixed name, with
                    // ISFOLLOWING choosing which list they show.
                    startActivity(new Intent(activity, FollowingNFollowersActivity.class).putExtra("ISFOLLOWING", true).putExtra("UserName", userName));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;

                case R.id.tvFollowers:
                    startActivity(new Intent(activity, FollowingNFollowersActivity.class).putExtra("ISFOLLOWING", false).putExtra("UserName", userName));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                    break;

                case R.id.ibMenu:
                    if (userProfile == null || userProfile.getUserInfo() == null) break;
                    ItemListDialogFragment itemListDialogFragment;

                    // The dialog gets 3 when this user is currently blocked and 4 otherwise; which
                    // items those numbers produce is decided inside ItemListDialogFragment.
                    if (userProfile.getUserInfo().isBlock()) {
                        itemListDialogFragment = ItemListDialogFragment.newInstance(3);
                    } else {
                        itemListDialogFragment = ItemListDialogFragment.newInstance(4);
                    }

                    itemListDialogFragment.show(getSupportFragmentManager(), itemListDialogFragment.getTag());
                    break;
            }
    }

    /**
     * A null or empty page leaves the list unchanged but still refreshes the adapter and the
     * empty-state label, so a user with no talks shows tvTalkError.
     */
    private void addTalks(List<Talk> newTalks) {
        if (newTalks != null && newTalks.size() > 0) {
            talks.addAll(newTalks);
        }

        adapter.notifyDataSetChanged();
        updateEmptyState();
    }


    /**
     * Sends a follow request for userName. On status "1" it updates the follow status locally and
     * restyles the button without reloading the profile.
     */
    private void followUser() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().create(BraroraApi.class).sendFollowRequest(SessionHelper.getAccessToken(), userName)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    // After a successful follow the status is set locally
                                    // instead of refetching: pending (1) for a protected account.
                                    userProfile.setFollowStatus(userProfile.getUserInfo().isProtectedPost() ? 1 : 2);
                                    updateProfileViews();
                                } else AppUtils.showToast(response.body().getMessage());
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
        } else AppUtils.showNetworkError();
    }

    /**
     * Sends an unfollow request. On success it sets status 4, which the default branches in
     * onClick and updateProfileViews treat as not following, so the button reads Follow again.
     */
    private void unfollowUser() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().create(BraroraApi.class).unfollow(SessionHelper.getAccessToken(), userName)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    userProfile.setFollowStatus(4);
                                    updateProfileViews();
                                } else AppUtils.showToast(response.body().getMessage());
                                Log.e("UNFOLLOW response 0", response.body().getMessage());
                            } else {
                                Log.e("UNFOLLOW UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            Log.e("UNFOLLOW Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                            AppUtils.dismissDialog(progressDialog);
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    /**
     * Refresh resets paging to the state right after page 1, cancels a load-more request still in
     * flight, clears the list and the loading flag, and then fetches page 1 on its own.
     */
    private void refreshTalks() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            if (pageCall != null) pageCall.cancel();
            pageIndex = 2;
            talks.clear();
            // The adapter is told about the cleared list before the request starts, so the old
            // rows disappear while the refresh is in flight.
            adapter.notifyDataSetChanged();
            clearLoadingMore();

            HashMap<String, String> options = new HashMap<>();
            // Page 1 is requested explicitly while pageIndex is already 2, so the next scroll to
            // the end asks for page 2.
            options.put("PageIndex", "1");
            options.put("UserName", userName);

            ApiClient.create().create(BraroraApi.class).getUserTalks(SessionHelper.getAccessToken(), options)
                    .enqueue(new Callback<ApiResponse<List<Talk>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {

                                    // addTalks appends into the cleared list and updates the
                                    // empty-state label as well.
                                    addTalks(response.body().getResult());
                                } else
                                    AppUtils.showToast(response.body().getMessage());
                                Log.e("GETTALK response 0", response.body().getMessage());
                            } else {
                                Log.e("GETTALK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("GETTALK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    /**
     * The parameter shadows the field, so the request uses the value passed in, while the
     * increment below has to name the field through UserProfileActivity.this.
     */
    private void loadMoreTalks(final int pageIndex) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> options = new HashMap<>();
            options.put("PageIndex", "" + pageIndex);
            options.put("UserName", userName);

            // Kept in pageCall so refreshTalks and loadProfile can cancel it before they clear the
            // list.
            pageCall = ApiClient.create().create(BraroraApi.class).getUserTalks(SessionHelper.getAccessToken(), options);
            pageCall.enqueue(new Callback<ApiResponse<List<Talk>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                            // Both callbacks first drop the trailing null placeholder added by the
                            // scroll listener, so the adapter never keeps a loading row after the
                            // request ends. A refresh that clears the list cancels this request
                            // first, and onFailure drops the cancelled call.
                            if (talks.get(talks.size() - 1) == null) {
                                talks.remove(talks.size() - 1);
                                // After the removal, the size equals the placeholder's old index.
                                // Example: 21 entries with the null at index 20 become 20, and
                                // position 20 is reported as removed.
                                adapter.notifyItemRemoved(talks.size());
                                clearLoadingMore();
                            }

                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    List<Talk> items = response.body().getResult();
                                    if (items != null && items.size() > 0) {
                                        // The field advances only when items arrive, so a failed
                                        // or empty page leaves the next request pointing at the
                                        // same page number.
                                        UserProfileActivity.this.pageIndex++;
                                        talks.addAll(items);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page sets the loading flag and never clears it,
                                        // so the scroll listener stops asking for more pages until
                                        // refreshTalks or a profile reload resets the flag.
                                        setLoadingMore();
                                    }
                                }
                                Log.e("GETTALK response 0", response.body().getMessage());
                            } else {
                                Log.e("GETTALK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {
                            // Returning before touching the list matters because whoever cancelled
                            // has already cleared it, and the placeholder check would then read
                            // from a list that may be empty.
                            if (call.isCanceled()) return;
                            if (talks.get(talks.size() - 1) == null) {
                                talks.remove(talks.size() - 1);
                                adapter.notifyItemRemoved(talks.size());
                                clearLoadingMore();
                            }

                            Log.e("GETTALK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    private void clearLoadingMore() {
        isLoadingMore = false;
    }

    private void setLoadingMore() {
        isLoadingMore = true;
    }

    /**
     * The size includes any null placeholder, but this runs only from addTalks, after real talks
     * were added or the list was left as it was.
     */
    private void updateEmptyState() {
        if (talks.size() > 0) {
            findViewById(R.id.tvTalkError).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvTalkError).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the profile menu dialog. It ignores position and action and toggles the block
     * state of the profile's user based on its current flag. It reads userProfile without a check,
     * relying on onClick opening the menu only after the profile loaded.
     */
    @Override
    public void onItemSelected(int position, String action) {
        if (userProfile.getUserInfo().isBlock())
            unblockUser(userProfile.getUserInfo().getUserName());
        else
            blockUser(userProfile.getUserInfo().getUserName());
    }

    /**
     * Row actions from the adapter, where position indexes into talks. Option 0 shares, 1 reports,
     * 2 copies the link and 3 blocks or unblocks.
     */
    @Override
    public void onItemSelected(int option, String action, int position) {
        switch (option) {
            case 0:
                //Share Talk
                Intent shareTalk = new Intent();
                shareTalk.setAction(Intent.ACTION_SEND);
                // The shared text is the talk title, a blank line, then its file URL, sent as
                // plain text through the system share chooser.
                shareTalk.putExtra(Intent.EXTRA_TEXT, talks.get(position).getTitle() + "\n\n" + talks.get(position).getFileUrl());
                shareTalk.setType("text/plain");
                activity.startActivity(shareTalk);
                break;
            case 1:
                showReportDialog(activity, talks.get(position).getTalkId());
                break;
            case 2:
                //Copy Link
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip holds only the file URL, labelled "Talk Link".
                ClipData clipData = ClipData.newPlainText("Talk Link", talks.get(position).getFileUrl());
                assert cm != null;
                cm.setPrimaryClip(clipData);
                break;
            case 3:
                //Block or unblock user
                if (userProfile.getUserInfo().isBlock())
                    unblockUser(talks.get(position).getCreatorUsername());
                else blockUser(talks.get(position).getCreatorUsername());
                break;
        }
    }

    /**
     * Builds a full-screen report dialog that back and outside touches cannot close, so only
     * Cancel or OK dismiss it. OK sends the report for talkId before closing.
     */
    private void showReportDialog(Activity activity, int talkId) {
        final AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.dialog_report);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        RadioGroup rgReport = (RadioGroup) dialog.findViewById(R.id.rgReport);
        assert rgReport != null;

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.findViewById(R.id.btnOk)
                .setOnClickListener(v -> {

                    boolean isSpam = false, isSexuallyExplicit = false, isViolentOrDangerous = false, isHateSpeech = false, isSomethingElse = false;
                    // At most one flag is set, from the checked radio button. If nothing is
                    // checked, all five stay false and the report is still sent.
                    switch (rgReport.getCheckedRadioButtonId()) {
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
                            isHateSpeech = true;
                            break;
                        case R.id.rbSomething:
                            isSomethingElse = true;
                            break;
                    }

                    reportTalk(talkId, isSpam, isSexuallyExplicit, isViolentOrDangerous, isHateSpeech, isSomethingElse);

                    dialog.dismiss();
                });

        // The window is widened to full screen with a transparent background. On Lollipop and
        // later it also draws the status bar in the primary dark color instead of leaving it
        // translucent.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dialog.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            }
        }
        dialog.show();
    }

    /**
     * Posts the report with each boolean sent as the string "true" or "false" and an empty
     * description. A status other than "1" shows the server message; success shows nothing.
     */
    private void reportTalk(int talkId, boolean isSpam, boolean isExplicit, boolean isViolent, boolean isHate, boolean someThingElse) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            HashMap<String, String> params = new HashMap<>();
            params.put("TalkID", "" + talkId);
            params.put("IsSpam", "" + isSpam);
            params.put("IsSexuallyExplicit", "" + isExplicit);
            params.put("IsViolentOrDangerous", "" + isViolent);
            params.put("IsHateSpeechHarassmentOrBullying", "" + isHate);
            params.put("IsSomethingElse", "" + someThingElse);
            params.put("Description", "");

            ApiClient.create().create(BraroraApi.class).reportTalk(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (!response.body().getStatus().equals("1"))
                                    AppUtils.showToast(response.body().getMessage());
                                Log.e("REPORT response 0", response.body().getMessage());
                            } else {
                                Log.e("REPORT UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("REPORT Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    /**
     * Blocks the given user. On status "1" it calls loadProfile, which refetches the profile and
     * resets the list and paging, so the header and menu reflect the new block state.
     */
    private void blockUser(String username) {

        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            ApiClient.create().create(BraroraApi.class).blockUser(SessionHelper.getAccessToken(), username)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    loadProfile();
                                } else
                                    AppUtils.showToast(response.body().getMessage());
                                Log.e("BLOCK response 0", response.body().getMessage());
                            } else {
                                Log.e("BLOCK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("BLOCK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    /**
     * Mirror of blockUser using the unblock endpoint; a successful status likewise reloads the
     * profile through loadProfile.
     */
    private void unblockUser(String username) {

        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            ApiClient.create().create(BraroraApi.class).unblockUser(SessionHelper.getAccessToken(), username)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    loadProfile();
                                } else
                                    AppUtils.showToast(response.body().getMessage());
                                Log.e("BLOCK response 0", response.body().getMessage());
                            } else {
                                Log.e("BLOCK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("BLOCK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else AppUtils.showNetworkError();
    }

    /**
     * Redraws the whole header from userProfile. Callers must ensure userProfile and its UserInfo
     * are non-null, since both are dereferenced without checks.
     */
    public void updateProfileViews() {

        UserInfo userInfo = userProfile.getUserInfo();
        String profilePicture = userInfo.getProfileImageLink();
        // Picasso shows the app icon placeholder while the link loads. Without a link, the same
        // drawable is loaded directly.
        if (AppUtils.isNotEmpty(profilePicture))
            Picasso.with(activity).load(profilePicture).placeholder(R.drawable.ic_app_icon_bg_white).into(profileImage);
        else
            Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(profileImage);

        if (AppUtils.isNotEmpty(userInfo.getFullName())) {
            fullNameView.setVisibility(View.VISIBLE);
            fullNameView.setText(userInfo.getFullName());
        } else fullNameView.setVisibility(View.INVISIBLE);

        if (AppUtils.isNotEmpty(userInfo.getUserName())) {
            userNameView.setVisibility(View.VISIBLE);
            userNameView.setText(userInfo.getUserName());
        } else userNameView.setVisibility(View.INVISIBLE);

        if (AppUtils.isNotEmpty(userInfo.getBio())) {
            bioView.setVisibility(View.VISIBLE);
            bioView.setText(userInfo.getBio());
        } else bioView.setVisibility(View.INVISIBLE);

        if (AppUtils.isNotEmpty(userInfo.getBestTalker())) {
            bestTalkerView.setVisibility(View.VISIBLE);
            bestTalkerView.setText(userInfo.getBestTalker());
        } else bestTalkerView.setVisibility(View.GONE);

        String tempCount1 = "";
        if (AppUtils.isNotEmpty(userProfile.getTalkCount() + ""))
            tempCount1 = userProfile.getTalkCount() + "";
        else tempCount1 = "0";

        String tempCount2 = "";
        if (AppUtils.isNotEmpty(userProfile.getFollowingCount() + ""))
            tempCount2 = userProfile.getFollowingCount() + "";
        else tempCount2 = "0";

        String tempCount3 = "";
        if (AppUtils.isNotEmpty(userProfile.getFollowerCount() + ""))
            tempCount3 = userProfile.getFollowerCount() + "";
        else tempCount3 = "0";

        int colorBlack = activity.getResources().getColor(R.color.black);
        int colorDarkGray = activity.getResources().getColor(android.R.color.darker_gray);

        SpannableString ssTemp = null;
        ssTemp = new SpannableString(tempCount1 + "\n" + "Talks");
        // Example: a count of "12" gives "12\nTalks", with black over characters 0 to 2 and dark
        // gray from 2 to the end, newline included.
        ssTemp.setSpan(new ForegroundColorSpan(colorBlack), 0, tempCount1.length(), 0);
        ssTemp.setSpan(new ForegroundColorSpan(colorDarkGray), tempCount1.length(), ssTemp.length(), 0);
        talksCountView.setText(ssTemp);

        ssTemp = new SpannableString(tempCount2 + "\n" + "Following");
        ssTemp.setSpan(new ForegroundColorSpan(colorBlack), 0, tempCount2.length(), 0);
        ssTemp.setSpan(new ForegroundColorSpan(colorDarkGray), tempCount2.length(), ssTemp.length(), 0);
        followingCountView.setText(ssTemp);

        ssTemp = new SpannableString(tempCount3 + "\n" + "Followers");
        ssTemp.setSpan(new ForegroundColorSpan(colorBlack), 0, tempCount3.length(), 0);
        ssTemp.setSpan(new ForegroundColorSpan(colorDarkGray), tempCount3.length(), ssTemp.length(), 0);
        followersCountView.setText(ssTemp);

        // Status 1 shows Pending and 2 shows Unfollow, both as dark text on white. Every other
        // value shows Follow in white on the rounded background.
        switch (userProfile.getFollowStatus()) {
            case 1://Requested
                followButton.setText(R.string.Pending);
                followButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                followButton.setBackgroundResource(R.color.white);
                break;
            case 2://Following
                followButton.setText(getString(R.string.Unfollow));
                followButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                followButton.setBackgroundResource(R.color.white);
                break;
            default:
                followButton.setText(getString(R.string.Follow));
                followButton.setTextColor(getResources().getColor(R.color.white));
                followButton.setBackgroundResource(R.drawable.rectangle_corner_white);
                break;
        }
    }
}
