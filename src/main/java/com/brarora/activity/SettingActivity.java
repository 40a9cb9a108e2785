/*
 * Shows and edits the signed-in user's privacy settings. onCreate binds the stored UserInfo at
 * once and then fetches the server's copy. Each row tap opens ItemListDialogFragment with that
 * row's id. The chosen index comes back through onItemSelected with the id and is turned into a
 * full parameter map for updateSettings. The load and the update each replace userInfo and the
 * stored copy only when the reply has status "1" and a non-null user, and then rebind the rows.
 * Sign-out sends the device fields, keeps only the device token in preferences and restarts at
 * MainActivity.
 */
package com.brarora.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.profile.ChangePasswordActivity;
import com.brarora.activity.signinup.MainActivity;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.PrefsHelper;
import com.brarora.core.SessionHelper;
import com.brarora.core.SessionStore;
import com.brarora.fragment.ItemListDialogFragment;
import com.brarora.model.Audience;
import com.brarora.model.Platform;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.UserInfo;
import com.brarora.swipe.ItemActionListener;

import java.util.HashMap;

/**
 * Privacy settings of the signed-in user, plus the ways to change the password, see blocked
 * accounts and sign out. Each setting row opens the choice dialog with its own view id, and a
 * choice sends all settings with that one changed.
 */
public class SettingActivity extends AppCompatActivity implements ItemActionListener {
    /**
     * Used as the Context for the network check, the intents and the progress dialog.
     */
    private Activity activity = SettingActivity.this;
    /**
     * Created once in onCreate and shared by the load, update and sign-out requests; each shows it
     * before its call and dismisses it in both of its callbacks.
     */
    private AppCompatDialog progressDialog;

    // The settings shown; replaced by the server's copy after each load or update.
    private UserInfo userInfo;

