/*
 * Shows the signed-in user's notifications in a paged list, loading page 1 in loadNotifications
 * and each further page in loadPage. The two methods share the notifications list, the page
 * counter, the loading flag and pageCall. The scroll listener sets loading, appends a null
 * placeholder and asks for the next page. loadPage removes the placeholder, appends the results
 * and moves page on. A reload comes from pull-to-refresh, from the host's fromNotification flag at
 * view creation, or from becoming visible after the first resume; it resets all of that state and
 * cancels any page still in flight.
 */
package com.brarora.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.HomeActivity;
import com.brarora.adapter.NotificationAdapter;
import com.brarora.api.BraroraApi;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Notification2;
import com.brarora.swipe.HideOnScrollListener;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment {

    /**
     * Host activity captured in onAttach. It is the context for the adapter, the dialog and the
     * network check, and it is cast to both AppCompatActivity and HomeActivity, so the host must
     * be both.
     */
    private Activity activity;

    /**
     * Created in onCreateView and shown only around the page-1 load; later pages show the
     * placeholder row instead.
     */
    private AppCompatDialog progressDialog;

    /**
     * Shared by reference with the adapter, so every change here is followed by a notify call.
     * While a page loads, its last element is null, which is the placeholder row.
     */
    private List<Notification2> notifications = new ArrayList<>();

    private NotificationAdapter adapter;

    // next page to request; page 1 is loaded on refresh
    private int page = 2;

    // cleared once the fragment has resumed, after which becoming visible reloads the list
    private boolean firstResume = true;

    /**
     * True while a page request is in flight, and also after an empty page. While it is true the
     * scroll listener starts no further request.
     */
    private boolean loading = false;
    /** The page request in flight, cancelled when loadNotifications empties the list. */
    private Call<ApiResponse<List<Notification2>>> pageCall;

    private void stopLoading() {
        loading = false ;
    }

    private void startLoading() {
        loading = true;
    }

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    private void initToolbar(View v) {

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
        ((TextView) v.findViewById(R.id.tvTitle)).setText(R.string.Notification);
        v.findViewById(R.id.ibBack).setVisibility(View.GONE);

    }

    /**
     * Reloads from scratch: it empties the list, resets paging so the next scroll asks for page 2,
     * and fetches page 1. When offline it leaves the list untouched and only reports the network
     * error.
     */
    private void loadNotifications() {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            page = 2;

            notifications.clear();
            // Cancelling here keeps a late page from being appended to the fresh list; that call's
            // onFailure sees isCanceled and returns.
            if (pageCall != null) pageCall.cancel();
            adapter.notifyDataSetChanged();

            // Clearing loading also lifts the stop left by an empty page, so paging can run again
            // once page 1 has arrived.
            stopLoading();

            ApiClient.create().create(BraroraApi.class)
                    .getNotifications(SessionHelper.getAccessToken(), 1)
                    .enqueue(new Callback<ApiResponse<List<Notification2>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Notification2>>> call, Response<ApiResponse<List<Notification2>>> response) {

                            if (response.isSuccessful() && response.body() != null) {

                                // A status of "1" marks success. Any other status shows the server
                                // message and leaves the list empty after the clear above.
                                if (response.body().getStatus().equals("1")) {

                                    List<Notification2> result = response.body().getResult();

                                    if (result != null && result.size() > 0) {

                                        notifications.addAll(result);

                                        adapter.notifyDataSetChanged();
                                    }

                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }

                                Log.e("NOTIFICATN response 0", response.body().getMessage());

                            } else {
                                Log.e("NOTIFICATN UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }

                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<Notification2>>> call, Throwable t) {

                            AppUtils.dismissDialog(progressDialog);

                            Log.e("NOTIFICATN Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    private void initRecyclerView(View v) {

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipeRefresh);
        // The swipe spinner is hidden at once, because the progress dialog stands in for it during
        // the reload.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            loadNotifications();
        });

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new NotificationAdapter(activity, notifications);
        recyclerView.setAdapter(adapter);

        // Tells the host to change its bottom bars as the list scrolls; getActivity() must be a
        // HomeActivity here.
        recyclerView.setOnScrollListener(new HideOnScrollListener() {
            @Override
            public void onHide() {
                ((HomeActivity) NotificationFragment.this.getActivity()).showBottomBars();
            }

            @Override
            public void onShow() {
                ((HomeActivity) NotificationFragment.this.getActivity()).hideBottomBars();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Posting defers the check out of the scroll callback, where RecyclerView does not
                // accept adapter changes such as the insert below.
                recyclerView.post(() -> {

                    int visibleThreshold = 20;
                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Paging starts only once at least 20 items are held. For example, if page 1
                    // returned 12 items, no further page is ever requested.
                    boolean hasMore = notifications.size() > visibleThreshold - 1 ;

                    // Example: with 20 items loaded, no load running and position 19 visible, a
                    // null is added at index 20 and loadPage(2) is called.
                    if (!loading && lastVisibleItem == notifications.size() - 1 && hasMore) {

                        startLoading();

                        // placeholder item shown while the next page loads
                        notifications.add(null);
                        adapter.notifyItemInserted(notifications.size() - 1);

                        loadPage(page);

                    }

                });

            }
        });

    }

    /**
     * The parameter shadows the page field. The field advances only when a non-empty page arrives,
     * so a failed page is asked for again on the next scroll.
     */
    private void loadPage(int page) {

        if (AppUtils.isNetworkAvailable(activity)) {

            pageCall = ApiClient.create().create(BraroraApi.class)
                    .getNotifications(SessionHelper.getAccessToken(), page);
            pageCall.enqueue(new Callback<ApiResponse<List<Notification2>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Notification2>>> call, Response<ApiResponse<List<Notification2>>> response) {

                            // The placeholder is removed first so the new items follow the last
                            // real item. This happens only while the null is still the last
                            // element.
                            if (notifications.get(notifications.size() - 1) == null) {
                                notifications.remove(notifications.size() - 1);
                                adapter.notifyItemRemoved(notifications.size());

                                stopLoading();
                            }


                            if (response.isSuccessful() && response.body() != null) {

                                if (response.body().getStatus().equals("1")) {

                                    List<Notification2> result = response.body().getResult();

                                    if (result != null && result.size() > 0) {

                                        // Example: after page 2 arrives with items, page becomes 3
                                        // for the next scroll.
                                        NotificationFragment.this.page = NotificationFragment.this.page + 1;

                                        notifications.addAll(result);

                                        adapter.notifyDataSetChanged();

                                    } else {
                                        // An empty page leaves loading set, so the scroll listener
                                        // requests nothing more until loadNotifications clears it.
                                        startLoading();
                                    }

                                }

                                Log.e("NOTIFICATN response 0", response.body().getMessage());

                            } else {
                                Log.e("NOTIFICATN UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<Notification2>>> call, Throwable t) {

                            // A page cancelled by a reload has nothing left to change.
                            if (call.isCanceled()) return;
                            if (notifications.get(notifications.size() - 1) == null) {
                                notifications.remove(notifications.size() - 1);
                                adapter.notifyItemRemoved(notifications.size());

                                stopLoading();
                            }

                            Log.e("NOTIFICATN Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });

        } else {
            // Offline, the placeholder goes and paging may run again.
            notifications.remove(notifications.size() - 1);
            adapter.notifyItemRemoved(notifications.size());
            stopLoading();
            AppUtils.showNetworkError();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification, container, false);

        // activity is already set here, because onAttach runs before onCreateView.
        progressDialog = AppUtils.createProgressDialog(activity);

        initToolbar(v);
        initRecyclerView(v);

        // Loads at once when the host was opened from a notification. The flag is then cleared so
        // a later view creation does not reload on its own.
        if (((HomeActivity)activity).fromNotification) {
            loadNotifications();
            ((HomeActivity)activity).fromNotification = false;
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // From now on, becoming visible reloads the list in setUserVisibleHint.
        firstResume = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility changes before the first resume are ignored. setUserVisibleHint can arrive
        // before onCreateView has built the adapter and dialog that loadNotifications uses.
        if (isVisibleToUser && !firstResume) {

            loadNotifications();

        }

    }
}
