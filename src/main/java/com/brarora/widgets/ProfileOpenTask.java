/*
 * Loads a user's profile from the API on a background thread and then opens the matching profile
 * screen. The constructor builds the request with the session's access token, doInBackground runs
 * it, and onPostExecute, on the main thread, either starts MyProfileActivity or
 * UserProfileActivity with the loaded profile or shows a toast explaining the failure.
 */
package com.brarora.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import retrofit2.Call;
import retrofit2.Response;

import com.brarora.R;
import com.brarora.activity.profile.MyProfileActivity;
import com.brarora.activity.profile.UserProfileActivity;
import com.brarora.api.BraroraApi;
import com.brarora.core.ApiClient;
import com.brarora.core.AppUtils;
import com.brarora.core.SessionHelper;
import com.brarora.model2.ApiResponse;
import com.brarora.model2.UserProfile;

import java.io.IOException;

public class ProfileOpenTask extends AsyncTask<String, Integer, Response<ApiResponse<UserProfile>>> {
    Call<ApiResponse<UserProfile>> request;
    private Activity activity;
    boolean ownProfile;
    String userName;
    public ProfileOpenTask(Activity activity, boolean ownProfile, String toUserName) {
        this.ownProfile = ownProfile;
        this.activity = activity;
        this.userName = toUserName;
        // Retrofit lets a Call run only once, so each task instance serves a single profile open.
        request=ApiClient.create().create(BraroraApi.class)
                .getUserProfile(SessionHelper.getAccessToken(),toUserName);
    }

    @Override
    protected Response<ApiResponse<UserProfile>> doInBackground(String... params) {
        try {
            // execute() blocks, which is allowed here because doInBackground runs off the main
            // thread; an error HTTP status still returns a Response.
            return request.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null result marks a network failure, which onPostExecute reports as a timeout.
        return null;
    }

    @Override
    protected void onPostExecute(Response<ApiResponse<UserProfile>> result) {
        super.onPostExecute(result);
        if(result!=null && result.body()!=null){
            // status "1" means the profile was loaded
            if (result.body().getStatus().equalsIgnoreCase("1")) {
                Intent intentObj;
                if (ownProfile)intentObj = new Intent(activity, MyProfileActivity.class);
                else intentObj = new Intent(activity, UserProfileActivity.class);
                intentObj.putExtra("UserName", userName);
                intentObj.putExtra("mObject", result.body().getResult());
                activity.startActivity(intentObj);
                // Called right after startActivity so the slide animation applies to this
                // transition.
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.scale_down);
            }else{
                // Any status other than "1" shows the server's own message instead of opening a
                // screen.
                AppUtils.showToast(result.body().getMessage());
            }

        }else if(result!=null){
            // An error HTTP status has no body; its code is shown.
            AppUtils.showToast("" + result.code());
        }else{
            AppUtils.showToast("Request Timeout, Try again later");
        }
    }
}