    // Toolbar
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.setting_title);
    }

    // Views
    private TextView whoCanViewText, whoCanMentionText, protectedPostText, canSearchText, canFollowText;

    /**
     * Must run before bindSettings, which writes into the five TextViews looked up here.
     */
    private void setupViews() {
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());

        whoCanViewText = (TextView) findViewById(R.id.setting_tvWhoCanView);
        whoCanMentionText = (TextView) findViewById(R.id.setting_tvWhoCanMention);
        protectedPostText = (TextView) findViewById(R.id.setting_tvProtectedPost);
        canSearchText = (TextView) findViewById(R.id.setting_tvCanSearch);
        canFollowText = (TextView) findViewById(R.id.setting_tvCanFollow);

        // List 2 is Anyone / Only my followers, list 5 is Yes / No. The row's id comes back as
        // onItemSelected's viewId.
        findViewById(R.id.setting_rowWhoCanView).setOnClickListener(view -> showChoices(2, view.getId()));
        findViewById(R.id.setting_rowWhoCanMention).setOnClickListener(view -> showChoices(2, view.getId()));
        findViewById(R.id.setting_rowProtectedPost).setOnClickListener(view -> showChoices(5, view.getId()));
        findViewById(R.id.setting_rowCanSearch).setOnClickListener(view -> showChoices(5, view.getId()));
        findViewById(R.id.setting_rowCanFollow).setOnClickListener(view -> showChoices(5, view.getId()));

        findViewById(R.id.setting_rowChangePassword).setOnClickListener(view -> openActivity(ChangePasswordActivity.class));
        findViewById(R.id.setting_rowBlocked).setOnClickListener(view -> openActivity(BlockedUserListActivity.class));
        findViewById(R.id.setting_rowSignOut).setOnClickListener(view -> signOut());
    }

    /**
     * Opens a screen that needs no extras, with the same enter animation as the other screens
     * opened from here.
     */
    private void openActivity(Class theClass) {
        startActivity(new Intent(activity, theClass));
        overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
    }

    /**
     * getTag() is still null here because the fragment has not been added yet, so the dialog is
     * shown without a tag; listType picks the dialog's items.
     */
    private void showChoices(int listType, int viewId) {
        ItemListDialogFragment dialog = ItemListDialogFragment.newInstanceWithViewId(listType, viewId);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    @StringRes
    private int audienceLabel(int value) {
        // Any value other than Audience.Follower's, including an unknown one, is shown as Anyone.
        return value == Audience.Follower.value ? R.string.Only_my_followers : R.string.Anyone;
    }

    @StringRes
    private int yesNoLabel(boolean value) {
        return value ? R.string.Yes : R.string.No;
    }

    private void bindSettings() {
        // userInfo is null when no user is stored and the load has not yet succeeded; the rows
        // then keep their layout text.
        if (userInfo == null) return;
        whoCanViewText.setText(audienceLabel(userInfo.getWhoCanView()));
        whoCanMentionText.setText(audienceLabel(userInfo.getWhoCanMention()));
        protectedPostText.setText(yesNoLabel(userInfo.isProtectedPost()));
        canSearchText.setText(yesNoLabel(userInfo.canSearch()));
        canFollowText.setText(yesNoLabel(userInfo.canFollow()));
    }

    /**
     * Left empty: the choice dialog here is opened with a view id, so selections are handled by
     * the overload that carries it.
     */
    @Override
    public void onItemSelected(int position, String item) {

    }

    /**
     * position is the index in the dialog's list: 0 is Anyone or Yes, 1 is Only my followers or
     * No. viewId is the tapped row.
     */
    @Override
    public void onItemSelected(int position, String item, int viewId) {
        // Without a loaded copy there is nothing to fill the four unchanged fields with, so the
        // tap is dropped.
        if (userInfo == null) return;

        // The server takes the whole set, so the unchanged settings are sent as they are.
        HashMap<String, String> params = new HashMap<>();
        // Audience values go as their number in text and the flags as "true" or "false".
        params.put("WhoCanView", "" + userInfo.getWhoCanView());
        params.put("WhoCanMention", "" + userInfo.getWhoCanMention());
        params.put("ProtectedPost", "" + userInfo.isProtectedPost());
        params.put("CanSearch", "" + userInfo.canSearch());
        params.put("CanFollow", "" + userInfo.canFollow());

        // Both values are worked out for every row, and only the one that fits viewId is used. For
        // example, position 1 on the protected post row gives yes = false, so ProtectedPost is
        // sent as "false" while the other four keep their current values.
        Audience audience = position == 0 ? Audience.Anyone : Audience.Follower;
        boolean yes = position == 0;
        switch (viewId) {
            case R.id.setting_rowWhoCanView:
                params.put("WhoCanView", "" + audience.value);
                break;
            case R.id.setting_rowWhoCanMention:
                params.put("WhoCanMention", "" + audience.value);
                break;
            case R.id.setting_rowProtectedPost:
                params.put("ProtectedPost", "" + yes);
                break;
            case R.id.setting_rowCanSearch:
                params.put("CanSearch", "" + yes);
                break;
            case R.id.setting_rowCanFollow:
                params.put("CanFollow", "" + yes);
                break;
            default:
                // An unknown row id sends nothing.
                return;
        }
        updateSettings(params);
    }

    // API - current settings
    private void loadSettings() {
        // With no network only an error is shown, and the stored copy stays on screen.
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            // The call is enqueued, so its callbacks run after onCreate has returned; the rows
            // first show the stored copy.
            ApiClient.create()
                    .create(BraroraApi.class)
                    .getUserDetails(SessionHelper.getAccessToken())
                    .enqueue(new Callback<ApiResponse<UserInfo>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<UserInfo>> call, Response<ApiResponse<UserInfo>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Status "1" in the body marks success; any other status shows the
                                // server's message and leaves userInfo as it was.
                                if (response.body().getStatus().equals("1")) {
                                    if (response.body().getResult() != null) {
                                        // The field and the stored copy are both replaced before
                                        // the rows are rebound; a null result changes nothing.
                                        userInfo = response.body().getResult();
                                        SessionStore.saveUserInfo(userInfo);
                                        bindSettings();
                                    }
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("SETTINGS response 0", response.body().getMessage());
                            } else {
                                // An HTTP error or an empty body shows only the status code as
                                // text, for example "500".
                                Log.e("SETTINGS UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<UserInfo>> call, Throwable t) {
                            // t.getMessage() + "" turns a null message into the text "null", so
                            // the toast and the log never get null.
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("SETTINGS Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    // API - update settings
    private void updateSettings(HashMap<String, String> params) {
        // With no network the choice is dropped, and the row keeps its old value.
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            // The reply is an AuthResponse whose user carries the settings as saved.
            ApiClient.create()
                    .create(BraroraApi.class)
                    .updateSettings(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<AuthResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<AuthResponse>> call, Response<ApiResponse<AuthResponse>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    // The reply carries the saved user; the rows show it, so they
                                    // only change once the server has accepted the change.
                                    AuthResponse result = response.body().getResult();
                                    if (result != null && result.getUserInfo() != null) {
                                        userInfo = result.getUserInfo();
                                        SessionStore.saveUserInfo(userInfo);
                                        bindSettings();
                                    }
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("UPDATESETTINGS resp 0", response.body().getMessage());
                            } else {
                                Log.e("UPDATESETTINGS UnSucc", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<AuthResponse>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("UPDATESETTINGS Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    // API - sign out
    private void signOut() {
        // With no network the user stays signed in.
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            // The same device fields sign-in sends, so the server can drop this device's token.
            HashMap<String, String> params = new HashMap<>();
            params.put("DeviceToken", SessionHelper.getDeviceToken());
            params.put("Platform", "" + Platform.Android.value);

            ApiClient.create()
                    .create(BraroraApi.class)
                    .signOut(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            // Dismissed first here, since a successful sign-out leaves this
                            // screen.
                            AppUtils.dismissDialog(progressDialog);
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    // The whole session goes but the device token, which the
                                    // next log-in sends; then the entry screen becomes the only
                                    // one in the task.
                                    PrefsHelper.clear();
                                    // The token is taken from params, which was filled before
                                    // clear() ran.
                                    PrefsHelper.put("BRARORA_DEVICE_TOKEN", params.get("DeviceToken"));
                                    AppUtils.startActivityClearTask(activity, MainActivity.class);
                                } else {
                                    // On any other status the session is kept, and the server's
                                    // message is shown.
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                Log.e("SIGNOUT response 0", response.body().getMessage());
                            } else {
                                Log.e("SIGNOUT UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("SIGNOUT Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the transition override has to come after it to
        // replace the default exit animation.
        super.onBackPressed();

        // Transition
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Created before any request, so loadSettings can show it.
        progressDialog = AppUtils.createProgressDialog(activity);

        // The views have to exist before bindSettings writes into them.
        setupToolbar();
        setupViews();

        // The stored copy is shown at once, then replaced by the server's.
        userInfo = SessionHelper.getUserInfo();
        bindSettings();
        // This runs even when nothing is stored, and then it is the only way the rows get filled.
        loadSettings();
    }
}
