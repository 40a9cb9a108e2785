/*
 * Shows the signed-in user's profile header and two switchable lists, talks and retalks, each
 * filled from the remote API through Retrofit callbacks on the main thread. loadProfile fills the
 * header through bindProfile and seeds the talk list from the talks in the profile response.
 * Tapping the Talks or Retalk counter reloads page one of that list with loadTalks or loadRetalks.
 * Scrolling to the last row of a list with at least 20 rows appends a null loading row and fetches
 * the next page. Both lists share pageIndex, isLoading and pageCall, so each reload resets paging
 * and cancels the page request in flight.
 */
package com.brarora.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.brarora.R;
import com.brarora.adapter.TalkAdapter6;
import com.brarora.adapter.TalkAdapter;
import com.brarora.activity.FollowingNFollowersActivity;
import com.brarora.activity.HomeActivity;
import com.brarora.activity.SettingActivity;
import com.brarora.activity.profile.EditProfileActivity;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.core.SessionStore;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.UserInfo;
import com.brarora.model2.UserProfile;
import com.brarora.swipe.HideOnScrollListener;
import com.brarora.swipe.ItemActionListener;
import com.brarora.swipe.ItemSwipeCallback;
import com.brarora.swipe.TalkActionListener;
import com.brarora.widgets.CircleImageView;
import com.brarora.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.brarora.core.AppUtils.dismissDialog;
import static com.brarora.core.AppUtils.isNetworkAvailable;
import static com.brarora.core.AppUtils.isNotEmpty;
import static com.brarora.core.AppUtils.showDialog;
import static com.brarora.core.AppUtils.showNetworkError;

