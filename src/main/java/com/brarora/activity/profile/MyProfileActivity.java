/*
 * Shows a user profile screen: a header with image, names, bio and four counters, above two lists
 * of talks and retalks of which only one is visible at a time. The profile arrives either as a
 * parcel extra in onCreate or from a getUserProfile request in onResume. Either path saves the
 * user info, binds the header, clears both lists and fills the talk list from the talks embedded
 * in the profile. Scrolling to the last row of a list with 20 or more rows appends a null footer
 * and requests the next page; the two lists share pageIndex and the loading flag. Swipe actions
 * from either adapter come back through onItemSelected, which shares, reports, copies or blocks
 * the talk.
 */
package com.brarora.activity.profile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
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
import com.brarora.adapter.TalkAdapter;
import com.brarora.adapter.TalkAdapter6;
import com.brarora.activity.FollowingNFollowersActivity;
import com.brarora.activity.SettingActivity;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.core.SessionStore;
import com.brarora.swipe.ItemActionListener;
import com.brarora.swipe.ItemSwipeCallback;
import com.brarora.swipe.TalkActionListener;
import com.brarora.api.BraroraApi;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.UserInfo;
import com.brarora.model2.UserProfile;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements View.OnClickListener for the four counters wired in initViews and ItemActionListener
 * so both adapters can report swipe actions back here.
 */
public class MyProfileActivity extends AppCompatActivity implements View.OnClickListener, ItemActionListener {
    /**
     * Kept as a plain reference to this activity and used as the Context for dialogs, intents,
     * Picasso and resources.
     */
    private Activity activity = this;
    /**
     * Null until showProfile or a successful loadProfile sets it; bindProfile reads it without a
     * null check, so it must hold a profile with non-null user info before bindProfile runs.
     */
    public UserProfile profile = null;
    private CircleImageView profileImage;
    /**
     * The four counter views (talks, following, followers, retalk) are clickable; the two error
     * views show when their list is empty.
     */
    private CustomTextView
            fullNameView,
            userNameView,
            bestTalkerView,
            bioView,
            talksView,
            followingView,
            followersView,
            retalkView,
            talkErrorView,
            retalkErrorView;
    /**
     * Only one of the two recyclers is VISIBLE at a time, and onItemSelected uses that visibility
     * to decide which list a position belongs to.
     */
    private RecyclerView talkRecycler,retalkRecycler;
    /**
     * Both lists are handed to their adapters in initViews and are mutated in place, never
     * reassigned, so every change must be followed by an adapter notify call; a null entry is the
     * loading footer.
     */
    private List<Talk> talks = new ArrayList<>();
    private List<Talk> retalks = new ArrayList<>();
    private TalkAdapter6 talkAdapter;
    private TalkAdapter retalkAdapter;
    /**
     * Next page number to request. It starts at 2 because page 1 comes with the profile or from a
     * reload with PageIndex 1, and it is shared by both lists. Example: after the profile loads,
     * the first scroll asks for page 2, and a non-empty result moves it to 3.
     */
    private int pageIndex = 2;
    /**
     * Set while a page request is pending so the scroll listeners start only one request at a time
     * across both lists; startLoading and finishLoading are its only writers.
     */
    private boolean loading = false;
    /** The page requests in flight, cancelled when their list is cleared for a reload. */
    private Call<ApiResponse<List<Talk>>> talkPageCall;
    /**
     * Retalk counterpart of talkPageCall, cancelled by loadProfile and reloadRetalks before they
     * clear the retalk list.
     */
    private Call<ApiResponse<UserProfile>> retalkPageCall;
    /**
     * True when onCreate received the profile as an extra, so the first onResume skips
     * loadProfile; onResume resets it so later resumes fetch the profile again.
     */
    boolean hasProfileObject = false;
    /**
     * Reassigned in initViews, so it ends up holding the helper attached to the retalk recycler;
     * both helpers share swipeListener.
     */
    public TalkActionListener swipeHelper;
    public TalkActionListener.SwipeListener swipeListener;
    /**
     * Created in onCreate and shown by report, block, profile load and both reloads; every
     * response and failure path of those requests dismisses it.
     */
    private AppCompatDialog progressDialog;
    /**
     * Taken from the "UserName" extra and given a leading "@" before requests, so it stays null
     * when the extra is absent.
     */
    private String userName;

