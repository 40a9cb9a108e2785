/*
 * Declares the Retrofit service for the Brarora server. Each method binds one relative path, HTTP
 * verb and body encoding, and returns an unexecuted Call whose body is converted into ApiResponse
 * with the given payload type. Nothing is sent until the caller executes or enqueues that Call.
 * GET methods put parameters in the query string, @FormUrlEncoded POSTs put them in a form body,
 * and @Multipart POSTs send them as separate parts. HashMap parameters let callers pick names at
 * call time, and each key becomes a query, field or part name as given.
 */
package com.brarora.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

import com.brarora.model2.ApiResponse;
import com.brarora.model2.AuthResponse;
import com.brarora.model2.Notification2;
import com.brarora.model2.RetalkUser;
import com.brarora.model2.Talk;
import com.brarora.model2.TalkDetails;
import com.brarora.model2.TalkResponse;
import com.brarora.model2.UserInfo;
import com.brarora.model2.UserNameInfo;
import com.brarora.model2.UserProfile;

import java.util.HashMap;
import java.util.List;

/**
 * Retrofit endpoints of the Brarora server; calls with a bearer parameter pass it as the
 * Authorization header value.
 */
public interface BraroraApi {
    /**
     * Blocked accounts come back as RetalkUser items, the same element type as the follower,
     * following and retalker lists.
     */
    @GET("Account/Blocked")
    public Call<ApiResponse<List<RetalkUser>>> getBlockedAccounts(@Header("Authorization") String bearer);

    /**
     * PageIndex is an int, so it is always sent; for example, page 2 goes out as PageIndex=2.
     */
    @GET("Notification/List")
    public Call<ApiResponse<List<Notification2>>> getNotifications(@Header("Authorization") String bearer, @Query("PageIndex") int pageIndex);

    @FormUrlEncoded
    @POST("Account/SearchUsers")
    public Call<ApiResponse<List<UserInfo>>> searchUsers(@Header("Authorization") String bearer, @Field("SearchText") String text);

