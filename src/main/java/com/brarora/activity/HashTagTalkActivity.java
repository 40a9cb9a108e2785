/*
 * Shows talks for one hashtag passed in the intent. It loads page 1 on start and on pull to
 * refresh, and further pages as the user scrolls to the end. refreshTalks resets the shared talks
 * list and pageIndex, while loadTalks appends pages. The loading flag and a null placeholder at
 * the list's end make scrolling start at most one page request until the previous one ends, and
 * pageCall lets a refresh cancel that request. Row actions from TalkAdapter4 come back through
 * onItemSelected to share, report, copy a link or block the talk's creator.
 */
package com.brarora.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.adapter.TalkAdapter4;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.swipe.ItemActionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ItemActionListener so TalkAdapter4, which receives this activity as its listener, can
 * report row actions by position.
 */
public class HashTagTalkActivity extends AppCompatActivity implements ItemActionListener {

    private Activity activity = this;
    private AppCompatDialog progressDialog;
    /**
     * The tag from the "HashTag" extra; shown whole as the title and sent to the server without
     * its first character.
     */
    private String hashTag;

    /**
     * Shared with TalkAdapter4; may end with a null entry while a next page is loading.
     */
    private List<Talk> talks = new ArrayList<>();
    private TalkAdapter4 adapter;
    /**
     * Next page to request: refreshTalks fetches page 1, so paging starts at 2, and each non-empty
     * page moves it up by one.
     */
    private int pageIndex = 2;
    /**
     * True while a page request is pending, and also left true after an empty page, so scrolling
     * stops asking for more until the next refresh.
     */
    private boolean loading = false;
    /** The page request in flight, cancelled when refreshTalks empties the list. */
    private Call<ApiResponse<List<Talk>>> pageCall;

