package com.brarora.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.c_2;
import android.support.v7.app.l;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import c.d;

import com.brarora.R;
import com.brarora.adapter.BlockedUserAdapter;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.RetalkUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users the current session has blocked and lets each be unblocked. The adapter is given
 * the same list object this class fills, so the rows it shows follow changes made to blockedUsers
 * here.
 */
public class BlockedUserListActivity extends c_2 {
    Activity activity = this;
    private l progressDialog;
    private ArrayList<RetalkUser> blockedUsers;
    private BlockedUserAdapter adapter;

    /**
     * Wires the back button and list, then starts the first load. The adapter must exist before
     * loadBlockedUsers runs, because that method and its callbacks call adapter.c().
     */
    private void setupRecyclerView() {
        findViewById(R.id.ibBack).setOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BlockedUserAdapter(activity, blockedUsers);
        recyclerView.setAdapter(adapter);

        loadBlockedUsers();
    }

    private void loadBlockedUsers() {

        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            // The list is emptied before the request, so a reload after an unblock shows only what
            // the server now returns, with no duplicates.
            blockedUsers.clear();
            adapter.c();


            ApiClient.create().a(BraroraApi.class)
                    .getBlockedUsers(SessionHelper.getAccessToken())
                    .a(new d<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void a(c.b_2<ApiResponse<List<RetalkUser>>> call,
                                      c.l<ApiResponse<List<RetalkUser>>> response) {
                            if (response.b() && response.c() != null) {
                                if (response.c().getStatus().equals("1")) {
                                    List<RetalkUser> users = response.c().getData();
                                    // A null or empty data list leaves the screen empty.
                                    // adapter.c() is still called, so the cleared rows disappear.
                                    if (users != null && users.size() > 0) {
                                        blockedUsers.addAll(users);
                                    }
                                    adapter.c();
                                } else {
                                    AppUtils.showToast(response.c().getMessage());
                                }
                                Log.e("FOLLOWING response 0", response.c().getMessage());
                            } else {

                                Log.e("FOLLOWING UnSuccessful", "" + response.a());
                                AppUtils.showToast("" + response.a());
                            }
                            // Reached on every response branch, so the dialog shown above is
                            // dismissed whether or not the status was "1".
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void a(c.b_2<ApiResponse<List<RetalkUser>>> call, Throwable throwable) {
                            Log.e("Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                            // On a transport failure the screen is closed, which also plays the
                            // exit transition in onBackPressed.
                            onBackPressed();
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    private void setupToolbar() {
        a((Toolbar) findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.blocked);
    }

    /**
     * Called with the row's user. On success the whole list is fetched again instead of removing
     * one row locally, so the list always mirrors the server.
     */
    public void unblockUser(RetalkUser user) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().a(BraroraApi.class)
                    .unblockUser(SessionHelper.getAccessToken(), user.getUserName())
                    .a(new d<ApiResponse<Object>>() {
                        @Override
                        public void a(c.b_2<ApiResponse<Object>> call,
                                      c.l<ApiResponse<Object>> response) {
                            if (response.b() && response.c() != null) {
                                if (response.c().getStatus().equals("1")) {
                                    loadBlockedUsers();
                                } else {
                                    AppUtils.showToast(response.c().getMessage());
                                }
                            } else {
                                Log.e("BLOCK UnSuccessful", "" + response.a());
                                AppUtils.showToast("" + response.a());
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void a(c.b_2<ApiResponse<Object>> call, Throwable throwable) {
                            // Dismissed first, so the dialog closes even if building the toast
                            // message fails.
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("BLOCK Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the transition applies to the finish started there.
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user_list);
        // The dialog and the list must exist before setupRecyclerView, which shows the dialog and
        // clears the list during its first load.
        progressDialog = AppUtils.createProgressDialog(activity);
        blockedUsers = new ArrayList<>();
        setupToolbar();
        setupRecyclerView();
    }
}