    /**
     * Posts a report as form fields whose flags are the strings "true" or "false"; the dialog sets
     * at most one flag, and Description is always sent empty.
     */
    private void sendReport(int talkId, boolean isSpam, boolean isSexual, boolean isViolent, boolean isHate, boolean isSomethingElse) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            HashMap<String, String> map = new HashMap<>();
            map.put("TalkID", "" + talkId);
            map.put("IsSpam", "" + isSpam);
            map.put("IsSexuallyExplicit", "" + isSexual);
            map.put("IsViolentOrDangerous", "" + isViolent);
            map.put("IsHateSpeechHarassmentOrBullying", "" + isHate);
            map.put("IsSomethingElse", "" + isSomethingElse);
            map.put("Description", "");

            // A status of "1" stays silent apart from the log; any other status shows the server's
            // message, and an HTTP error shows the numeric code as a toast.
            ApiClient.create().create(BraroraApi.class).reportTalk(SessionHelper.getAccessToken(), map).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (!response.body().getStatus().equals("1")) {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("REPORT response 0", response.body().getMessage());
                    } else {
                        Log.e("REPORT UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                    // Dismissal runs after both branches, so the progress dialog closes whatever
                    // the response held.
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("REPORT Fail", t.getMessage() + "");
                    AppUtils.showToast(t.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Builds the report dialog; it cannot be dismissed by back or an outside tap, so only Cancel
     * or OK close it. The activity parameter shadows the field of the same name.
     */
    private void showReportDialog(Activity activity, int talkId) {
        final AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.dialog_report);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        final RadioGroup group = (RadioGroup) dialog.findViewById(R.id.rgReport);
        assert group != null;
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnOk).setOnClickListener(v -> {
            // When no radio button is checked, getCheckedRadioButtonId returns -1, no case
            // matches, and the report is still sent with every flag false.
            boolean isSpam = false, isViolent = false, isSomethingElse = false, isSexually = false, isHate = false;
            switch (group.getCheckedRadioButtonId()) {
                case R.id.rbSpam:
                    isSpam = true;
                    break;
                case R.id.rbVoilent:
                    isViolent = true;
                    break;
                case R.id.rbSexually:
                    isSexually = true;
                    break;
                case R.id.rbHate:
                    isHate = true;
                    break;
                case R.id.rbSomething:
                    isSomethingElse = true;
                    break;
            }
            sendReport(talkId, isSpam, isSexually, isViolent, isHate, isSomethingElse);
            dialog.dismiss();
        });
        // Stretches the dialog over the whole window with a transparent background; on Lollipop
        // and later it also draws the status bar in colorPrimaryDark.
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
     * Sends the talk's creator username to the block endpoint; neither list is changed locally
     * after the call returns.
     */
    private void blockTalkUser(Talk talk) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            ApiClient.create().create(BraroraApi.class).blockUser(SessionHelper.getAccessToken(), talk.getCreatorUsername()).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (!response.body().getStatus().equals("1")) {
                            AppUtils.showToast(response.body().getMessage());
                        }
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
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Parcel-extra path of loading a profile, called from onCreate right after initViews, so the
     * recyclers and adapters already exist. Unlike loadProfile, it does not cancel page calls or
     * reset pageIndex.
     */
    private void showProfile(UserProfile profileData) {
        talkRecycler.setVisibility(View.VISIBLE);
        retalkRecycler.setVisibility(View.GONE);
        // Normalizes the stored name to the mention form, for example "name" becomes "@name", so
        // later page requests send the same form.
        if (!AppUtils.isMention(userName)) {userName = "@" + userName;}
        profile = profileData;
        if (profile != null && profile.getUserInfo() != null) {
            SessionStore.saveUserInfo(profile.getUserInfo());
            bindProfile();
            // Both lists are cleared but only the retalk adapter is notified here, because
            // appendTalks notifies the talk adapter.
            talks.clear();
            retalks.clear();
            retalkAdapter.notifyDataSetChanged();
            appendTalks(profile.getUserTalks());
        }
    }

    /**
     * Adds a page to the talk list when it has rows. It notifies the adapter and refreshes the
     * empty-state text even for a null or empty result, so an empty first page shows the error
     * view.
     */
    private void appendTalks(List<Talk> result) {
        if (result!=null && result.size()>0){
            talks.addAll(result);
        }
        talkAdapter.notifyDataSetChanged();
        updateTalkEmptyState();
    }

    /**
     * Fetches one more talk page for userName. Callers must have already appended the null footer
     * and set loading, because both callbacks inspect the last element for that footer.
     */
    private void loadTalkPage(final int pageNo) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("PageIndex", "" + pageNo);
            map.put("UserName", userName);

            talkPageCall = ApiClient.create().create(BraroraApi.class).getUserTalks(SessionHelper.getAccessToken(), map);
            talkPageCall.enqueue(new Callback<ApiResponse<List<Talk>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                    // The null footer is removed first on both success and failure, and loading is
                    // cleared. This lets the next scroll trigger another request. A call cancelled
                    // by a reload is dropped in onFailure, as its list was already cleared.
                    if (talks.get(talks.size() - 1) == null) {
                        talks.remove(talks.size() - 1);
                        talkAdapter.notifyItemRemoved(talks.size());
                        finishLoading();
                    }
                    // Only a response with status "1" and rows extends the list. A successful
                    // status with no rows puts loading back on, which stops further
                    // scroll-triggered requests until a reload or profile load clears it.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            List<Talk> result = response.body().getResult();
                            if (result != null && result.size() > 0) {
                                // pageIndex advances only on a non-empty page, so a failed page is
                                // requested again at the same index on the next scroll to the end.
                                pageIndex++;
                                talks.addAll(result);
                                talkAdapter.notifyDataSetChanged();
                            } else {
                                // Example: with 45 talks loaded, an empty page 4 leaves loading
                                // true, and scrolling no longer asks for more.
                                startLoading();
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
                    // A call cancelled by reloadTalks or loadProfile returns here untouched, since
                    // its list was already cleared and its footer is gone.
                    if (call.isCanceled()) return;
                    if (talks.get(talks.size() - 1) == null) {
                        talks.remove(talks.size() - 1);
                        talkAdapter.notifyItemRemoved(talks.size());
                        finishLoading();
                    }
                    Log.e("GETTALK Fail", t.getMessage() + "");
                    AppUtils.showToast(t.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Retalk counterpart of loadTalkPage. It sends only the page index, and the page arrives
     * inside a UserProfile whose user talks hold the rows.
     */
    private void loadRetalkPage(final int pageNo) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("PageIndex", "" + pageNo);

            retalkPageCall = ApiClient.create().create(BraroraApi.class).getReTalks(SessionHelper.getAccessToken(), map);
            retalkPageCall.enqueue(new Callback<ApiResponse<UserProfile>>() {
                @Override
                public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
                    if (retalks.get(retalks.size() - 1) == null) {
                        retalks.remove(retalks.size() - 1);
                        retalkAdapter.notifyItemRemoved(retalks.size());
                        finishLoading();
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            // The rows come from the result's getUserTalks; the callback reads the
                            // rest of the flow the same way as the talk page.
                            List<Talk> result = response.body().getResult().getUserTalks();
                            if (result != null && result.size() > 0) {
                                pageIndex++;
                                retalks.addAll(result);
                                retalkAdapter.notifyDataSetChanged();
                            } else {
                                startLoading();
                            }
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("GETRETALK response 0", response.body().getMessage());
                    } else {
                        Log.e("GETRETALK UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
                    if (call.isCanceled()) return;
                    if (retalks.get(retalks.size() - 1) == null) {
                        retalks.remove(retalks.size() - 1);
                        retalkAdapter.notifyItemRemoved(retalks.size());
                        finishLoading();
                    }
                    Log.e("GETRETALK Fail", t.getMessage() + "");
                    AppUtils.showToast(t.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Installs the layout's toolbar as the support action bar.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
    }

    /**
     * Binds views, click handlers, adapters, swipe helpers and paging listeners. It must run
     * before showProfile, loadProfile or either reload, since they all use the recyclers, adapters
     * and text views set here.
     */
    private void initViews() {
        // The back button is made visible, and settings and edit profile open with the same
        // slide-in animation that onBackPressed reverses.
        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ibBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.ibSettings).setOnClickListener(v -> {
            startActivity(new Intent(activity, SettingActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        });
        findViewById(R.id.btnEditProfile).setOnClickListener(v -> {
            startActivity(new Intent(activity, EditProfileActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        });

        profileImage = (CircleImageView) findViewById(R.id.ivProfile);
        fullNameView = (CustomTextView) findViewById(R.id.tvFullName);
        userNameView = (CustomTextView) findViewById(R.id.tvUserName);
        bestTalkerView = (CustomTextView) findViewById(R.id.tvBestTalker);
        bioView = (CustomTextView) findViewById(R.id.tvBio);
        talksView = (CustomTextView) findViewById(R.id.tvTalks);
        followingView = (CustomTextView) findViewById(R.id.tvFollowing);
        followersView = (CustomTextView) findViewById(R.id.tvFollowers);
        retalkView = (CustomTextView) findViewById(R.id.tvRetalk);
        talkErrorView = (CustomTextView) findViewById(R.id.tvTalkError);
        retalkErrorView = (CustomTextView) findViewById(R.id.tvRetalkError);

        // Only the four counters route to onClick; the settings and edit buttons use the lambdas
        // above.
        talksView.setOnClickListener(this);
        followingView.setOnClickListener(this);
        followersView.setOnClickListener(this);
        retalkView.setOnClickListener(this);

        talkRecycler = (RecyclerView) findViewById(R.id.rvTalk);
        talkRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter receives the live talks list and this activity as its ItemActionListener.
        talkAdapter = new TalkAdapter6(activity,talks,this);
        talkRecycler.setAdapter(talkAdapter);
        // The swipe callback is wrapped in a TalkActionListener, attached to the recycler as its
        // touch helper and also given to the adapter.
        swipeListener=new ItemSwipeCallback();
        swipeHelper=new TalkActionListener(swipeListener);
        swipeHelper.attachToRecyclerView(talkRecycler);
        talkAdapter.setListener(swipeHelper);
        talkRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Posting defers the check until the recycler has laid out, so the last visible
                // position matches the current rows.
                talkRecycler.post(() -> {
                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Only a list of at least 20 rows pages further, so a first page shorter than
                    // that is treated as complete. Example: 12 talks never trigger a load; 20
                    // talks with row 19 visible request pageIndex.
                    boolean isNext = talks.size() > 19;
                    if (!loading && lastVisibleItem == talks.size() - 1 && isNext) {
                        startLoading();
                        // a null item stands for the loading footer until the next page arrives
                        talks.add(null);
                        talkAdapter.notifyItemInserted(talks.size() - 1);
                        loadTalkPage(pageIndex);
                    }
                });
            }
        });

        retalkRecycler = (RecyclerView) findViewById(R.id.rvRetalk);
        retalkRecycler.setLayoutManager(new LinearLayoutManager(activity));
        retalkAdapter = new TalkAdapter(activity, retalks, this);
        retalkRecycler.setAdapter(retalkAdapter);
        // A second helper is built for the retalk list around the same swipeListener, and the
        // field now points at this one.
        swipeHelper=new TalkActionListener(swipeListener);
        swipeHelper.attachToRecyclerView(retalkRecycler);
        retalkAdapter.setActionListener(swipeHelper);
        retalkRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                retalkRecycler.post(() -> {
                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    boolean isNext = retalks.size() > 19;
                    // Same paging rule as the talk list, using the shared loading flag and
                    // pageIndex.
                    if (!loading && lastVisibleItem == retalks.size() - 1 && isNext) {
                        startLoading();
                        retalks.add(null);
                        retalkAdapter.notifyItemInserted(retalks.size() - 1);
                        loadRetalkPage(pageIndex);
                    }
                });
            }
        });
    }

    /**
     * Fetches the profile for userName. It runs from onResume, so the header and first talk page
     * refresh each time the screen returns, for example after Edit Profile closes.
     */
    private void loadProfile() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            // The talk list is made visible before the request, matching the list that will be
            // filled on success.
            talkRecycler.setVisibility(View.VISIBLE);
            retalkRecycler.setVisibility(View.GONE);
            if (!AppUtils.isMention(userName)) {userName = "@" + userName;}
            ApiClient.create().create(BraroraApi.class).getUserProfile(SessionHelper.getAccessToken(), userName).enqueue(new Callback<ApiResponse<UserProfile>>() {
                @Override
                public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            profile = response.body().getResult();
                            if (profile != null && profile.getUserInfo() != null) {
                                SessionStore.saveUserInfo(profile.getUserInfo());
                                bindProfile();
                                // Pending page calls are cancelled and the paging state reset
                                // before the lists are cleared, so a late page response cannot add
                                // rows to or strip a footer from the new lists.
                                if (talkPageCall != null) talkPageCall.cancel();
                                if (retalkPageCall != null) retalkPageCall.cancel();
                                pageIndex = 2;
                                finishLoading();
                                talks.clear();
                                retalks.clear();
                                retalkAdapter.notifyDataSetChanged();
                                appendTalks(profile.getUserTalks());
                            }
                        } else {
                            // A status other than "1" shows the server message and leaves the
                            // current header and lists as they were.
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("PROFILE response 0", response.body().getMessage());
                    } else {
                        Log.e("PROFILE UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("PROFILE Fail", t.getMessage() + "");
                    AppUtils.showToast(t.getMessage() + "");
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Reloads the talk list from page 1. It cancels any pending page request, clears the list and
     * resets pageIndex to 2 and loading to false before asking for PageIndex 1, so the next scroll
     * asks for page 2.
     */
    private void reloadTalks() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            if (talkPageCall != null) talkPageCall.cancel();
            pageIndex = 2;
            talks.clear();
            talkAdapter.notifyDataSetChanged();
            finishLoading();

            HashMap<String, String> map = new HashMap<>();
            map.put("PageIndex", "1");
            map.put("UserName", userName);

            ApiClient.create().create(BraroraApi.class).getUserTalks(SessionHelper.getAccessToken(), map).enqueue(new Callback<ApiResponse<List<Talk>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            // appendTalks adds the rows when present and shows the empty-state
                            // text when the page came back empty.
                            appendTalks(response.body().getResult());
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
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
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Retalk version of reloadTalks. It sends only PageIndex 1 and resets the same shared
     * pageIndex and loading flag.
     */
    private void reloadRetalks() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            if (retalkPageCall != null) retalkPageCall.cancel();
            pageIndex = 2;
            retalks.clear();
            retalkAdapter.notifyDataSetChanged();
            finishLoading();

            HashMap<String, String> map = new HashMap<>();
            map.put("PageIndex", "1");

            ApiClient.create().create(BraroraApi.class).getReTalks(SessionHelper.getAccessToken(), map).enqueue(new Callback<ApiResponse<UserProfile>>() {
                @Override
                public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            // Rows are read from the result's user talks; the adapter is notified
                            // and the empty state updated even when there are none.
                            List<Talk> result = response.body().getResult().getUserTalks();
                            if (result != null && result.size() > 0) {
                                retalks.addAll(result);
                            }
                            retalkAdapter.notifyDataSetChanged();
                            updateRetalkEmptyState();
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("GETRETALK response 0", response.body().getMessage());
                    } else {
                        Log.e("GETRETALK UnSuccessful", response.code() + "");
                        AppUtils.showToast(response.code() + "");
                    }
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
                    Log.e("GETRETALK Fail", t.getMessage() + "");
                    AppUtils.showToast(t.getMessage() + "");
                    AppUtils.dismissDialog(progressDialog);
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Clearing the flag lets the next scroll to the end start a page request.
     */
    private void finishLoading() {loading = false;}

    /**
     * Setting the flag blocks the scroll listeners from starting another page request.
     */
    private void startLoading() {loading = true;}

    /**
     * Shows the talk error text only when the list has no entries; a null footer still counts as
     * an entry here.
     */
    private void updateTalkEmptyState() {
        if (talks.size() > 0) {talkErrorView.setVisibility(View.GONE);} else {talkErrorView.setVisibility(View.VISIBLE);}
    }

    private void updateRetalkEmptyState() {
        if (retalks.size() > 0) {retalkErrorView.setVisibility(View.GONE);} else {retalkErrorView.setVisibility(View.VISIBLE);}
    }

    /**
     * The two-argument callback of ItemActionListener is not used by this screen and does nothing.
     */
    @Override
    public void onItemSelected(int pos, String text) {

    }

    /**
     * Handles a swipe action on a row. The item comes from whichever list is currently visible, so
     * pos must index that list. action values are 0 for share, 1 for report, 2 for copy link and 3
     * for block.
     */
    @Override
    public void onItemSelected(int action,String item,int pos) {
        // The position indexes whichever list is on screen, so switching lists between the swipe
        // and this call would read from the other list.
        Talk talk;
        if (talkRecycler.getVisibility()==View.VISIBLE){
            talk = talks.get(pos);
        }else {
            talk = retalks.get(pos);
        }
        switch (action) {
            case 0:
                // Share text is the title, a blank line, then the file URL, sent as plain text to
                // any app that accepts ACTION_SEND.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, talk.getTitle() + "\n\n" + talk.getFileUrl());
                intent.setType("text/plain");
                startActivity(intent);
                break;

            case 1:
                showReportDialog(activity, talk.getTalkId());
                break;

            case 2:
                // Copies only the talk's file URL to the clipboard under the label "Talk Link".
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Talk Link", talk.getFileUrl());
                assert clipboard != null;
                clipboard.setPrimaryClip(clip);
                break;

            case 3:
                blockTalkUser(talk);
                break;
        }
    }

    /**
     * Fills the header from profile. Callers check that profile and its user info are non-null
     * first. Missing names and bio become INVISIBLE so the layout keeps their space, while a
     * missing best-talker line is GONE and collapses.
     */
    public void bindProfile() {
        final UserInfo userInfo = profile.getUserInfo();
        final String imageLink = userInfo.getProfileImageLink();
        // An empty image link loads the placeholder resource directly; otherwise the same resource
        // shows while the link downloads.
        if (AppUtils.isNotEmpty(imageLink)) {Picasso.with(activity).load(imageLink).placeholder(R.drawable.ic_app_icon_bg_white).into(profileImage);}
        else {Picasso.with(activity).load(R.drawable.ic_app_icon_bg_white).into(profileImage);}
        if (AppUtils.isNotEmpty(userInfo.getFullName())) {fullNameView.setVisibility(View.VISIBLE);fullNameView.setText(userInfo.getFullName());} else {fullNameView.setVisibility(View.INVISIBLE);}
        if (AppUtils.isNotEmpty(userInfo.getUserName())) {userNameView.setVisibility(View.VISIBLE);userNameView.setText(userInfo.getUserName());} else {userNameView.setVisibility(View.INVISIBLE);}
        if (AppUtils.isNotEmpty(userInfo.getBio())) {bioView.setVisibility(View.VISIBLE);bioView.setText(userInfo.getBio());} else {bioView.setVisibility(View.INVISIBLE);}
        if (AppUtils.isNotEmpty(userInfo.getBestTalker())) {bestTalkerView.setVisibility(View.VISIBLE);bestTalkerView.setText(userInfo.getBestTalker());} else {bestTalkerView.setVisibility(View.GONE);}

        // Each count is turned into its string form and falls back to "0" only when that string is
        // empty.
        final String talkCount = "" + profile.getTalkCount();
        final String followerCount = "" + profile.getFollowerCount();
        final String followingCount = "" + profile.getFollowingCount();
        final String retalkCount = "" + profile.getRetalkCount();

        final String _talks = AppUtils.isNotEmpty(talkCount) ? "" + profile.getTalkCount() : "0";
        final String _followers = AppUtils.isNotEmpty(followerCount) ? "" + profile.getFollowerCount() : "0";
        final String _following = AppUtils.isNotEmpty(followingCount) ? "" + profile.getFollowingCount() : "0";
        final String _retalks = AppUtils.isNotEmpty(retalkCount) ? "" + profile.getRetalkCount() : "0";

        // The number in each counter is drawn black and the label gray.
        final int black = activity.getResources().getColor(R.color.black);
        final int gray = activity.getResources().getColor(android.R.color.darker_gray);

        // Example: a talk count of 12 gives "12\nTalks"; black spans characters 0 to 2, and gray
        // spans 2 to 8, newline included.
        final SpannableString talkString = new SpannableString(_talks + "\nTalks");
        talkString.setSpan(new ForegroundColorSpan(black), 0, _talks.length(), 0);
        talkString.setSpan(new ForegroundColorSpan(gray), _talks.length(), talkString.length(), 0);

        final SpannableString followingString = new SpannableString(_following + "\nFollowing");
        followingString.setSpan(new ForegroundColorSpan(black), 0, _following.length(), 0);
        followingString.setSpan(new ForegroundColorSpan(gray), _following.length(), followingString.length(), 0);

        final SpannableString followersString = new SpannableString(_followers + "\nFollowers");
        followersString.setSpan(new ForegroundColorSpan(black), 0, _followers.length(), 0);
        followersString.setSpan(new ForegroundColorSpan(gray), _followers.length(), followersString.length(), 0);

        final SpannableString reTalkString = new SpannableString(_retalks + "\nRetalk");
        reTalkString.setSpan(new ForegroundColorSpan(black), 0, _retalks.length(), 0);
        reTalkString.setSpan(new ForegroundColorSpan(gray), _retalks.length(), reTalkString.length(), 0);

        talksView.setText(talkString);
        followingView.setText(followingString);
        followersView.setText(followersString);
        retalkView.setText(reTalkString);
    }


    /**
     * Plays the reverse of the slide-in animation used when screens are opened from here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    /**
     * Follow lists are opened for the user stored in the session, not for profile, with
     * ISFOLLOWING choosing following (true) or followers (false).
     */
    @Override
    public void onClick(View v) {
        UserInfo userInfo = SessionHelper.getUserInfo();
        switch (v.getId()) {
            case R.id.btnEditProfile:
                startActivity(new Intent(activity, EditProfileActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                break;

            case R.id.ibSettings:
                startActivity(new Intent(activity, SettingActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                break;

            case R.id.tvFollowers:
                assert userInfo != null;
                startActivity(new Intent(activity, FollowingNFollowersActivity.class).putExtra("ISFOLLOWING", false).putExtra("UserName", userInfo.getUserName()));
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                break;

            case R.id.tvFollowing:
                assert userInfo != null;
                startActivity(new Intent(activity, FollowingNFollowersActivity.class).putExtra("ISFOLLOWING", true).putExtra("UserName", userInfo.getUserName()));
                overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                break;

            case R.id.tvTalks:
                // Switches which list is visible before reloading, which also decides the list
                // onItemSelected reads from. Both error views are hidden until the reload's
                // empty-state check shows the right one.
                talkRecycler.setVisibility(View.VISIBLE);
                retalkRecycler.setVisibility(View.GONE);
                talkErrorView.setVisibility(View.GONE);
                retalkErrorView.setVisibility(View.GONE);
                reloadTalks();
                break;

            // Same as the Talks case but for the retalk list; the talk list is hidden so swipe
            // positions index retalks.
            case R.id.tvRetalk:
                talkRecycler.setVisibility(View.GONE);
                retalkRecycler.setVisibility(View.VISIBLE);
                talkErrorView.setVisibility(View.GONE);
                retalkErrorView.setVisibility(View.GONE);
                reloadRetalks();
                break;
        }
    }

    /**
     * The progress dialog, toolbar and views are set up before a parcel profile is shown, because
     * showProfile uses the recyclers and adapters made in initViews.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_my_profile);
        progressDialog = AppUtils.createProgressDialog(activity);

        // Without this extra, userName stays null and is sent in that state to later requests.
        if (getIntent().hasExtra("UserName")) {
            userName = getIntent().getStringExtra("UserName");

        }
        setupToolbar();
        initViews();
        // A parcel profile marks hasProfileObject so the onResume that follows does not fetch the
        // same profile again.
        if (getIntent().hasExtra("mObject")) {
            hasProfileObject = true;
            showProfile((UserProfile) getIntent().getParcelableExtra("mObject"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo userInfo = SessionHelper.getUserInfo();
        assert userInfo != null;
        // Each later resume clears the flag path and calls loadProfile, which reloads the header
        // and resets both lists.
        if (!hasProfileObject) {loadProfile();} else {hasProfileObject=false;}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        talkAdapter.releasePlayer();
        retalkAdapter.releasePlayer();
    }
}
