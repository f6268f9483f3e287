/*
 * Declares the backend endpoints as a Retrofit interface, so each method only describes a request
 * and returns a Call that the caller must execute or enqueue. Relative paths are resolved against
 * the Retrofit base URL. Most calls take the Authorization value as a raw header string on every
 * call, so no token is held here. Request bodies are the nested HashMaps built by Request, and
 * each response is mapped to the model class named in its Call.
 */
package com.solvelio.android.network;

import com.solvelio.android.model.Activities;
import com.solvelio.android.model.ActivityList;
import com.solvelio.android.model.AppInfo;
import com.solvelio.android.model.BiibEventWrapper;
import com.solvelio.android.model.EventAchievements;
import com.solvelio.android.model.EventChallengeSessionList;
import com.solvelio.android.model.EventList;
import com.solvelio.android.model.GPSInfo;
import com.solvelio.android.model.GPSInfo2;
import com.solvelio.android.model.Gear;
import com.solvelio.android.model.Metric;
import com.solvelio.android.model.MetricList;
import com.solvelio.android.model.Postman;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.RssEntryList;
import com.solvelio.android.model.Session;
import com.solvelio.android.model.StepList;
import com.solvelio.android.model.Support;
import com.solvelio.android.model.SupportApi;
import com.solvelio.android.model.UserEventMembership;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface NeuPlusApi {

    /**
     * This is the only method with a static header; the platform argument becomes the query
     * parameter platform.
     */
    @GET("mobile_app")
    @Headers("Content-Type: application/vnd.api+json")
    Call<AppInfo> getAppInfo(
            @Query("platform") String platform
    );

    @GET
    Call<Postman> getPostmanApi(@Url String url);

    /**
     * The key goes in the x-api-key header rather than in Authorization.
     */
    @GET
    Call<SupportApi> getSupportApiKeys(@Url String url, @Header("x-api-key") String apikey);

    /**
     * Like signUp, socialIdentity and both password reset calls, this sends no Authorization
     * header; its body comes from Request.signInRequest.
     */
    @POST("session")
    Call<Session> signIn(@Body HashMap<String, Object> request);

    /**
     * This uses the same session path as signIn, and only the HTTP verb tells the two apart.
     */
    @DELETE("session")
    Call<Object> signOut(@Header("Authorization") String authToken);

    /**
     * POST starts a reset with only an email, and the PATCH below on the same path completes it
     * with the reset token and the new password.
     */
    @POST("password")
    Call<Session> resetPasswordRequest(@Body HashMap<String, Object> request);

    @PATCH("password")
    Call<Session> resetPassword(@Body HashMap<String, Object> request);

    @POST("signup")
    Call<Session> signUp(@Body HashMap<String, Object> request);

    @POST("social_identities")
    Call<Session> socialIdentity(@Body HashMap<String, Object> request);

    @GET("me/account")
    Call<Session> getAccount(@Header("Authorization") String authToken);

    /**
     * This uses the same path as getAccount, with PATCH and a body from changePasswordRequest.
     */
    @PATCH("me/account")
    Call<Session> changePassword(@Header("Authorization") String authToken, @Body HashMap<String, Object> request);

    /**
     * POST creates the profile and the PUT below replaces it on the same path; the body comes from
     * createProfileRequest.
     */
    @POST("me/profile")
    Call<Profile> createUserProfile(@Header("Authorization") String authToken, @Body HashMap<String, Object> request);

    @PUT("me/profile")
    Call<Profile> updateUserProfile(@Header("Authorization") String authToken, @Body HashMap<String, Object> request);

    @GET("me/profile")
    Call<Profile> showUserProfile(@Header("Authorization") String authToken);

    /**
     * ResponseBody hands back the raw bytes with no model mapping, and the caller must close it.
     */
    @POST("me/mobile_devices")
    Call<ResponseBody> createFCMToken(@Header("Authorization") String authToken, @Body HashMap<String, Object> request);

    /**
     * The guid in the path selects which stored device record is patched.
     */
    @PATCH("me/mobile_devices/{guid}")
    Call<ResponseBody> updateFCMToken(@Header("Authorization") String authToken, @Path("guid") String guid, @Body HashMap<String, Object> request);

    @GET("me/support")
    Call<Support> getSupport(@Header("Authorization") String authToken);

    /**
     * The three deauthorize calls differ only in the provider segment of the path.
     */
    @DELETE("me/coros/deauthorize")
    Call<Session> unlinkCoros(@Header("Authorization") String authToken);

    @DELETE("me/map_my_run/deauthorize")
    Call<Session> unlinkMapMyRun(@Header("Authorization") String authToken);

    @DELETE("me/garmin/deauthorize")
    Call<Session> unlinkGarmin(@Header("Authorization") String authToken);

    /**
     * Only page[size] is sent here, with no page[number].
     */
    @GET("me/events")
    Call<EventList> getEvents(@Header("Authorization") String authToken, @Query("page[size]") int size);

    @GET("me/events/{id}/event_membership")
    Call<UserEventMembership> getEventMembership(@Header("Authorization") String authToken, @Path("id") int id);

    /**
     * The result is a raw ResponseBody rather than a model, so the caller parses it; include names
     * the related records to embed.
     */
    @GET("me/events/{id}/event_team")
    Call<ResponseBody> getEventTeam(
            @Header("Authorization") String authToken,
            @Path("id") int id,
            @Query("include") String relatedModel
    );

    /**
     * The sort string is passed through as the query value unchanged.
     */
    @GET("me/events/{id}/challenges")
    Call<EventChallengeSessionList> getEventChallengeSessions(
            @Header("Authorization") String authToken,
            @Path("id") int id,
            @Query("sort") String sortBy
    );

    @GET("me/events/{id}")
    Call<BiibEventWrapper> getEventSolo(
            @Header("Authorization") String authToken,
            @Path("id") int id,
            @Query("include") String relatedModel
    );

    /**
     * The path is keyed by an activity id, not an event id, and lists events under that activity.
     */
    @GET("me/activities/{id}/events")
    Call<EventList> eligibleEvents(
            @Header("Authorization") String authToken,
            @Path("id") int id,
            @Query("include") String relatedModel
    );

    /**
     * This list is paged with page[number] and page[size]; Retrofit leaves out a query parameter
     * whose value is null, so a null include or sort is simply not sent.
     */
    @GET("me/activities")
    Call<ActivityList> activityList(
            @Header("Authorization") String authToken,
            @Query("include") String relatedModel,
            @Query("page[number]") int pageNo,
            @Query("page[size]") int pageSize,
            @Query("sort") String sortBy
    );

    @GET("me/activities/{id}")
    Call<Activities> getActivity(
            @Header("Authorization") String authToken,
            @Path("id") int id,
            @Query("include") String relatedModels
    );

    /**
     * The activity id is a String here but an int in getActivity and deleteActivity; either way it
     * fills the same path segment.
     */
    @GET("me/activities/{id}/activity_metric")
    Call<Metric> activityMetric(
            @Header("Authorization") String authToken,
            @Path("id") String id
    );

    @POST("me/activities/{id}/activity_metric")
    Call<Metric> addActivityMetric(
            @Header("Authorization") String authToken,
            @Path("id") String id,
            @Body HashMap<String, Object> request
    );

    /**
     * The plural gps_infos path is used for listing and adding, while the singular gps_info path
     * together with gps_id targets one record for update and delete.
     */
    @GET("me/activities/{id}/gps_infos")
    Call<GPSInfo> showGPSInfo(@Header("Authorization") String authToken, @Path("id") String id);

    @PUT("me/activities/{id}/gps_info/{gps_id}")
    Call<GPSInfo> updateGPSInfo(@Header("Authorization") String authToken, @Path("id") String id, @Path("gps_id") String gps_id, @Body HashMap<String, Object> request);

    @DELETE("me/activities/{id}/gps_info/{gps_id}")
    Call<GPSInfo> deleteGPSInfo(@Header("Authorization") String authToken, @Path("id") String id, @Path("gps_id") String gps_id);

    /**
     * Adding returns GPSInfo2, not the GPSInfo type used by the other GPS calls.
     */
    @POST("me/activities/{id}/gps_infos")
    Call<GPSInfo2> addGPSInfo(@Header("Authorization") String authToken, @Path("id") String id, @Body HashMap<String, Object> request);

    @DELETE("me/activities/{id}")
    Call<Activities> deleteActivity(@Header("Authorization") String authToken, @Path("id") int id);


    @PUT("me/activities/{id}/activity_metric")
    Call<Metric> updateActivityMetric(@Header("Authorization") String authToken, @Path("id") String id, @Body HashMap<String, Object> request);

    /**
     * PUT replaces the activity, using a body from updateActivityRequest.
     */
    @PUT("me/activities/{id}")
    Call<Activities> updateActivity(@Header("Authorization") String authToken, @Path("id") String id, @Body HashMap<String, Object> request);

    @DELETE("me/activities/{id}")
    Call<Metric> deleteActivityMetric(@Header("Authorization") String authToken, @Path("id") String id);

    @POST("me/achievements")
    Call<EventAchievements> addEventAchievements(@Header("Authorization") String authToken, @Body HashMap<String, Object> request);

    @GET("me/activity_metric_summaries")
    Call<Metric> userActivitySummary(@Header("Authorization") String authToken, @Query("start_at") String start_date, @Query("end_date") String end_date);

    /**
     * Dates go in filter[from_date] and filter[to_date] as strings, so the caller must format
     * them.
     */
    @GET("me/activity_metrics")
    Call<MetricList> getMetricList(
            @Header("Authorization") String authToken,
            @Query("filter[from_date]") String fromDate,
            @Query("filter[to_date]") String toDate,
            @Query("page[size]") int size
    );

    @POST("me/gears")
    Call<Gear> registerGear(
            @Header("Authorization") String authToken,
            @Body HashMap<String, Object> request
    );

    @POST("me/activities")
    Call<Activities> addActivity(
            @Header("Authorization") String authToken,
            @Body HashMap<String, Object> request
    );

    @GET("me/rss/entries")
    Call<RssEntryList> rssEntryList(@Header("Authorization") String authToken);

    /**
     * The body from addStepsRequest carries all the step records in one list.
     */
    @POST("me/steps")
    Call<ResponseBody> addSteps(
            @Header("Authorization") String authToken,
            @Body HashMap<String, Object> request
    );

    /**
     * Paging uses page[number] and page[size], and the result is ordered by the sort key.
     */
    @GET("me/steps")
    Call<StepList> getSteps(
            @Header("Authorization") String authToken,
            @Query("page[number]") int page,
            @Query("page[size]") int size,
            @Query("sort") String sort
    );
}
