/*
 * Lets the user write a caption for a recorded audio clip, with @-mention suggestions, and uploads
 * the caption, duration and audio file in one multipart request. onCreate copies the clip's path
 * and length from the launching intent into fields. It then wires the text box, whose tokenizer is
 * this activity, and starts an asynchronous fetch of usernames that become the box's suggestion
 * adapter. Tapping post sends the current text and the stored fields. A reply with status "1"
 * clears the task and opens the home screen. A single progress dialog is shown before the upload
 * and dismissed in both callbacks.
 */
package com.brarora.activity.talkrecord;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.adapter.SearchAdapter;
import com.brarora.activity.HomeActivity;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.UserNameInfo;
import com.brarora.widgets.CustomAutoCompleteTextView;
import com.brarora.widgets.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostActivity extends AppCompatActivity implements MultiAutoCompleteTextView.Tokenizer {

    private Activity activity = this;
    private AppCompatDialog progressDialog;

    private SearchAdapter mentionAdapter;
    private List<UserNameInfo> mentionUsers = new ArrayList<>();
    /**
     * filePath and fileDuration keep these defaults ("" and 0) when the intent lacks the matching
     * extras.
     */
    private String filePath = "", emptyText = "";
    private int fileDuration = 0;

    private CustomTextView tvTextLength;
    private CustomAutoCompleteTextView etPost;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_up, R.anim.slide_in_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        progressDialog = AppUtils.createProgressDialog(activity);

        // The recording screen supplies FILE_PATH and FILE_LENGTH when its forward button is
        // tapped.
        if (getIntent().hasExtra("FILE_PATH"))
            filePath = getIntent().getStringExtra("FILE_PATH");

        if (getIntent().hasExtra("FILE_LENGTH"))
            fileDuration = getIntent().getIntExtra("FILE_LENGTH", 0);

        setupToolbar();
        setupViews();
    }

    /**
     * The event is dispatched first so the tapped view still gets it. Only afterwards, if an
     * EditText had focus, a lift outside the focused view hides the keyboard and clears focus.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        boolean ret = false;
        try {
            ret = super.dispatchTouchEvent(event);
            if (view instanceof EditText) {
                View w = getCurrentFocus();
                int scrcoords[] = new int[2];
                if (w != null) {
                    w.getLocationOnScreen(scrcoords);
                    // Converts the raw screen position into the view's parent coordinates. For
                    // example, a view at screen x 100 with left 20, tapped at raw x 50, gives 50 +
                    // 20 - 100 = -30, which is left of 20 and so outside.
                    float x = event.getRawX() + w.getLeft() - scrcoords[0];
                    float y = event.getRawY() + w.getTop() - scrcoords[1];
                    if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                        AppUtils.hideKeyboard(activity);
                        view.clearFocus();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int findTokenEnd(@NonNull CharSequence sequence, int cursor) {
        int len = sequence.length();
        int i = cursor;
        while (i < len) {
            if (sequence.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }

    @Override
    public int findTokenStart(@NonNull CharSequence sequence, int cursor) {
        int i = cursor;
        while (i > 0 && sequence.charAt(i - 1) != '@') {
            i--;
        }
        //Check if token really started with @, else we don't have a valid token
        if (i < 1 || sequence.charAt(i - 1) != '@') {
            // With no '@' before the cursor, start equals cursor. The token is then empty and no
            // suggestions appear.
            return cursor;
        }
        return i;
    }

    @NonNull
    @Override
    public CharSequence terminateToken(@NonNull CharSequence text) {
        int i = text.length();
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }
        if (i > 0 && text.charAt(i - 1) == ' ') {
            return text;
        } else {
            // Spans from the suggestion are copied onto the new string, so its styling survives
            // the added space.
            if (text instanceof Spanned) {
                SpannableString spannableString = new SpannableString(text + " ");
                TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannableString, 0);
                return spannableString;
            } else {
                return text + " ";
            }
        }
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.Post);
    }

    private void setupViews() {
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.btnPost).setOnClickListener(view -> submitPost());

        tvTextLength = (CustomTextView) findViewById(R.id.tvTextLength);
        etPost = (CustomAutoCompleteTextView) findViewById(R.id.etPost);
        // Equal min and max lines keep the box at a fixed five-line height. With horizontal
        // scrolling off, text wraps instead.
        etPost.setMinLines(5);
        etPost.setMaxLines(5);
        etPost.setHorizontallyScrolling(false);
        // A threshold of 1 shows suggestions once the token has a single character.
        etPost.setThreshold(1);
        etPost.setOnTouchListener((view, motionEvent) -> {
            // Keep the parent from intercepting touches until the finger is lifted.
            if (view.getId() == R.id.etPost) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            // Returning false lets the text view handle the touch itself, for the cursor and
            // scrolling.
            return false;
        });
        etPost.setTokenizer(this);
        etPost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the full character count after every change, mention text included.
                tvTextLength.setText(String.valueOf(s.toString().length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Mentions load once for each creation of the screen.
        loadMentionUsers();
    }

    private void submitPost() {
        if (AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showDialog(progressDialog);

            RequestBody title = RequestBody.create(MediaType.parse("text/plain"), etPost.getText().toString().trim());
            // The duration is sent as its decimal text, for example "12".
            RequestBody duration = RequestBody.create(MediaType.parse("text/plain"), fileDuration + "");

            HashMap<String, RequestBody> params = new HashMap<>();
            params.put("Title", title);
            params.put("Duration", duration);

            // body stays null when filePath is null, and a null part is then passed to addTalk.
            MultipartBody.Part body = null;
            if (filePath != null) {
                File file = new File(filePath);
                RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                body = MultipartBody.Part.createFormData("audio", file.getName(), fileBody);
            }

            ApiClient.create().create(BraroraApi.class)
                    .addTalk(SessionHelper.getAccessToken(), params, body)
                    .enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                // Only status "1" counts as success. finishAffinity closes this
                                // activity and the ones beneath it in the task, leaving the newly
                                // started home screen.
                                if (response.body().getStatus().equals("1")) {
                                    startActivity(new Intent(activity, HomeActivity.class));
                                    finishAffinity();
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
                                }
                                // The server message is logged and toasted for every status,
                                // success included.
                                Log.e("ADDTALK response 0", response.body().getMessage());
                                AppUtils.showToast(response.body().getMessage());
                            } else {
                                // On an HTTP failure, the value from response.code() is what gets
                                // logged and shown to the user.
                                Log.e("ADDTALK UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                            // Dismissed after both branches, so any HTTP reply closes the dialog.
                            AppUtils.dismissDialog(progressDialog);
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            // Transport failures also close the dialog. t.getMessage() + "" turns
                            // a null message into the text "null".
                            AppUtils.dismissDialog(progressDialog);
                            Log.e("ADDTALK Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });

        } else
            AppUtils.showNetworkError();
    }

    /**
     * Runs without a progress dialog. A failure only logs and toasts, and the box keeps working
     * without suggestions.
     */
    private void loadMentionUsers() {
        if (AppUtils.isNetworkAvailable(activity)) {
            ApiClient.create().create(BraroraApi.class)
                    .getUserMentions(SessionHelper.getAccessToken(), "@")
                    .enqueue(new Callback<ApiResponse<List<UserNameInfo>>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<List<UserNameInfo>>> call, Response<ApiResponse<List<UserNameInfo>>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getStatus().equals("1")) {
                                    List<UserNameInfo> nameInfos = response.body().getResult();
                                    // The list is cleared before filling, so a status-1 reply with
                                    // a null or empty result leaves an empty adapter.
                                    mentionUsers.clear();
                                    if (nameInfos != null && nameInfos.size() > 0)
                                        mentionUsers.addAll(nameInfos);

                                    // The adapter gets only usernames, in the same order as
                                    // mentionUsers.
                                    List<String> mentions = new ArrayList<>();
                                    for (int i = 0; i < mentionUsers.size(); i++)
                                        mentions.add(mentionUsers.get(i).getUserName());

                                    mentionAdapter = new SearchAdapter(activity, R.layout.row_search, mentions);
                                    // Each successful load replaces any previous adapter.
                                    etPost.setAdapter(mentionAdapter);
                                } else {
                                    AppUtils.showToast(response.body().getMessage());
                                }
                                // Logged for every status once a body arrives.
                                Log.e("MENTION response 0", response.body().getMessage());
                            } else {
                                Log.e("MENTION UnSuccessful", response.code() + "");
                                AppUtils.showToast(response.code() + "");
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<List<UserNameInfo>>> call, Throwable t) {
                            Log.e("MENTION Fail", t.getMessage() + "");
                            AppUtils.showToast(t.getMessage() + "");
                        }
                    });

        } else
            AppUtils.showNetworkError();
    }

}
