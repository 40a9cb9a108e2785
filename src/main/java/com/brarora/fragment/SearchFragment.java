/*
 * Searches users or talks as the user types, showing the results in one RecyclerView. A radio
 * group picks the mode and swaps between two adapters. Text edits are debounced through a Handler,
 * then search routes the query to searchUsers or searchTalks, which replace the matching list with
 * the server result; a response is dropped if the box was emptied meanwhile. Both lists and the
 * box are cleared on becoming visible, on resume and on a mode switch. Talk rows report actions
 * through onItemSelected: it shares or copies a link, or opens a report dialog that feeds
 * sendReport, or blocks the author through blockUser, which then reruns the current search.
 */
package com.brarora.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.brarora.adapter.TalkAdapter2;
import com.brarora.adapter.UserSearchAdapter;
import com.brarora.api.BraroraApi;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.Talk;
import com.brarora.model2.UserInfo;
import com.brarora.swipe.HideOnScrollListener;
import com.brarora.swipe.ItemActionListener;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.widgets.CustomEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to the mode radio group and receives row actions from TalkAdapter2, which is given this
 * instance as its ItemActionListener.
 */
public class SearchFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, ItemActionListener {

    /**
     * Set in onAttach and used as the context for dialogs, adapters, fonts and the network check.
     */
    private Activity activity;

    private AppCompatDialog progressDialog;

    private RecyclerView recyclerView;

    /**
     * Shared by reference with userAdapter; it is cleared together with talks whenever results are
     * reset.
     */
    private List<UserInfo> users = new ArrayList<>();

    /**
     * Shared by reference with talkAdapter. onItemSelected indexes it by row position, so it must
     * match the rows shown.
     */
    private List<Talk> talks = new ArrayList<>();

    private UserSearchAdapter userAdapter;

    private TalkAdapter2 talkAdapter;

    private CustomEditText searchInput;

    /**
     * The host activity, checked in onAttach; it is told when the search box gains or loses focus.
     */
    private SearchFragmentListener listener;

    private AppCompatRadioButton userRadio, talkRadio;