    /**
     * Each map entry becomes one form field, and Retrofit throws IllegalArgumentException on a
     * null key or value, so absent settings have to be left out of the map rather than mapped to
     * null.
     */
    @FormUrlEncoded
    @POST("Account/UpdateSettings")
    public Call<ApiResponse<AuthResponse>> updateSettings(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    /**
     * Every PartMap entry becomes a part named by its key; Retrofit adds no part for a null file,
     * so the profile fields can be sent alone.
     */
    @Multipart
    @POST("Account/EditProfile")
    public Call<ApiResponse<AuthResponse>> editProfile(@Header("Authorization") String bearer, @PartMap HashMap<String, RequestBody> fields, @Part MultipartBody.Part file);

    /**
     * signIn, signUp and forgotPassword are the only calls without an Authorization header.
     */
    @FormUrlEncoded
    @POST("Account/Signin")
    public Call<ApiResponse<AuthResponse>> signIn(@FieldMap HashMap<String, String> fields);

    /**
     * Same multipart layout as editProfile but without a bearer; here too a null file part is
     * skipped.
     */
    @Multipart
    @POST("Account/Signup")
    public Call<ApiResponse<AuthResponse>> signUp(@PartMap HashMap<String, RequestBody> fields, @Part MultipartBody.Part file);

    @GET("Account/GetUserDetails")
    public Call<ApiResponse<UserInfo>> getUserDetails(@Header("Authorization") String bearer);

    @GET("Account/UserProfile")
    public Call<ApiResponse<UserProfile>> getUserProfile(@Header("Authorization") String bearer, @Query("UserName") String username);

    @FormUrlEncoded
    @POST("Account/ChangePassword")
    public Call<ApiResponse<Object>> changePassword(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    /**
     * The audio travels as its own part beside the PartMap fields; its part name and media type
     * come from how the caller built the MultipartBody.Part.
     */
    @Multipart
    @POST("Talk/Add")
    public Call<ApiResponse<Object>> addTalk(@Header("Authorization") String bearer, @PartMap HashMap<String, RequestBody> fields, @Part MultipartBody.Part audio);

    @FormUrlEncoded
    @POST("Account/ForgotPassword")
    public Call<ApiResponse<Object>> forgotPassword(@FieldMap HashMap<String, String> fields);

    /**
     * The target is sent in the FollowingUsername field, the same field name unfollow uses.
     */
    @FormUrlEncoded
    @POST("Account/FollowRequest")
    public Call<ApiResponse<Object>> sendFollowRequest(@Header("Authorization") String bearer, @Field("FollowingUsername") String followingUsername);

    @FormUrlEncoded
    @POST("Account/ReviewFollowerRequest")
    public Call<ApiResponse<Object>> reviewFollowerRequest(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Account/UnFollow")
    public Call<ApiResponse<Object>> unfollow(@Header("Authorization") String bearer, @Field("FollowingUsername") String followingUsername);

    /**
     * Paging or filter values come from the map as query keys; a null value makes Retrofit throw
     * before the request is built.
     */
    @GET("Account/Followers")
    public Call<ApiResponse<List<RetalkUser>>> getFollowers(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    @GET("Account/UserMention")
    public Call<ApiResponse<List<UserNameInfo>>> getUserMentions(@Header("Authorization") String bearer, @Query("SearchText") String text);

    @GET("Account/Following")
    public Call<ApiResponse<List<RetalkUser>>> getFollowing(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    /**
     * blockUser and unblockUser both name the target through the BlockedUsername field.
     */
    @FormUrlEncoded
    @POST("Account/Block")
    public Call<ApiResponse<Object>> blockUser(@Header("Authorization") String bearer, @Field("BlockedUsername") String blockedUserName);


    @GET("Talk/Get")
    public Call<ApiResponse<List<Talk>>> getTalks(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    @GET("Talk/GetHashTagTalks")
    public Call<ApiResponse<List<Talk>>> getHashTagTalks(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Account/UnBlock")
    public Call<ApiResponse<Object>> unblockUser(@Header("Authorization") String bearer, @Field("BlockedUsername") String blockedUserName);

    /**
     * Unlike the GET listing calls, talk search sends its criteria as a POSTed form, not as query
     * parameters.
     */
    @FormUrlEncoded
    @POST("Talk/TalkSearch")
    public Call<ApiResponse<List<Talk>>> searchTalks(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Talk/GetRetalksByUsername")
    public Call<ApiResponse<List<RetalkUser>>> getRetalksByUsername(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @GET("Talk/GetUserTalks")
    public Call<ApiResponse<List<Talk>>> getUserTalks(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    /**
     * Although the other Talk/ list calls return lists, this body is read as a single UserProfile.
     */
    @GET("Talk/GetReTalks")
    public Call<ApiResponse<UserProfile>> getReTalks(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    /**
     * Adding, fetching and deleting comments all return TalkDetails.
     */
    @FormUrlEncoded
    @POST("Talk/AddComment")
    public Call<ApiResponse<TalkDetails>> addComment(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @GET("Talk/GetComments")
    public Call<ApiResponse<TalkDetails>> getComments(@Header("Authorization") String bearer, @QueryMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Talk/DeleteComment")
    public Call<ApiResponse<TalkDetails>> deleteComment(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Talk/DeleteTalk")
    public Call<ApiResponse<Object>> deleteTalk(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    /**
     * Retalk, like/unlike and mark-as-listened all answer with a TalkResponse.
     */
    @FormUrlEncoded
    @POST("Talk/SaveAsReTalk")
    public Call<ApiResponse<TalkResponse>> saveAsReTalk(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Talk/LikeUnLike")
    public Call<ApiResponse<TalkResponse>> likeUnlike(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Talk/MarkAsListened")
    public Call<ApiResponse<TalkResponse>> markAsListened(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Talk/Report")
    public Call<ApiResponse<Object>> reportTalk(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);

    @FormUrlEncoded
    @POST("Account/Signout")
    public Call<ApiResponse<Object>> signOut(@Header("Authorization") String bearer, @FieldMap HashMap<String, String> fields);
}
