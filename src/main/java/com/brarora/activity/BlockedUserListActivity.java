/*
 * Shows the signed-in user's blocked accounts in a list and lets each one be unblocked. onCreate
 * builds the progress dialog and the empty list, then setupRecyclerView binds an adapter to that
 * list and calls loadBlockedUsers to fill it from the server. unblockUser sends one unblock
 * request and, on success, reloads the whole list instead of removing a single row. The
 * blockedUsers list is only cleared and refilled in place, never reassigned, so the adapter keeps
 * working on the same instance.
 */
package com.brarora.activity;

import android.app.Activity;
import android.os.Bundle;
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
import com.brarora.adapter.BlockedUserAdapter;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.RetalkUser;

import java.util.ArrayList;
import java.util.List;

public class BlockedUserListActivity extends AppCompatActivity {
    /**
     * Reference to this screen, used as the Context for network checks, the layout manager and the
     * adapter.
     */
    Activity activity = this;
    private AppCompatDialog progressDialog;
    private ArrayList<RetalkUser> blockedUsers;
    private BlockedUserAdapter adapter;

    /**
     * Wires the back button and list, then starts the first load. The adapter must exist before
     * loadBlockedUsers runs, because that method and its callbacks call adapter.notifyDataSetChanged().
     */
    private void setupRecyclerView() {
        findViewById(R.id.ibBack).setOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BlockedUserAdapter(activity, blockedUsers);
        recyclerView.setAdapter(adapter);

        loadBlockedUsers();
    }

    /**
     * Clears the list and redraws it before sending the request, so old rows do not stay visible
     * while the new data loads. Without a network connection only the error is shown, and the
     * current rows and the dialog are left untouched.
     */
    private void loadBlockedUsers() {

        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            blockedUsers.clear();
            adapter.notifyDataSetChanged();


            ApiClient.create().create(BraroraApi.class)
                    .getBlockedAccounts(SessionHelper.getAccessToken())
                    .enqueue(new Callback<ApiResponse<List<RetalkUser>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<RetalkUser>>> call,
                                      Response<ApiResponse<List<RetalkUser>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Status "1" marks success. Any other status shows the server
                                // message, and the list stays empty because it was cleared before
                                // the request.
                                if (response.body().getStatus().equals("1")) {
                                    List<RetalkUser> users = response.body().getResult();
                                    // A null or empty data list leaves the screen empty.
                                    // adapter.notifyDataSetChanged() is still called, so the cleared rows disappear.
                                    if (users != null && users.size() > 0) {
                                        blockedUsers.addAll(users);
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("FOLLOWING response 0", response.body().getMessage());
                            } else {

                                // On an HTTP error the toast shows only the numeric status code,
                                // for example "500".
                                Log.e("FOLLOWING UnSuccessful", "" + response.code());
                                AppUtils.showToast("" + response.code());
                            }
                            // The dialog is dismissed on both branches of onResponse.
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<RetalkUser>>> call, Throwable throwable) {
                            Log.e("Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                            AppUtils.dismissDialog(progressDialog);
                            // A transport failure closes the screen, and onBackPressed plays the
                            // custom exit transition.
                            onBackPressed();
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.blocked);
    }

    /**
     * Sends the user's name with the access token. On status "1" it reloads the full list from the
     * server instead of editing the local list.
     */
    public void unblockUser(RetalkUser user) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().create(BraroraApi.class)
                    .unblockUser(SessionHelper.getAccessToken(), user.getUserName())
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call,
                                      Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    loadBlockedUsers();
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                            } else {
                                Log.e("BLOCK UnSuccessful", "" + response.code());
                                AppUtils.showToast("" + response.code());
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable throwable) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("BLOCK Fail", "" + throwable.getMessage());
                            AppUtils.showToast("" + throwable.getMessage());
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    /**
     * Used by the back key, the ibBack button and the load-failure path, so every exit plays the
     * same scale_up / slide_in_left transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_user_list);
        // The dialog must exist before setupRecyclerView, because loadBlockedUsers shows it right
        // away.
        progressDialog = AppUtils.createProgressDialog(activity);
        // The list must be created before setupRecyclerView hands it to the adapter.
        blockedUsers = new ArrayList<>();
        setupToolbar();
        setupRecyclerView();
    }
}
