/*
 * Shows a paged feed of talks, fetched by page number with the session access token and kept in
 * the list that TalkAdapter5 renders. loadFirstPage resets everything and loads page 1. Scrolling
 * to the last row appends a null footer entry and calls loadPage for the next page, with
 * loadingMore stopping overlapping requests. Menu choices from the adapter come back through
 * onItemSelected: share, report, copy link or block the creator. Each request shows or hides the
 * shared progress dialog and reports server errors as toasts.
 */
package com.brarora.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.adapter.TalkAdapter5;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.swipe.HideOnScrollListener;
import com.brarora.swipe.ItemActionListener;
import com.brarora.widgets.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ItemActionListener because initViews passes this fragment to TalkAdapter5 as the
 * listener for per-talk menu actions.
 */
public class HomeFragment extends Fragment implements ItemActionListener {

    /**
     * Set in onAttach, so it is ready before onCreateView uses it for the progress dialog, network
     * checks and the adapter.
     */
    private Activity activity;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }
    private CustomTextView errorView;

    private TalkAdapter5 adapter;
    /**
     * The same list object is handed to TalkAdapter5, so every change here must be followed by a
     * notify call on the adapter. A trailing null entry is the loading footer while a next-page
     * request is pending.
     */
    private List<Talk> talks = new ArrayList<>();
    /**
     * Next page number to request. It starts at 2 because loadFirstPage fetches page 1 itself. For
     * example, after page 1 loads, reaching the end calls loadPage(2), and a non-empty page 2
     * moves this to 3.
     */
    private int pageIndex = 2;
    /**
     * While true, the scroll trigger adds no footer and requests no page. It is set when the
     * footer is added and cleared when the footer is removed or the list is reloaded. After an
     * empty page it is left true, so paging stops until loadFirstPage runs again.
     */
    private boolean loadingMore = false;
    /** The next-page request in flight, cancelled when loadFirstPage empties the list. */
    private Call<ApiResponse<List<Talk>>> pageCall;
    private AppCompatDialog progressDialog;
    /**
     * Stays true until the first onResume, so setUserVisibleHint does not trigger a second load
     * alongside the one started by onCreateView.
     */
    private boolean firstLoad = true;

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(R.string.Home);
        view.findViewById(R.id.ibBack).setVisibility(View.GONE);
    }

    private void finishLoadingMore() {
        loadingMore = false;
    }

    private void startLoadingMore() {
        loadingMore = true;
    }

    /**
     * Called only after a successful first-page response, so the error view reflects whether page
     * 1 returned any talks.
     */
    private void updateEmptyView() {
        if (talks.size() > 0) {
            errorView.setVisibility(View.GONE);
        }else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads from scratch: empties the list, drops any pending page request and fetches page 1
     * behind the progress dialog. With no network, the list and paging state stay untouched.
     */
    private void loadFirstPage() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            // The list is cleared and the pending page call cancelled before notifying the
            // adapter. A late page response would otherwise strip a footer from, or append rows
            // to, the fresh list.
            pageIndex = 2;
            talks.clear();
            if (pageCall != null) pageCall.cancel();
            adapter.notifyDataSetChanged();
            // Resets the flag in case the cleared list held a footer or paging had stopped after
            // an empty page.
            finishLoadingMore();
            HashMap<String, String> map = new HashMap<>();
            map.put("PageIndex", "1");
            ApiClient.create().create(BraroraApi.class).getTalks(SessionHelper.getAccessToken(), map).enqueue(new Callback<ApiResponse<List<Talk>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Only status "1" counts as success. Any other status shows the server
                        // message and leaves the list empty without updating the empty view.
                        if (response.body().getStatus().equals("1")) {
                            // This local shadows the field, so the field is reached through
                            // HomeFragment.this.talks.
                            List<Talk> talks = response.body().getResult();
                            if (talks != null && talks.size() > 0) {
                                HomeFragment.this.talks.addAll(talks);
                            }
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("GETTALK response 0", response.body().getMessage());
                    } else {
                        Log.e("GETTALK UnSuccessful", "" + response.code());
                        AppUtils.showToast(response.code() + "");
                    }
                    // Runs after both the success and error branches, so the dialog is dismissed
                    // whenever a response arrives.
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("GETTALK Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }
    /**
     * The parameter shadows the field of the same name. The field only advances inside the
     * callback, once a non-empty page arrives.
     */
    private void loadPage(final int pageIndex) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("PageIndex", pageIndex + "");
            pageCall = ApiClient.create().create(BraroraApi.class).getTalks(SessionHelper.getAccessToken(), map);
            pageCall.enqueue(new Callback<ApiResponse<List<Talk>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                    // Remove the loading footer entry
                    if (talks.get(talks.size() - 1) == null) {
                        talks.remove(talks.size() - 1);
                        adapter.notifyItemRemoved(talks.size());
                        finishLoadingMore();
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            List<Talk> talks = response.body().getResult();
                            if (talks != null && talks.size() > 0) {
                                // Advancing only on data means a page that returned nothing is not
                                // skipped past.
                                HomeFragment.this.pageIndex += 1;
                                HomeFragment.this.talks.addAll(talks);
                            } else {
                                // An empty page marks the end of the feed. loadingMore stays true
                                // so scrolling no longer requests pages.
                                startLoadingMore();
                            }
                            adapter.notifyDataSetChanged();
                        }
                        Log.e("GETTALK response 0", response.body().getMessage());
                    } else {
                        Log.e("GETTALK UnSuccessful", "" + response.code());
                        AppUtils.showToast(response.code() + "");
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {
                    // A page cancelled by loadFirstPage has nothing left to change.
                    if (call.isCanceled()) return;
                    if (talks.get(talks.size() - 1) == null) {
                        talks.remove(talks.size() - 1);
                        adapter.notifyItemRemoved(talks.size());
                        finishLoadingMore();
                    }
                    Log.e("GETTALK Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Blocks the given creator on the server, then removes every talk by that creator from the
     * feed.
     */
    private void blockUser(final String usernameToBlock) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().create(BraroraApi.class).blockUser(SessionHelper.getAccessToken(), usernameToBlock).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            List<Talk> removeList = new ArrayList<>();
                            List<Integer> positions = new ArrayList<>();
                            // Matches are collected first and removed in one removeAll, so the
                            // loop never removes items from the list it is indexing. The username
                            // comparison ignores case.
                            for (int i = 0; i < talks.size(); i++) {
                                // The null footer of a page load in flight is skipped.
                                if (talks.get(i) != null && talks.get(i).getCreatorUsername().equalsIgnoreCase(usernameToBlock)) {
                                    removeList.add(talks.get(i));
                                    positions.add(i);
                                }
                            }
                            if (removeList.size() > 0) {
                                talks.removeAll(removeList);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("BLOCK response 0", response.body().getMessage());
                    } else {
                        Log.e("BLOCK UnSuccessful", "" + response.code());
                        AppUtils.showToast(response.code() + "");
                    }
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("BLOCK Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Builds a full-screen report dialog for one talk. OK turns the chosen reason into flags and
     * submits them, and Cancel just closes it.
     */
    private void showReportDialog(Activity activity, final int talkId) {
        final AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.dialog_report);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        RadioGroup group = dialog.findViewById(R.id.rgReport);
        assert group != null;
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btnOk).setOnClickListener(v -> {
            boolean isSpam = false;
            boolean isSexuallyExplicit = false;
            boolean isViolentOrDangerous = false;
            boolean isHate = false;
            boolean isElse = false;
            // At most one flag becomes true. If no radio button is checked, all five stay false
            // and the report is still submitted.
            switch (group.getCheckedRadioButtonId()) {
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
                    isHate = true;
                    break;
                case R.id.rbSomething:
                    isElse = true;
                    break;
            }
            submitReport(talkId, isSpam, isSexuallyExplicit, isViolentOrDangerous, isHate, isElse);
            dialog.dismiss();
        });
        // Stretches the window to full screen over a transparent background. From Lollipop on it
        // also colours the status bar with the primary dark colour.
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
     * Sends each flag as the string "true" or "false", with an empty Description. On success
     * nothing is shown to the user.
     */
    private void submitReport(int talkId, boolean isSpam, boolean isSexuallyExplicit, boolean isViolentOrDangerous, boolean isHate, boolean isElse) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            HashMap<String, String> map = new HashMap<>();
            map.put("TalkID", talkId + "");
            map.put("IsSpam", isSpam + "");
            map.put("IsSexuallyExplicit", isSexuallyExplicit + "");
            map.put("IsViolentOrDangerous", isViolentOrDangerous + "");
            map.put("IsHateSpeechHarassmentOrBullying", isHate + "");
            map.put("IsSomethingElse", isElse + "");
            map.put("Description", "");
            ApiClient.create().create(BraroraApi.class).reportTalk(SessionHelper.getAccessToken(), map).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (!response.body().getStatus().equals("1")) {
                            AppUtils.showToast(response.body().getMessage());
                        }
                        Log.e("REPORT response 0", response.body().getMessage());
                    } else {
                        Log.e("REPORT UnSuccessful", "" + response.code());
                        AppUtils.showToast(response.code() + "");
                    }
                    AppUtils.dismissDialog(progressDialog);
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    AppUtils.dismissDialog(progressDialog);
                    Log.e("REPORT Fail", "" + t.getMessage());
                    AppUtils.showToast("" + t.getMessage());
                }
            });
        } else {
            AppUtils.showNetworkError();
        }
    }

    private void initViews(View view) {
        errorView = view.findViewById(R.id.tvError);
        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        // The spinner is stopped at once because loadFirstPage shows its own progress dialog.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            loadFirstPage();
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new TalkAdapter5(activity, talks, this);
        recyclerView.setAdapter(adapter);
        // Shows or hides the host's views while scrolling. The casts require the host activity to
        // be a HomeActivity.
        recyclerView.setOnScrollListener(new HideOnScrollListener() {
            @Override
            public void onHide() {
                ((HomeActivity) HomeFragment.this.getActivity()).hideViews();
            }

            @Override
            public void onShow() {
                ((HomeActivity) HomeFragment.this.getActivity()).showViews();
            }
        });
        // Added next to the listener above, so both run on each scroll. This one drives paging.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Posted so the check runs after the current layout pass, when the last visible
                // position and the list size agree.
                recyclerView.post(() -> {
                    int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    boolean hasItems = talks.size() > 0;
                    // The trigger fires when the last real talk is visible. For example, with 10
                    // talks, last visible position 9 starts a load. The footer then makes the size
                    // 11, and loadingMore blocks repeats until it is removed.
                    if (!loadingMore && (lastVisibleItemPosition == talks.size() - 1) && hasItems) {
                        startLoadingMore();
                        // A null entry shows the loading footer
                        talks.add(null);
                        adapter.notifyItemInserted(talks.size() - 1);
                        loadPage(pageIndex);
                    }
                });
            }
        });
    }

    public HomeFragment() {
        //Required empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Created before loadFirstPage below, which shows this dialog.
        progressDialog = AppUtils.createProgressDialog(activity);
        setupToolbar(view);
        initViews(view);
        loadFirstPage();
        return view;
    }

    @Override
    public void onItemSelected(int position, String value) {
    }

    @Override
    public void onItemSelected(int itemId, String value, int position) {
        // Cases 0 to 3 match the order of the list type 1 entries in ItemListDialogFragment:
        // share, report, copy link, block user. Other ids do nothing.
        switch (itemId) {
            case 0:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the talk title, a blank line, then the file URL.
                shareIntent.putExtra(Intent.EXTRA_TEXT, (talks.get(position).getTitle() + "\n\n" + talks.get(position).getFileUrl()));
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;
            case 1:
                showReportDialog(activity, talks.get(position).getTalkId());
                break;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Talk Link", talks.get(position).getFileUrl());
                assert clipboard != null;
                clipboard.setPrimaryClip(clip);
                break;
            case 3:
                // Blocking uses the creator of the selected talk. blockUser then removes every
                // talk by that creator, not only this one.
                blockUser(talks.get(position).getCreatorUsername());
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the context is an Activity. Any other context throws ClassCastException here.
        activity = (Activity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // firstLoad is cleared in onResume(), so the reload on becoming visible only happens after that
        // point, not before the initial load from onCreateView.
        if (isVisibleToUser && !firstLoad) {
            loadFirstPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here on, becoming visible again reloads page 1 through setUserVisibleHint.
        firstLoad = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the adapter release its player when the view hierarchy goes away.
        adapter.releasePlayer();
    }
}