    /**
     * Fetches one page and appends it. Both callbacks first drop the trailing null placeholder
     * added by the scroll listener and clear loading. A non-empty result then adds its talks and
     * advances pageIndex: 20 talks at page 2 grow 20 rows to 40 and set pageIndex to 3. An empty
     * result sets loading again so no further page is requested.
     */
    private void loadTalks(int pageNumber) {
        if (AppUtils.isNetworkAvailable(activity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("PageIndex", pageNumber + "");
            // substring(1) drops the first character of the tag.
            params.put("HashTag", hashTag.substring(1));

            pageCall = ApiClient.create()
                    .create(BraroraApi.class)
                    .getHashTagTalks(SessionHelper.getAccessToken(), params);
            pageCall.enqueue(new Callback<ApiResponse<List<Talk>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                            if (!talks.isEmpty() && talks.get(talks.size() - 1) == null) {
                                talks.remove(talks.size() - 1);
                                // talks.size() after the removal equals the placeholder's old
                                // index.
                                adapter.notifyItemRemoved(talks.size());
                                markLoadingDone();
                            }
                            if (response.isSuccessful() && response.body() != null) {
                                // A body status other than "1" appends nothing and shows no toast,
                                // but loading was already cleared, so the next scroll to the end
                                // asks for the same page again.
                                if (response.body().getStatus().equals("1")) {
                                    List<Talk> result = response.body().getResult();
                                    // Captured before addAll so the insert notice starts at the
                                    // first new row.
                                    int posStart = talks.size();
                                    if (result != null && result.size() > 0) {
                                        pageIndex++;
                                        talks.addAll(result);
                                        adapter.notifyItemRangeInserted(posStart, result.size());
                                    } else {
                                        markLoadingStarted();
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
                            // A page cancelled by refreshTalks has nothing left to change.
                            if (call.isCanceled()) return;
                            // Same clean-up as on a response, so a failed page can be retried by
                            // scrolling to the end again.
                            if (!talks.isEmpty() && talks.get(talks.size() - 1) == null) {
                                talks.remove(talks.size() - 1);
                                adapter.notifyItemRemoved(talks.size());
                                markLoadingDone();
                            }
                            Log.e("GETTALK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });
        } else {
            AppUtils.showNetworkError();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle))
                .setText(hashTag);
    }

    private void setupViews() {
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            refreshTalks();
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new TalkAdapter4(activity, talks, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Deferred with post so the list and adapter change after the scroll callback
                // returns rather than during it.
                recyclerView.post(() -> {
                    int lastVisiblePos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Paging only starts once the list holds 20 or more entries; a first page of,
                    // say, 15 talks means no next page is requested.
                    boolean enabled = talks.size() > 19;

                    // loading blocks repeat triggers while the user keeps scrolling at the end,
                    // and the last visible row must be the final entry.
                    if (!loading && lastVisiblePos == talks.size() - 1 && enabled) {
                        markLoadingStarted();
                        // The null entry marks the pending page at the end of the list; loadTalks
                        // removes it when its request ends.
                        talks.add(null);
                        adapter.notifyItemInserted(talks.size() - 1);
                        loadTalks(pageIndex);
                    }
                });
            }
        });
    }

    /**
     * Starts over from page 1: resets pageIndex and loading, empties the list, and cancels any
     * page in flight so its late result cannot be appended to the new list. Unlike loadTalks it
     * shows the progress dialog and does not store its own call in pageCall.
     */
    private void refreshTalks() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            pageIndex = 2;
            talks.clear();
            if (pageCall != null) pageCall.cancel();
            // Notified right after clearing so the adapter stops showing the removed rows before
            // the new page arrives.
            adapter.notifyDataSetChanged();
            markLoadingDone();

            HashMap<String, String> params = new HashMap<>();
            params.put("PageIndex", "1");
            params.put("HashTag", hashTag.substring(1));

            ApiClient.create()
                    .create(BraroraApi.class)
                    .getHashTagTalks(SessionHelper.getAccessToken(), params)
                    .enqueue(new Callback<ApiResponse<List<Talk>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    List<Talk> result = response.body().getResult();
                                    if (result != null && result.size() > 0) {
                                        talks.addAll(result);
                                    }
                                    // Full refresh because the list was rebuilt from empty.
                                    adapter.notifyDataSetChanged();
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

    private void markLoadingDone() {
        loading = false;
    }

    private void markLoadingStarted() {
        loading = true;
    }

    /**
     * This overload does nothing in this activity.
     */
    @Override
    public void onItemSelected(int pos, String item) {
    }

    /**
     * Action codes: 0 shares the title and file URL as plain text, 1 opens the report dialog, 2
     * copies the file URL to the clipboard, 3 blocks the talk's creator; other codes do nothing.
     * pos indexes talks, so it must point at a real talk, not the null placeholder.
     */
    @Override
    public void onItemSelected(int action, String item, int pos) {
        AppUtils.logMessage("ITEM : " + talks.get(pos).getTalkId());
        switch (action) {
            case 0:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, talks.get(pos).getTitle() + "\n\n" + talks.get(pos).getFileUrl());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;

            case 1:
                showReportDialog(activity, pos);
                break;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Talk Link", talks.get(pos).getFileUrl());
                assert clipboard != null;
                clipboard.setPrimaryClip(clip);
                break;
            case 3:
                blockUser(talks.get(pos).getCreatorUsername());
                break;
        }
    }

    /**
     * On success every loaded talk whose creator matches the name, ignoring case, is removed, so
     * that user's talks vanish from this list at once; null placeholders are skipped by the check.
     */
    private void blockUser(final String usernameToBlock) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            ApiClient.create().create(BraroraApi.class).blockUser(SessionHelper.getAccessToken(), usernameToBlock).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().getStatus().equals("1")) {
                            // Collected first and removed afterwards, so the loop does not change
                            // the list it is indexing.
                            List<Talk> removeList = new ArrayList<>();
                            for (int i = 0; i < talks.size(); i++) {
                                if (talks.get(i) != null && talks.get(i).getCreatorUsername().equalsIgnoreCase(usernameToBlock)) {
                                    removeList.add(talks.get(i));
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
     * Sends the report for a talk; the checked option sets its flag, and none checked sends every
     * flag false.
     */
    private void reportTalk(int talkId, int checkedId) {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);
            HashMap<String, String> map = new HashMap<>();
            map.put("TalkID", talkId + "");
            // Each flag is the string "true" or "false"; with rbHate checked, only
            // IsHateSpeechHarassmentOrBullying is "true".
            map.put("IsSpam", (checkedId == R.id.rbSpam) + "");
            map.put("IsSexuallyExplicit", (checkedId == R.id.rbSexually) + "");
            map.put("IsViolentOrDangerous", (checkedId == R.id.rbVoilent) + "");
            map.put("IsHateSpeechHarassmentOrBullying", (checkedId == R.id.rbHate) + "");
            map.put("IsSomethingElse", (checkedId == R.id.rbSomething) + "");
            // No free text is sent; the description is always empty.
            map.put("Description", "");
            ApiClient.create().create(BraroraApi.class).reportTalk(SessionHelper.getAccessToken(), map).enqueue(new Callback<ApiResponse<Object>>() {
                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Success shows nothing; only a failed status is reported back to the
                        // user.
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

    /**
     * Builds a modal report dialog for the talk at pos. Touch outside and back do not dismiss it,
     * so only Cancel or OK close it; OK passes the checked option's id to reportTalk, and the
     * option's label is read only for logging.
     */
    public void showReportDialog(Activity context, int pos) {
        final AppCompatDialog dialog = new AppCompatDialog(context);
        dialog.setContentView(R.layout.dialog_report);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        RadioGroup radioGroup = dialog.findViewById(R.id.rgReport);
        assert radioGroup != null;
        dialog.findViewById(R.id.btnCancel).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.btnOk).setOnClickListener(view -> {
            String text;
            // The switch only picks the label text for the log; the report itself uses the checked
            // id.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.rbHate:
                    text = ((AppCompatRadioButton) dialog.findViewById(R.id.rbHate)).getText().toString();
                    break;
                case R.id.rbSexually:
                    text = ((AppCompatRadioButton) dialog.findViewById(R.id.rbSexually)).getText().toString();
                    break;
                case R.id.rbVoilent:
                    text = ((AppCompatRadioButton) dialog.findViewById(R.id.rbVoilent)).getText().toString();
                    break;
                case R.id.rbSomething:
                    text = ((AppCompatRadioButton) dialog.findViewById(R.id.rbSomething)).getText().toString();
                    break;
                case R.id.rbSpam:
                    text = ((AppCompatRadioButton) dialog.findViewById(R.id.rbSpam)).getText().toString();
                    break;
                default:
                    text = "";
                    break;
            }
            AppUtils.logMessage("REPORT TEXT: " + text);
            reportTalk(talks.get(pos).getTalkId(), radioGroup.getCheckedRadioButtonId());
            dialog.dismiss();
        });

        // Full-screen window with a transparent background, so only the layout's own views show;
        // on Lollipop and later the status bar gets the app's dark primary color.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = dialog.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
            }
        }

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Exit animations for back navigation, applied after super finishes the activity.
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hash_tag_talk);

        // Created before refreshTalks, which shows it right away.
        progressDialog = AppUtils.createProgressDialog(activity);
        if (getIntent().hasExtra("HashTag")) {
            hashTag = getIntent().getStringExtra("HashTag");
        }
        // Leaves at once when no tag was given; returning skips setup and the first load, which
        // both need the tag.
        if (!AppUtils.isNotEmpty(hashTag)) {
            onBackPressed();
            return;
        }

        setupToolbar();
        setupViews();
        // Loads page 1 only after setupViews has created the adapter that its callback notifies.
        refreshTalks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a hashtag onCreate returned before the adapter was made.
        if (adapter != null) adapter.releasePlayer();
    }
}