/**
 * Needs a host that is a HomeActivity and an AppCompatActivity, since the scroll and app bar
 * listeners cast getActivity() to HomeActivity and setupToolbar casts the attached activity to
 * AppCompatActivity. Swipe actions from both adapters come back through ItemActionListener.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener, ItemActionListener {

  /**
   * Header views, found in setupViews and filled by bindProfile.
   */
  private CircleImageView profileImage;
  private CustomTextView fullNameText;
  private CustomTextView userNameText;
  private CustomTextView bestTalkerText;
  private CustomTextView bioText;
  private CustomTextView talksCountText;
  private CustomTextView followingCountText;
  private CustomTextView followersCountText;
  private CustomTextView retalkCountText;
  /**
   * Shown when its list is empty after a successful page-one load; both counter taps hide it
   * before reloading.
   */
  private CustomTextView talkErrorText;
  private CustomTextView retalkErrorText;

  private RecyclerView talkList;
  private RecyclerView retalkList;
  /**
   * TalkAdapter6 backs the talks list and TalkAdapter the retalks list; each is built over its
   * list field, so every change to talks or retalks is followed by a notify call on its adapter.
   */
  private TalkAdapter6 talkAdapter;
  private TalkAdapter retalkAdapter;
  /**
   * Reassigned in setupViews: it ends up holding the helper attached to the retalk list, while the
   * talk list keeps the first helper through talkAdapter. Both helpers share swipeListener.
   */
  public TalkActionListener swipeHelper;
  public TalkActionListener.SwipeListener swipeListener;

  /**
   * Set in onAttach and used as the context for dialogs, network checks, Picasso and resources; it
   * is null before onAttach.
   */
  private Activity activity;
  /**
   * Created in onCreateView; the page-one, profile, report and block requests show it and dismiss
   * it in their callbacks. Next-page loads do not use it.
   */
  private AppCompatDialog progressDialog;

  /**
   * Result of the last successful profile response; bindProfile requires it and its user info to
   * be non-null.
   */
  public UserProfile profile = null;

  /**
   * Rows of the two lists. While a next page is loading, the last element is null and stands for
   * the loading row.
   */
  private List<Talk> talks = new ArrayList<>();
  private List<Talk> retalks = new ArrayList<>();
  /**
   * Next page number to request. Page one comes from loadTalks, loadRetalks or the talks embedded
   * in the profile, and each of them resets this to 2; each non-empty next page advances it by
   * one. Both lists share it.
   */
  private int pageIndex = 2;
  /**
   * Cleared by the first onResume; until then setUserVisibleHint does not load the profile.
   */
  private boolean isFirstVisit = true;
  /**
   * Guards paging in both lists: set when a loading row is added, cleared when that row is removed
   * or a list is reloaded, and set again when a next page comes back empty so paging stops until
   * the next reload.
   */
  private boolean isLoading = false;
  /** The talk or retalk page request in flight, cancelled when the lists are reloaded. */
  private Call<?> pageCall;

  /**
   * Sends a report for one talk with one flag per category; each boolean goes as the string "true"
   * or "false", and Description is always empty. A status of "1" only logs, any other status
   * toasts the server message, and an unsuccessful HTTP code is toasted as a number.
   */
  private void reportTalk (int talkID, boolean isSpam, boolean isSexually, boolean isViolent, boolean isHate, boolean isSomething) {
    if(isNetworkAvailable(activity)){
      showDialog(progressDialog);

      HashMap<String, String> params = new HashMap<>();
      params.put("TalkID", "" + talkID);
      params.put("IsSpam", "" + isSpam);
      params.put("IsSexuallyExplicit", "" + isSexually);
      params.put("IsViolentOrDangerous", "" + isViolent);
      params.put("IsHateSpeechHarassmentOrBullying", "" + isHate);
      params.put("IsSomethingElse", "" + isSomething);
      params.put("Description", "");

      ApiClient.create().create(BraroraApi.class).reportTalk(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<Object>>() {
        @Override
        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
          if (response.isSuccessful() && response.body() != null) {
            if (!response.body().getStatus().equals("1"))
              AppUtils.showToast(response.body().getMessage());

            Log.e("REPORT response 0", response.body().getMessage());
          }
          else {
            Log.e("REPORT UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }

          dismissDialog(progressDialog);
        }

        @Override
        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
          dismissDialog(progressDialog);
          Log.e("REPORT Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());
        }
      });
    }
    else
      showNetworkError();
  }

  /**
   * Builds a full-screen report dialog that back and outside touches cannot close; only Cancel or
   * OK dismiss it. OK turns the checked radio button into at most one true flag and sends the
   * report.
   */
  private void showReportDialog (Activity mCtx, int talkID) {
    AppCompatDialog dialog = new AppCompatDialog(mCtx);
    dialog.setContentView(R.layout.dialog_report);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);

    RadioGroup rgReport = dialog.findViewById(R.id.rgReport);
    assert rgReport != null;

    dialog.findViewById(R.id.btnCancel).setOnClickListener(view -> dialog.dismiss());
    dialog.findViewById(R.id.btnOk).setOnClickListener(v -> {

      boolean isSpam = false, isSexually = false, isViolent = false, isHate = false, isSomething = false;

      // If no button is checked the id is -1, no case matches, and the report goes out with all
      // five flags false.
      switch (rgReport.getCheckedRadioButtonId()) {
        case R.id.rbSpam:
          isSpam = true;
          break;

        case R.id.rbSexually:
          isSexually = true;
          break;

        case R.id.rbVoilent:
          isViolent = true;
          break;

        case R.id.rbHate:
          isHate = true;
          break;

        case R.id.rbSomething:
          isSomething = true;
          break;
      }
      reportTalk(talkID, isSpam, isSexually, isViolent, isHate, isSomething);
      dialog.dismiss();
    });

    if (dialog.getWindow() != null) {
      // The dialog fills the window over a transparent background.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      // setStatusBarColor needs API 21, and takes effect only with
      // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        dialog.getWindow().setStatusBarColor(mCtx.getResources().getColor(R.color.colorPrimaryDark));
      }
    }
    dialog.show();
  }

  /**
   * Adds a page of talks to the end of the list. Null or empty input adds nothing but still
   * refreshes the adapter and the empty-state text, so an empty first page shows the talk error
   * text.
   */
  private void appendTalks(List<Talk> list) {
    if(list != null && list.size() > 0) {
      talks.addAll(list);
    }
    talkAdapter.notifyDataSetChanged();

    updateTalkEmptyState();
  }

  /**
   * Reloads the talk list from page one for the session user's username. The list is cleared,
   * paging is reset and any next-page request is cancelled before the request goes out, so a next
   * page still in flight reaches onFailure as cancelled and returns without touching the new list.
   * Offline, nothing changes apart from the network error.
   */
  private void loadTalks() {
    UserInfo userInfo = SessionHelper.getUserInfo();
    assert userInfo != null;

    if(isNetworkAvailable(activity)){
      showDialog(progressDialog);
      pageIndex = 2;
      talks.clear();
      if (pageCall != null) pageCall.cancel();
      // The adapter is told at once so it stops showing the rows that were just cleared.
      talkAdapter.notifyDataSetChanged();
      markNotLoading();

      HashMap<String, String> params = new HashMap<>();
      params.put("PageIndex", 1+"");
      params.put("UserName", userInfo.getUserName());

      ApiClient.create().create(BraroraApi.class).getTalks(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<List<Talk>>>() {
        @Override
        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
          if (response.isSuccessful() && response.body() != null) {
            // A status of "1" means success here; any other status toasts the server message, and
            // either way the message is logged.
            if (response.body().getStatus().equals("1"))
              appendTalks(response.body().getResult());
            else
              AppUtils.showToast(response.body().getMessage());

            Log.e("GETTALK response 0", response.body().getMessage());
          }
          else {
            Log.e("GETTALK UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }

          dismissDialog(progressDialog);
        }

        @Override
        public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {
          dismissDialog(progressDialog);
          Log.e("GETTALK Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());
        }
      });
    }
    else
      showNetworkError();
  }

  /**
   * Same reset-and-fetch sequence as loadTalks, for the retalks list, but it sends no UserName,
   * and the rows come from the getUserTalks field of a UserProfile result.
   */
  private void loadRetalks() {
    if(isNetworkAvailable(activity)){
      showDialog(progressDialog);

      pageIndex = 2;
      retalks.clear();
      if (pageCall != null) pageCall.cancel();
      retalkAdapter.notifyDataSetChanged();
      markNotLoading();

      HashMap<String, String> params = new HashMap<>();
      params.put("PageIndex", "" + 1);

      ApiClient.create().create(BraroraApi.class).getReTalks(SessionHelper.getAccessToken(), params).enqueue(new Callback<ApiResponse<UserProfile>>() {
        @Override
        public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
          if (response.isSuccessful() && response.body() != null) {
            if (response.body().getStatus().equals("1")) {

              // A status of "1" is taken to carry a non-null profile result.
              List<Talk> list = response.body().getResult().getUserTalks();
              if(list != null && list.size() > 0) {
                retalks.addAll(list);
              }
              retalkAdapter.notifyDataSetChanged();
              updateRetalkEmptyState();
            }
            else
              AppUtils.showToast(response.body().getMessage());

            Log.e("GETRETALK response 0", response.body().getMessage());
          }
          else {
            Log.e("GETRETALK UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }

          dismissDialog(progressDialog);
        }

        @Override
        public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
          Log.e("GETRETALK Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());

          dismissDialog(progressDialog);
        }
      });
    }
    else
      showNetworkError();
  }

  private void markNotLoading(){
    isLoading = false;
  }

  private void markLoading(){
    isLoading = true;
  }

  /**
   * Called after page-one loads only; next-page loads only add rows to a list that already holds
   * at least 20.
   */
  private void updateTalkEmptyState(){
    if(talks.size() > 0)
      talkErrorText.setVisibility(View.GONE);
    else
      talkErrorText.setVisibility(View.VISIBLE);
  }

  private void updateRetalkEmptyState(){
    if(retalks.size() > 0)
      retalkErrorText.setVisibility(View.GONE);
    else
      retalkErrorText.setVisibility(View.VISIBLE);
  }

  public static MyProfileFragment newInstance() {
    return new MyProfileFragment();
  }

  /**
   * Makes the layout's toolbar the activity's action bar and ties HomeActivity's bottom bars to
   * the collapse state of the app bar.
   */
  private void setupToolbar(View view){
    Toolbar toolbar = view.findViewById(R.id.toolbar);
    ((AppCompatActivity) activity).setSupportActionBar(toolbar);

    AppBarLayout mAppBarLayout = view.findViewById(R.id.app_bar);
    mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      boolean collapsed = false;
      int scrollRange = -1;

      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The total scroll range is read on the first offset change and cached; -1 means it has
        // not been read yet.
        if(scrollRange == -1) {
          scrollRange = appBarLayout.getTotalScrollRange();
        }
        // verticalOffset runs from 0 when expanded down to minus the range, so the sum is 0 only
        // when fully collapsed. Example: range 300 and offset -300 give 0, so showBottomBars runs
        // and collapsed is set; a later offset of -120 then calls hideBottomBars once and clears
        // the flag.
        if(scrollRange + verticalOffset == 0) {
          ((HomeActivity)getActivity()).showBottomBars();
          collapsed = true;
        } else if(collapsed) {
          ((HomeActivity)getActivity()).hideBottomBars();
          collapsed = false;
        }
      }
    });
  }

  /**
   * Binds the header views and counter clicks, then sets up both lists the same way: adapter,
   * swipe helper, bottom-bar toggling and next-page loading. It uses activity, so it has to run
   * after onAttach.
   */
  private void setupViews(View view){
    view.findViewById(R.id.ibSettings).setOnClickListener(this);
    view.findViewById(R.id.btnEditProfile).setOnClickListener(this);

    profileImage = view.findViewById(R.id.ivProfile);
    fullNameText = view.findViewById(R.id.tvFullName);
    userNameText = view.findViewById(R.id.tvUserName);
    bioText = view.findViewById(R.id.tvBio);
    bestTalkerText = view.findViewById(R.id.tvBestTalker);

    talksCountText = view.findViewById(R.id.tvTalks);
    followingCountText = view.findViewById(R.id.tvFollowing);
    followersCountText = view.findViewById(R.id.tvFollowers);
    retalkCountText = view.findViewById(R.id.tvRetalk);

    talkErrorText = view.findViewById(R.id.tvTalkError);
    retalkErrorText = view.findViewById(R.id.tvRetalkError);

    talksCountText.setOnClickListener(this);
    followingCountText.setOnClickListener(this);
    followersCountText.setOnClickListener(this);
    retalkCountText.setOnClickListener(this);

    //Talk setup
    talkList = view.findViewById(R.id.rvTalk);
    talkList.setLayoutManager(new LinearLayoutManager(activity));
    // The fragment passes itself as the ItemActionListener, so swipe actions come back to
    // onItemSelected.
    talkAdapter = new TalkAdapter6(activity, talks, this);
    talkList.setAdapter(talkAdapter);

    // One ItemSwipeCallback is shared by the helpers of both lists.
    swipeListener = new ItemSwipeCallback();
    swipeHelper = new TalkActionListener(swipeListener);
    swipeHelper.attachToRecyclerView(talkList);
    talkAdapter.setListener(swipeHelper);

    // setOnScrollListener fills RecyclerView's single legacy listener slot, and
    // addOnScrollListener below adds to its listener list, so both receive every scroll. Both cast
    // the host to HomeActivity.
    talkList.setOnScrollListener(new HideOnScrollListener() {
      @Override
      public void onHide() {
        ((HomeActivity)getActivity()).showBottomBars();
      }

      @Override
      public void onShow() {
        ((HomeActivity)getActivity()).hideBottomBars();
      }
    });

    talkList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // when the last item is reached, add a null loading row and fetch the next page
        talkList.post(() -> {
          // Posting runs this check after the current scroll callback, since RecyclerView rejects
          // adapter notifications made during scroll or layout. Paging starts only once the list
          // holds 20 rows, so a first page of 15 rows never requests page 2. Example: with 20
          // talks, lastItem 19 equals size - 1, so a null row goes in at index 20 and pageIndex is
          // requested.
          int lastItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
          boolean canLoadMore = talks.size() > 19;
          if (!isLoading && lastItem == talks.size() - 1 && canLoadMore){
            markLoading();
            talks.add(null);
            talkAdapter.notifyItemInserted(talks.size() - 1);
            loadMoreTalks(pageIndex);
          }
        });
      }
    });

    //Retalk Setup
    retalkList = view.findViewById(R.id.rvRetalk);
    retalkList.setLayoutManager(new LinearLayoutManager(activity));
    retalkAdapter = new TalkAdapter(activity, retalks, this);
    retalkList.setAdapter(retalkAdapter);

    // The field now points to the retalk helper; the talk list keeps its own helper through
    // talkAdapter.
    swipeHelper = new TalkActionListener(swipeListener);
    swipeHelper.attachToRecyclerView(retalkList);
    retalkAdapter.setActionListener(swipeHelper);

    retalkList.setOnScrollListener(new HideOnScrollListener() {
      @Override
      public void onHide() {
        ((HomeActivity)getActivity()).showBottomBars();
      }

      @Override
      public void onShow() {
        ((HomeActivity)getActivity()).hideBottomBars();
      }
    });

    retalkList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Same deferred check as for talks, on retalks. Because isLoading and pageIndex are
        // shared, a talk page in flight blocks retalk paging, and the reverse.
        retalkList.post(() -> {
          int lastItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
          boolean canLoadMore = retalks.size() > 19;
          if (!isLoading && lastItem == retalks.size() - 1 && canLoadMore){
            markLoading();
            retalks.add(null);
            retalkAdapter.notifyItemInserted(retalks.size() - 1);
            loadMoreRetalks(pageIndex);
          }
        });
      }
    });
  }

  /**
   * Fetches the profile for username, stores its user info in SessionStore, fills the header and
   * restarts the talk list from the talks embedded in the response. The talk list is made visible
   * before the request, so the talk tab is active whatever the outcome.
   */
  private void loadProfile(String username){
    if(isNetworkAvailable(activity)) {
      showDialog(progressDialog);

      talkList.setVisibility(View.VISIBLE);
      retalkList.setVisibility(View.GONE);

      ApiClient.create().create(BraroraApi.class).getUserProfile(SessionHelper.getAccessToken(), username).enqueue(new Callback<ApiResponse<UserProfile>>() {
        @Override
        public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
          if (response.isSuccessful() && response.body() != null) {
            if (response.body().getStatus().equals("1")) {
              // profile is replaced even when the new result is null; the header and lists change
              // only when the result carries user info.
              profile = response.body().getResult();
              if(profile != null && profile.getUserInfo() != null) {
                SessionStore.saveUserInfo(profile.getUserInfo());
                bindProfile();

                // Both lists are emptied and only talks are refilled, from the talks embedded in
                // the profile response. The retalks list stays empty until its tab is opened.
                // Paging starts over with them.
                pageIndex = 2;
                markNotLoading();
                if (pageCall != null) pageCall.cancel();
                talks.clear();
                retalks.clear();
                retalkAdapter.notifyDataSetChanged();
                appendTalks(profile.getUserTalks());
              }
            }
            else
              AppUtils.showToast(response.body().getMessage());

            Log.e("PROFILE response 0", response.body().getMessage());
          }
          else {
            Log.e("PROFILE UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }

          dismissDialog(progressDialog);
        }

        @Override
        public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
          Log.e("PROFILE Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());
          dismissDialog(progressDialog);
        }
      });
    }
    else
      showNetworkError();
  }

  /**
   * Fetches the next page of the session user's talks. Only the talk scroll listener calls it,
   * after setting isLoading and appending the null loading row, which each callback removes. The
   * call is kept in pageCall so a reload can cancel it.
   */
  private void loadMoreTalks(int index){
    if(isNetworkAvailable(activity)) {
      UserInfo userInfo = SessionHelper.getUserInfo();
      assert userInfo != null;

      HashMap<String, String> params = new HashMap<>();
      params.put("PageIndex", "" + index);
      params.put("UserName", userInfo.getUserName());

      Call<ApiResponse<List<Talk>>> talkCall = ApiClient.create().create(BraroraApi.class).getTalks(SessionHelper.getAccessToken(), params);
      pageCall = talkCall;
      talkCall.enqueue(new Callback<ApiResponse<List<Talk>>>() {
        @Override
        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
          // The loading row is removed on every response, successful or not, and isLoading is
          // cleared with it. Example: 20 talks plus the null row give size 21; removing index 20
          // leaves size 20, which is the removed position notifyItemRemoved needs.
          if(talks.get(talks.size()-1) == null) {
            talks.remove(talks.size() - 1);
            talkAdapter.notifyItemRemoved(talks.size());
            markNotLoading();
          }

          if (response.isSuccessful() && response.body() != null) {
            if (response.body().getStatus().equals("1")) {

              List<Talk> list = response.body().getResult();
              // An empty page sets isLoading again and leaves pageIndex as it is, which stops
              // further paging until a reload clears the flag.
              if(list != null && list.size() > 0) {
                pageIndex++;
                talks.addAll(list);
                talkAdapter.notifyDataSetChanged();
              }
              else
                markLoading();
            }
            Log.e("GETTALK response 0", response.body().getMessage());
          }
          else {
            Log.e("GETTALK UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }
        }

        @Override
        public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {
          // A page cancelled by a reload has nothing left to change.
          if (call.isCanceled()) return;
          // On a real failure the loading row goes and isLoading is cleared, so the next scroll to
          // the end retries the same pageIndex.
          if(talks.get(talks.size()-1) == null) {
            talks.remove(talks.size() - 1);
            talkAdapter.notifyItemRemoved(talks.size());
            markNotLoading();
          }
          Log.e("GETTALK Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());
        }
      });
    }
    else
      showNetworkError();
  }

  /**
   * Asks the server to block username. The dialog is dismissed before the response is read; a
   * status of "1" only logs, and any other status toasts the server message.
   */
  private void blockUser(String username){
    if(isNetworkAvailable(activity)) {
      showDialog(progressDialog);

      ApiClient.create().create(BraroraApi.class).blockUser(SessionHelper.getAccessToken(), username).enqueue(new Callback<ApiResponse<Object>>() {
        @Override
        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
          dismissDialog(progressDialog);

          if (response.isSuccessful() && response.body() != null) {
            if (!response.body().getStatus().equals("1"))
              AppUtils.showToast(response.body().getMessage());

            Log.e("BLOCK response 0", response.body().getMessage());
          }
          else {
            Log.e("BLOCK UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }
        }

        @Override
        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
          dismissDialog(progressDialog);
          Log.e("BLOCK Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());
        }
      });
    }
    else
      showNetworkError();
  }

  /**
   * Retalk counterpart of loadMoreTalks with the same loading-row handling; unlike it, a status
   * other than "1" toasts the server message.
   */
  private void loadMoreRetalks(int index){
    if(isNetworkAvailable(activity)) {
      HashMap<String, String> params = new HashMap<>();
      params.put("PageIndex", "" + index);

      Call<ApiResponse<UserProfile>> retalkCall = ApiClient.create().create(BraroraApi.class).getReTalks(SessionHelper.getAccessToken(), params);
      pageCall = retalkCall;
      retalkCall.enqueue(new Callback<ApiResponse<UserProfile>>() {
        @Override
        public void onResponse(Call<ApiResponse<UserProfile>> call, Response<ApiResponse<UserProfile>> response) {
          if(retalks.get(retalks.size()-1) == null){
            retalks.remove(retalks.size()-1);
            retalkAdapter.notifyItemRemoved(retalks.size());
            markNotLoading();
          }

          if (response.isSuccessful() && response.body() != null) {
            if (response.body().getStatus().equals("1")) {

              List<Talk> list = response.body().getResult().getUserTalks();
              // As for talks, an empty page leaves isLoading set, so retalk paging stops until the
              // next reload.
              if(list != null && list.size() > 0) {
                pageIndex++;
                retalks.addAll(list);
                retalkAdapter.notifyDataSetChanged();
              }
              else
                markLoading();
            }
            else
              AppUtils.showToast(response.body().getMessage());

            Log.e("GETRETALK response 0", response.body().getMessage());
          }
          else {
            Log.e("GETRETALK UnSuccessful", "" + response.code());
            AppUtils.showToast("" + response.code());
          }
        }

        @Override
        public void onFailure(Call<ApiResponse<UserProfile>> call, Throwable t) {
          // Same cancel check as for talks: the reload that cancelled this call has already
          // cleared the list, loading row included.
          if (call.isCanceled()) return;
          if(retalks.get(retalks.size()-1) == null){
            retalks.remove(retalks.size()-1);
            retalkAdapter.notifyItemRemoved(retalks.size());
            markNotLoading();
          }
          Log.e("GETRETALK Fail", "" + t.getMessage());
          AppUtils.showToast("" + t.getMessage());
        }
      });
    }
    else
      showNetworkError();
  }

  /**
   * Creates the progress dialog from the activity stored in onAttach, which the platform calls
   * first, then sets up the toolbar and lists. No request is sent here.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_my_profile, container, false);
    progressDialog = AppUtils.createProgressDialog(activity);

    setupToolbar(view);

    setupViews(view);

    return view;
  }

  /**
   * The two-argument selection callback does nothing here; swipe actions arrive through the
   * three-argument form.
   */
  @Override
  public void onItemSelected(int pos, String value) {

  }

  /**
   * The row comes from talks when the talk list is visible and from retalks otherwise, so
   * rowNumber has to be an index into the list on screen.
   */
  @Override
  public void onItemSelected(int actionIndex, String value, int rowNumber) {
    Talk talk;
    if(talkList.getVisibility() == View.VISIBLE)
      talk = talks.get(rowNumber);
    else
      talk = retalks.get(rowNumber);

    // actionIndex selects the swipe action: 0 shares the text and link, 1 opens the report dialog, 2
    // copies the link, and 3 blocks the talk's author. Any other value does nothing.
    switch (actionIndex) {
      case 0:
        Intent i = new Intent();
        // The shared text is the title, a blank line, then the file URL.
        String msg = talk.getTitle() + "\n\n" + talk.getFileUrl();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, msg);
        i.setType("text/plain");
        startActivity(i);
        break;

      case 1:
        showReportDialog(activity, talk.getTalkId());
        break;

      case 2:
        // The link is put on the clipboard under the label "Talk Link".
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Talk Link", talk.getFileUrl());

        assert manager != null;
        manager.setPrimaryClip(clipData);
        break;

      case 3:
        blockUser(talk.getCreatorUsername());
        break;

      default:
        break;
    }
  }

  /**
   * Keeps the context as an Activity; the cast fails for a context that is not an Activity.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = (Activity) context;
  }

  /**
   * Fills the header from profile: image, full name, username, bio and best-talker text, then the
   * four counters. It needs profile and its user info non-null, and setupViews already run.
   */
  public void bindProfile() {
    UserInfo userInfo = profile.getUserInfo();

    // Bind Images
    String userImage = userInfo.getProfileImageLink();
    // With no image link the placeholder drawable itself is loaded, so an image bound earlier is
    // replaced.
    if(isNotEmpty(userImage)){
      Picasso.with(activity)
          .load(userImage)
          .placeholder(R.drawable.ic_app_icon_bg_white)
          .into(profileImage);
    }
    else {
      Picasso.with(activity)
          .load(R.drawable.ic_app_icon_bg_white)
          .into(profileImage);
    }

    // Bind Name
    if(isNotEmpty(userInfo.getFullName())){
      // An empty name, username or bio becomes INVISIBLE and keeps its space; an empty best-talker
      // text becomes GONE and frees it.
      fullNameText.setVisibility(View.VISIBLE);
      fullNameText.setText(userInfo.getFullName());
    }
    else
      fullNameText.setVisibility(View.INVISIBLE);

    // Bind User Name
    if(isNotEmpty(userInfo.getUserName())){
      userNameText.setVisibility(View.VISIBLE);
      userNameText.setText(userInfo.getUserName());
    }
    else
      userNameText.setVisibility(View.INVISIBLE);

    // Bind Bio
    if(isNotEmpty(userInfo.getBio())){
      bioText.setVisibility(View.VISIBLE);
      bioText.setText(userInfo.getBio());
    }
    else
      bioText.setVisibility(View.INVISIBLE);

    // Bind Best Talker
    if(isNotEmpty(userInfo.getBestTalker())){
      bestTalkerText.setVisibility(View.VISIBLE);
      bestTalkerText.setText(userInfo.getBestTalker());
    }
    else
      bestTalkerText.setVisibility(View.GONE);

    // Bind Tabs
    String talkCount = (isNotEmpty(profile.getTalkCount() + "")) ? profile.getTalkCount() + "" : "0";
    String followingCount = (isNotEmpty(profile.getFollowingCount() + "")) ? profile.getFollowingCount() + "" : "0";
    String followerCount = (isNotEmpty(profile.getFollowerCount() + "")) ? profile.getFollowerCount() + "" : "0";
    String retalkCount = (isNotEmpty(profile.getRetalkCount() + "")) ? profile.getRetalkCount() + "" : "0";

    int primaryColor = activity.getResources().getColor(R.color.black);
    int generalColor = activity.getResources().getColor(android.R.color.darker_gray);

    // Each counter is the number, a newline and a label, with the number in black and the rest in
    // dark gray. Example: talkCount "12" gives "12\nTalks", black over 0 to 2 and gray from 2 to
    // the end, newline included.
    SpannableString talksSpan = new SpannableString(talkCount+"\nTalks");
    talksSpan.setSpan(new ForegroundColorSpan(primaryColor), 0, talkCount.length(), 0);
    talksSpan.setSpan(new ForegroundColorSpan(generalColor), talkCount.length(), talksSpan.length(), 0);
    talksCountText.setText(talksSpan);

    SpannableString followingSpan = new SpannableString(followingCount+"\nFollowing");
    followingSpan.setSpan(new ForegroundColorSpan(primaryColor), 0, followingCount.length(), 0);
    followingSpan.setSpan(new ForegroundColorSpan(generalColor), followingCount.length(), followingSpan.length(), 0);
    followingCountText.setText(followingSpan);

    SpannableString followerSpan = new SpannableString(followerCount+"\nFollowers");
    followerSpan.setSpan(new ForegroundColorSpan(primaryColor), 0, followerCount.length(), 0);
    followerSpan.setSpan(new ForegroundColorSpan(generalColor), followerCount.length(), followerSpan.length(), 0);
    followersCountText.setText(followerSpan);

    SpannableString reTalkSpan = new SpannableString(retalkCount+"\nRetalk");
    reTalkSpan.setSpan(new ForegroundColorSpan(primaryColor), 0, retalkCount.length(), 0);
    reTalkSpan.setSpan(new ForegroundColorSpan(generalColor), retalkCount.length(), reTalkSpan.length(), 0);
    retalkCountText.setText(reTalkSpan);
  }

  /**
   * Reloads the profile each time the fragment becomes visible, but only after onResume has run at
   * least once; until then isFirstVisit blocks the load.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    if(isVisibleToUser && !isFirstVisit){
      UserInfo userInfo = SessionHelper.getUserInfo();
      assert userInfo != null;
      loadProfile(userInfo.getUserName());
    }
  }

  /**
   * Settings, edit profile, followers and following open activities with the same slide
   * transition; the Talks and Retalk counters switch the visible list and reload it from page one.
   */
  @Override
  public void onClick(View v) {
    UserInfo userInfo = SessionHelper.getUserInfo();
    switch (v.getId()){
      case R.id.ibSettings:
        Intent settingIntent = new Intent(activity, SettingActivity.class);
        startActivity(settingIntent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        break;

      case R.id.btnEditProfile:
        Intent editIntent = new Intent(activity, EditProfileActivity.class);
        startActivity(editIntent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        break;

      case R.id.tvTalks: {
        talkList.setVisibility(View.VISIBLE);
        retalkList.setVisibility(View.GONE);
        // Both error texts are hidden before the reload; the matching one shows again only if a
        // successful reload comes back empty.
        retalkErrorText.setVisibility(View.GONE);
        talkErrorText.setVisibility(View.GONE);
        loadTalks();
      }
        break;

      case R.id.tvRetalk: {
        talkList.setVisibility(View.GONE);
        retalkList.setVisibility(View.VISIBLE);
        retalkErrorText.setVisibility(View.GONE);
        talkErrorText.setVisibility(View.GONE);
        loadRetalks();
      }
        break;

      case R.id.tvFollowers:
        assert userInfo != null;
        // The followers and following counters open the same activity with the session user's name
        // and differ only in the ISFOLLOWING extra, false here and true for following.
        Intent followersIntent = new Intent(activity, FollowingNFollowersActivity.class)
            .putExtra("ISFOLLOWING", false)
            .putExtra("UserName", userInfo.getUserName());
        startActivity(followersIntent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        break;

      case R.id.tvFollowing:
        assert userInfo != null;
        Intent followingIntent = new Intent(activity, FollowingNFollowersActivity.class)
            .putExtra("ISFOLLOWING", true)
            .putExtra("UserName", userInfo.getUserName());
        startActivity(followingIntent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
        break;

      default:
        break;
    }
  }

  /**
   * Marks that the fragment has resumed once, which lets later visibility changes reload the
   * profile.
   */
  @Override
  public void onResume() {
    super.onResume();

    isFirstVisit = false;
  }

  /**
   * Both adapters release their players when the view goes; setupViews builds new adapters in the
   * next onCreateView.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    talkAdapter.releasePlayer();
    retalkAdapter.releasePlayer();
  }
}