    /**
     * Posts a report for one talk with each flag sent as "true" or "false" text and an empty
     * Description. The progress dialog covers the request, and a status other than "1" shows the
     * server message.
     */
    private void sendReport(int talkId, boolean isSpam, boolean isSexuallyExplicit,
                            boolean isViolentOrDangerous, boolean isHateSpeech, boolean isSomethingElse) {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            HashMap map = new HashMap<>();
            map.put("TalkID", talkId + "");
            map.put("IsSpam", isSpam + "");
            map.put("IsSexuallyExplicit", isSexuallyExplicit + "");
            map.put("IsViolentOrDangerous", isViolentOrDangerous + "");
            map.put("IsHateSpeechHarassmentOrBullying", isHateSpeech + "");
            map.put("IsSomethingElse", isSomethingElse + "");
            map.put("Description", "");

            ApiClient.create().create(BraroraApi.class)
                    .reportTalk(SessionHelper.getAccessToken(), map)
                    .enqueue(new Callback<ApiResponse<Object>>() {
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
     * The dialog ignores back presses and outside taps, so only Cancel or OK close it. OK turns
     * the checked radio button into one report flag.
     */
    private void showReportDialog(Activity activity, int talkId) {

        AppCompatDialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.dialog_report);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        RadioGroup radioGroup = dialog.findViewById(R.id.rgReport);

        assert radioGroup != null;

        dialog.findViewById(R.id.btnCancel)
                .setOnClickListener(v -> dialog.dismiss());

        dialog.findViewById(R.id.btnOk)
                .setOnClickListener(v -> {

                    boolean isSpam = false,
                            isSexuallyExplicit = false,
                            isViolentOrDangerous = false,
                            isHateSpeech = false,
                            isSomethingElse = false;

                    // Exactly one flag is set for the checked button. With nothing checked, the id
                    // is -1, no case matches and all five flags are sent as false.
                    switch (radioGroup.getCheckedRadioButtonId()) {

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

                    sendReport(talkId, isSpam, isSexuallyExplicit, isViolentOrDangerous, isHateSpeech, isSomethingElse);

                    // Dismissal does not wait for the report; sendReport's own progress dialog
                    // covers the request.
                    dialog.dismiss();
                });

        if (dialog.getWindow() != null) {

            // The window fills the screen with a transparent background, leaving the whole look to
            // dialog_report.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Status bar colour calls need API 21 or later, so older devices keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dialog.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            }

        }

        dialog.show();

    }

    /**
     * Shared by every text edit. Its queue is emptied on each edit, so at most one search is
     * pending at a time.
     */
    Handler handler = new Handler();

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    private void initToolbar(View v) {

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
        ((TextView) v.findViewById(R.id.tvTitle)).setText(R.string.Search);
        v.findViewById(R.id.ibBack).setVisibility(View.GONE);
    }

    /**
     * Empties both lists and the search box. setText("") also fires afterTextChanged, which
     * schedules a search of "" that clears the lists again 150 ms later.
     */
    private void clearResults() {

        users.clear();
        talks.clear();

        if (userAdapter != null)
            userAdapter.notifyDataSetChanged();
        if (talkAdapter != null)
            talkAdapter.notifyDataSetChanged();

        if (searchInput != null) {
            searchInput.setText("");
        }

    }

    private void initViews(View v) {

        userRadio = v.findViewById(R.id.rbUser);
        talkRadio = v.findViewById(R.id.rbTalk);

        userRadio.setTypeface(Typeface.createFromAsset(activity.getAssets(),
                getResources().getString(R.string.app_font_regular)));

        talkRadio.setTypeface(Typeface.createFromAsset(activity.getAssets(),
                getResources().getString(R.string.app_font_regular)));

        RadioGroup radioGroup = v.findViewById(R.id.rgSearch);

        // User mode is checked before the listener is attached, so this initial check does not run
        // onCheckedChanged.
        userRadio.setChecked(true);
        radioGroup.setOnCheckedChangeListener(this);

        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // Both adapters are built once over the shared lists. Only the user adapter starts
        // attached, and onCheckedChanged swaps them.
        userAdapter = new UserSearchAdapter(activity, users);
        talkAdapter = new TalkAdapter2(activity, talks, this);

        recyclerView.setAdapter(userAdapter);

        recyclerView.addOnScrollListener(new HideOnScrollListener() {
            @Override
            public void onHide() {
                ((HomeActivity) SearchFragment.this.getActivity()).showBottomBars();
            }

            @Override
            public void onShow() {
                ((HomeActivity) SearchFragment.this.getActivity()).hideBottomBars();
            }
        });

        searchInput = v.findViewById(R.id.etSearch);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // only search once typing has paused briefly
                handler.removeCallbacksAndMessages(null);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search(editable.toString());
                    }
                }, 150);

            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // listener was set in onAttach, which runs before the view and this listener
                // exist.
                listener.onFocusChanged(hasFocus);

            }
        });

    }

    /**
     * A non-empty query goes to whichever mode is checked. An empty one clears both lists locally
     * without any request.
     */
    private void search(String query) {

        if (query.length() > 0) {

            if (userRadio.isChecked()) {
                searchUsers(query);
            }

            else if (talkRadio.isChecked()) {
                searchTalks(query);
            }

        }

        else {

            users.clear();
            talks.clear();

            if (userAdapter != null)
                userAdapter.notifyDataSetChanged();
            if (talkAdapter != null)
                talkAdapter.notifyDataSetChanged();

        }

    }

    private void searchUsers(String query) {

        if (AppUtils.isNetworkAvailable(activity)) {

            ApiClient.create().create(BraroraApi.class)
                    .searchUsers(SessionHelper.getAccessToken(), query)
                    .enqueue(new Callback<ApiResponse<List<UserInfo>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<UserInfo>>> call, Response<ApiResponse<List<UserInfo>>> response) {

                            // If the box was emptied while the request was out, the result is
                            // dropped and both lists cleared, so old matches do not reappear under
                            // an empty box.
                            if (searchInput.getText().toString().length() == 0) {
                                users.clear();
                                talks.clear();

                                if (userAdapter != null)
                                    userAdapter.notifyDataSetChanged();
                                if (talkAdapter != null)
                                    talkAdapter.notifyDataSetChanged();
                            }

                            else {

                                if (response.isSuccessful() && response.body() != null) {

                                    if (response.body().getStatus().equals("1")) {

                                        List<UserInfo> result = response.body().getResult();

                                        // Results replace the list rather than extend it. A
                                        // success with a null or empty result leaves the list
                                        // empty, which shows no matches.
                                        users.clear();

                                        if (result != null && result.size() > 0) {
                                            users.addAll(result);
                                        }

                                        userAdapter.notifyDataSetChanged();

                                    } else {
                                        AppUtils.showToast(response.body().getMessage());
                                    }

                                    Log.e("SEARCHUSER response 0", response.body().getMessage());

                                } else {
                                    Log.e("SEARCHUSER UnSuccessful", response.code() + "");
                                    AppUtils.showToast(response.code() + "");
                                }

                            }

                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<UserInfo>>> call, Throwable t) {

                            Log.e("SEARCHUSER Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }

    }

    private void searchTalks(String query) {

        if (AppUtils.isNetworkAvailable(activity)) {

            // The talk search sends the text in a body map under SearchText, while the user search
            // passes the query directly.
            HashMap<String, String> map = new HashMap<>();
            map.put("SearchText", query);

            ApiClient.create().create(BraroraApi.class)
                    .searchTalks(SessionHelper.getAccessToken(), map)
                    .enqueue(new Callback<ApiResponse<List<Talk>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<Talk>>> call, Response<ApiResponse<List<Talk>>> response) {

                            // Same empty-box check as in searchUsers, for talk results arriving
                            // late.
                            if (searchInput.getText().toString().length() == 0) {
                                users.clear();
                                talks.clear();

                                if (userAdapter != null)
                                    userAdapter.notifyDataSetChanged();
                                if (talkAdapter != null)
                                    talkAdapter.notifyDataSetChanged();
                            }

                            else {

                                if (response.isSuccessful() && response.body() != null) {

                                    if (response.body().getStatus().equals("1")) {

                                        List<Talk> result = response.body().getResult();

                                        talks.clear();

                                        if (result != null && result.size() > 0) {
                                            talks.addAll(result);
                                        }

                                        talkAdapter.notifyDataSetChanged();

                                    } else {
                                        AppUtils.showToast(response.body().getMessage());
                                    }

                                    Log.e("GETTALK response 0", response.body().getMessage());

                                } else {
                                    Log.e("GETTALK UnSuccessful", response.code() + "");
                                    AppUtils.showToast(response.code() + "");
                                }

                            }

                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<Talk>>> call, Throwable t) {

                            Log.e("GETTALK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");

                        }
                    });

        } else {
            AppUtils.showNetworkError();
        }

    }

    /**
     * Blocks a user by username. On success it reruns search with the current text, so the list is
     * refilled from the server; with an empty box that only clears it.
     */
    private void blockUser(String username) {

        if (AppUtils.isNetworkAvailable(activity)) {

            AppUtils.showDialog(progressDialog);

            ApiClient.create().create(BraroraApi.class)
                    .blockUser(SessionHelper.getAccessToken(), username)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {

                            AppUtils.dismissDialog(progressDialog);

                            if (response.isSuccessful() && response.body() != null) {

                                if (response.body().getStatus().equals("1")) {

                                    search(searchInput.getText().toString());

                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }

                                Log.e("BLOCK response 0", response.body().getMessage());

                            } else {
                                Log.e("BLOCK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        progressDialog = AppUtils.createProgressDialog(activity);

        initToolbar(v);
        initViews(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // talkAdapter exists once initViews has run, which happens in every onCreateView before
        // this can be called.
        talkAdapter.releasePlayer();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Each time the fragment becomes visible, the previous query and results are wiped.
        if (isVisibleToUser) {
            clearResults();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (Activity) context;

        // The host must implement SearchFragmentListener; attaching to any other activity throws
        // here at once.
        if (!(context instanceof SearchFragmentListener)) {
            throw new ClassCastException("SearchFragmentListener should be implemented.");
        } else {
            listener = (SearchFragmentListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A resume while visible also wipes results, for example when returning from the share
        // screen started in onItemSelected.
        if (getUserVisibleHint()) {

            clearResults();

        }

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        // Clearing before the adapter swap keeps results of one type from lingering when the other
        // mode is shown.
        clearResults();

        switch (radioGroup.getCheckedRadioButtonId()) {

            case R.id.rbUser:
                if (userAdapter != null) {
                    recyclerView.setAdapter(userAdapter);
                }
                break;

            case R.id.rbTalk:
                if (talkAdapter != null) {
                    recyclerView.setAdapter(talkAdapter);
                }
                break;

        }

    }

    /**
     * The single-position form has no action in this screen; TalkAdapter2 actions arrive through
     * the three-argument form.
     */
    @Override
    public void onItemSelected(int position, String label) {

    }

    @Override
    public void onItemSelected(int actionIndex, String label, int position) {

        // actionIndex picks the action for the talk at this position: 0 shares its text and link, 1
        // opens the report dialog, 2 copies its link, 3 blocks its author. Any other value does
        // nothing. Position indexes the talks list, so it must match the list currently shown.
        switch (actionIndex) {
            case 0:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The shared text is the talk title, a blank line, then its file URL.
                intent.putExtra(Intent.EXTRA_TEXT, talks.get(position).getTitle() + "\n\n" + talks.get(position).getFileUrl());
                intent.setType("text/plain");
                startActivity(intent);
                break;
            case 1:
                showReportDialog(activity, talks.get(position).getTalkId());
                break;
            case 2:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the file URL is copied, under the label "Talk Link".
                ClipData clip = ClipData.newPlainText("Talk Link", talks.get(position).getFileUrl());
                assert clipboard != null;
                clipboard.setPrimaryClip(clip);
                break;
            case 3:
                blockUser(talks.get(position).getCreatorUsername());
                break;
        }

    }

    /**
     * Implemented by the host activity, which receives the search box's focus changes.
     */
    public interface SearchFragmentListener {
        void onFocusChanged(boolean focused);
    }

}
