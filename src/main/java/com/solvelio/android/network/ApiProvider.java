/*
 * Gives the app one shared gateway to its REST backend: a Retrofit interface built lazily over
 * OkHttp, plus one wrapper method per endpoint that turns each HTTP call into a success or failure
 * callback. Most wrappers follow the same path. They optionally show a shared modal progress
 * dialog and enqueue the call. On the main-thread callback they hide the dialog, read any error
 * body into a JSONObject and let isRequestFailure raise the matching alert for 400, 401, 404 and
 * 422, then hand the parsed body or a failure to the caller's completion. Transport errors mostly
 * reach onFailure with status 408, after a timeout toast, a retry prompt that re-invokes the same
 * wrapper with the same arguments, or a generic alert, depending on the wrapper. Some successful
 * results are also stored through SessionManager, ProfileManager or MetricManager before the
 * completion runs, and the progress dialog and cached Retrofit interface are instance state that
 * all wrappers share through the singleton.
 */
package com.solvelio.android.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.solvelio.android.R;
import com.solvelio.android.helper.ImpersonationUtil;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.MDSUtilities.RetryCallback;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.ActivityList;
import com.solvelio.android.model.AppInfo;
import com.solvelio.android.model.BiibEventWrapper;
import com.solvelio.android.model.EventAchievements;
import com.solvelio.android.model.EventChallengeSessionList;
import com.solvelio.android.model.EventList;
import com.solvelio.android.model.EventTeam;
import com.solvelio.android.model.GPSInfo;
import com.solvelio.android.model.GPSInfo2;
import com.solvelio.android.model.Gear;
import com.solvelio.android.model.Metric;
import com.solvelio.android.model.MetricList;
import com.solvelio.android.model.MetricManager;
import com.solvelio.android.model.Postman;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.ProfileManager;
import com.solvelio.android.model.RssEntryList;
import com.solvelio.android.model.Session;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.model.StepAttributes;
import com.solvelio.android.model.StepList;
import com.solvelio.android.model.StravaAuthorizeResponse;
import com.solvelio.android.model.Support;
import com.solvelio.android.model.SupportApi;
import com.solvelio.android.model.UserEventMembership;
import com.solvelio.android.ui.login.IntroActivity;
import com.google.gson.Gson;
import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Holds network state (the cached Retrofit interface) and UI state (the progress dialog) together.
 * Response callbacks touch that dialog on the main thread because getNeuPlusApi installs a
 * main-looper executor, so wrappers that show the dialog should also be started from the UI
 * thread, where Android requires dialogs to be shown.
 */
public class ApiProvider {
    /**
     * Created on first use by getSharedInstance and then kept; the URL and session fields below
     * are evaluated once, while that single instance is being constructed.
     */
    private static ApiProvider sharedInstance;

    /**
     * The one dialog all wrappers share. showLoading only creates a new one while this is null,
     * and the dismiss paths reset it. With two requests in flight, the first response to arrive
     * hides the dialog for both, and the second request then finishes with no dialog on screen.
     */
    private ProgressDialog progressDialog;
    /**
     * Retrofit proxy cached after the first getNeuPlusApi call. Null means the next request builds
     * it, and setNeuPlusApi can swap in another implementation of the interface, which every
     * wrapper then uses.
     */
    private NeuPlusApi neuPlusApi;
    /**
     * Base URL for every endpoint of the cached proxy. It ends in a slash because Retrofit rejects
     * base URLs without one. Reassigning this public field after the proxy exists has no effect,
     * since the proxy keeps the URL it was built with.
     */
    public String BASE_URL = serverUrl("https://api.example/api/v1/");
    /**
     * Passed as an argument to getPostmanApi by getPostman instead of being resolved here against
     * BASE_URL; the serverUrl override rewrites its scheme and host in the same way as it does for
     * BASE_URL.
     */
    public String POSTMAN_URL = serverUrl("https://mock-api.example/api/v1/postman");
    /**
     * Passed with the caller's API key to getSupportApiKeys in getSupportApi; like the other two
     * URLs, its host follows solvelio.server.url when that property is set at construction time.
     */
    public String SUPPORT_API_URL = serverUrl("https://support-mock.example/v1/me/support_api");

    /**
     * With the system property solvelio.server.url set (a base URL such as http://127.0.0.1:8080),
     * the URL keeps its path on that server; unset, it stays as given.
     */
    private static String serverUrl(String url) {
        // The property is read each time a field initializer calls this, which happens only while
        // the singleton is constructed; setting it afterwards does not move URLs that already
        // exist.
        String server = System.getProperty("solvelio.server.url");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server.replaceAll("/+$", ""));
    }

    /**
     * Copied from the current session when the singleton is built, so SessionManager must already
     * hold a session with data and attributes at that moment. Later sign-ins do not refresh it,
     * whereas Authorization asks SessionManager afresh on every request.
     */
    private String token = SessionManager.getSharedInstance().currentSession.data.attributes.auth_token;
    /**
     * Captured at construction, just like token. The email parameters of signUp, signIn,
     * resetPasswordRequest and resetPassword shadow this field inside those methods, so their
     * requests use the caller's value.
     */
    private String email = SessionManager.getSharedInstance().currentSession.data.attributes.email;
    private static final String TAG = "Api Provider";


    /**
     * Page size sent by activityList, getMetricList and getSteps, so each of those requests
     * returns at most 500 records.
     */
    private static final int LIMIT = 500;

    /**
     * Serialises Profile and Metric objects into the JSON strings handed to ProfileManager and
     * MetricManager next to the objects themselves; Retrofit's converter parses responses with its
     * own separate Gson instance.
     */
    private Gson gson = new Gson();

    /**
     * Creates the singleton on the first call and returns the same one afterwards; that first call
     * also runs the field initializers above, including the system property and session lookups.
     */
    public static ApiProvider getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ApiProvider();
        }
        return sharedInstance;
    }

    /**
     * Builds an OkHttp builder on every call but turns it into a Retrofit proxy only when none is
     * cached. The context given on the first call is therefore the one CustomTrust and
     * ConnectivityInterceptor keep; later contexts only feed a builder that is thrown away.
     */
    public NeuPlusApi getNeuPlusApi(Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs each request's method and URL and each response's code, duration and size,
        // without headers or bodies.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        //OKHttpClient
        OkHttpClient okHttpClient = new CustomTrust(context).getClient();
        //Fallback
        if (okHttpClient == null) {
            // A default client for when CustomTrust returns none, so requests still run with
            // OkHttp's default trust settings; the builder below then adjusts its timeouts and
            // interceptors.
            okHttpClient = new OkHttpClient();
        }
        SocketFactory dsf = new DelegatingSocketFactory(SocketFactory.getDefault());
        // newBuilder keeps the base client's settings, connection pool and existing interceptors;
        // only read and write timeouts are set here, so the connect timeout stays as the base
        // client had it. Application interceptors run in the order added, before the network
        // interceptor, which sees each request only once a connection exists. The first
        // interceptor is configured with a version header whose literal also appears in the device
        // registration bodies below.
        OkHttpClient.Builder builder = okHttpClient.newBuilder()

                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor.Builder()
                        .loggable(false)
                        .setLevel(Level.BASIC)
                        .log(Log.INFO)
                        .request("Request")
                        .response("Response")
                        .addHeader("version", "1.29.4")
                        .build())
                .addInterceptor(new ConnectivityInterceptor(context))
                .addNetworkInterceptor(logging);

        // The cache check comes after the builder is made, so the interceptors and timeouts above
        // take effect only on the first call, or on the first call after setNeuPlusApi(null).
        if (neuPlusApi == null) {
            // GsonConverterFactory.create() with no argument parses bodies with a fresh default
            // Gson, separate from the gson field. The base URL must end in a slash or Retrofit
            // throws here.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks on the main thread, as Retrofit does by itself only on Android's own VM.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();

            // Each interface method returns a new Call, which can be enqueued or executed only
            // once; the retry paths below therefore start over through the wrapper, which builds a
            // fresh Call.
            neuPlusApi = retrofit.create(NeuPlusApi.class);
        }

        return neuPlusApi;
    }

    /**
     * Replaces the cached proxy. Passing null makes the next getNeuPlusApi build a new one, bound
     * to the context of that call.
     */
    public void setNeuPlusApi(NeuPlusApi neuPlusApi) {
        this.neuPlusApi = neuPlusApi;
    }

    /**
     * Shows the shared non-cancelable dialog for a request. The context is cast to Activity, so
     * callers pass an Activity or null; a null context or a finishing activity gets no dialog, and
     * the request proceeds without it.
     */
    public void showLoading(Context context) {
        // Clears any dialog left by an earlier request first; without this step, the null check
        // below would keep the old dialog and skip creating the new one.
        hideLoading(context);
        try {
            if (progressDialog == null && context != null && !((Activity) context).isFinishing()) {
                progressDialog = new ProgressDialog(context, R.style.AlertDialogCustom);
                progressDialog.setMessage(context.getString(R.string.all_default_loading));
                // Back presses and outside taps cannot close the dialog; it goes away only through
                // hideLoading or when its activity's window is torn down.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (WindowManager.BadTokenException exception) {
            // Showing a window for an activity whose window token is no longer valid throws
            // BadTokenException. It is logged at debug level and the request goes on regardless.
            Timber.d(exception);
        }
    }

    /**
     * Dismisses the shared dialog only when given an Activity that is not finishing; any other
     * context, including null or an application context, leaves the dialog exactly as it is.
     */
    public void hideLoading(Context context) {
        try {
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                dismissProgressDialog();
            }
        } catch (WindowManager.BadTokenException exception) {
            Timber.d(exception);
        }
    }

    /**
     * Closes the dialog only while it is showing, then drops the reference on every branch, so the
     * next showLoading can create a fresh one.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // A dialog built with a theme wraps its context in a ContextThemeWrapper, so
            // getBaseContext unwraps it to reach the Activity that owns the dialog's window.
            Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {

                // isDestroyed exists only from API 17, so older devices fall back to checking
                // isFinishing alone; dismissing a dialog whose activity has been destroyed can
                // throw.
                if (Build.VERSION.SDK_INT >= 17) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dismissWithTryCatch();
                    }
                } else {
                    if (!((Activity) context).isFinishing()) {
                        dismissWithTryCatch();
                    }
                }
            } else
                dismissWithTryCatch();

            // The reference is dropped even when dismissal was skipped because the activity is
            // finishing or destroyed, so the next showLoading starts fresh instead of waiting on
            // that old dialog.
            progressDialog = null;
        }
    }

    /**
     * dismiss throws IllegalArgumentException when the dialog's view is no longer attached to the
     * window manager. That case is swallowed, and the finally block clears the field either way.
     */
    private void dismissWithTryCatch() {
        try {
            progressDialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Header value for authorized requests. It is fetched from SessionManager on each call, so it
     * follows the latest session, and the wrappers call it just before building each Call.
     */
    public static String Authorization(Context context) {
        return SessionManager.getSharedInstance().getAuthorization(context);
    }

    /**
     * Shows the matching alert for a failed response.
     *
     * @param statusCode
     * @param responseObject
     * @return true when the response counts as a failure
     */
    private boolean isRequestFailure(Context context, int statusCode, JSONObject responseObject) {
        StringBuilder errorMessage = new StringBuilder();

        // 400 and 404 share one generic alert, with the status code and parsed body logged at
        // debug level.
        if (statusCode == 400 || statusCode == 404) {
            Timber.d("Response code: %s", String.valueOf(statusCode));
            // responseObject is the parsed error body, or an empty object when no body came or it
            // was not JSON, so this may log {}.
            Timber.d("Response: %s", responseObject.toString());

            // The alert is raised here, so callers that get true only forward the failure to their
            // completion without showing a second alert.
            MDSUtilities.showGenericResultUnsuccessfulAlert(context);
            return true;
        } else if (statusCode == 422) {
            // For 422 the body is read as an errors array whose entries hold an optional source
            // object with a pointer and a detail text. Each entry becomes one line of the alert.
            JSONArray jsonArray = responseObject.optJSONArray("errors");

            if (jsonArray != null) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    Timber.d("Request unsuccessful, error: %s", jsonArray.optJSONObject(i).toString());
                    JSONObject source = jsonArray.optJSONObject(i).optJSONObject("source");
                    // Example: an entry with pointer /data/attributes/email and detail has already
                    // been taken adds the line /data/attributes/email has already been taken.
                    // Without a source object, the line starts with the separating space.
                    errorMessage.append(source != null ? source.optString("pointer") : "")
                            .append(" ")
                            .append(jsonArray.optJSONObject(i).optString("detail"))
                            .append("\n");

                }

                // Every entry appends at least a space and a newline, so the message is empty only
                // when the array has no entries; in that case the generic alert shows instead.
                if (!"".equals(errorMessage.toString())) {
                    MDSUtilities.showGenericAlert(context, "", errorMessage.toString());
                } else {
                    MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                }
            }
            // A 422 whose body has no errors array still counts as a failure but shows no alert at
            // all.
            return true;
        } else if (statusCode == 401) {
            // 401 shows a one-button dialog. The session ends only when the user presses OK, while
            // the caller receives true at once and reports its failure right away.
            MDSUtilities.showGenericAlert(context,
                    context.getString(R.string.dialog_title_unauthorized),
                    context.getString(R.string.dialog_message_unauthorized),
                    context.getString(R.string.all_ok),
                    new DialogInterface.OnClickListener() {
                        // Runs on the main thread when OK is tapped, using the context given to
                        // isRequestFailure, so that context must still be able to start an
                        // activity by then.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utilities.logoutMobile(context);
                            Intent introIntent = new Intent(context, IntroActivity.class);
                            // NEW_TASK lets the intro screen start from a non-Activity context,
                            // and CLEAR_TOP closes any screens sitting above an existing intro
                            // screen in its task.
                            introIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(introIntent);
                        }
                    }, null, null);
            return true;
        }

        // Every other code returns false, 2xx and 5xx alike. Callers that then test the body get
        // null from Retrofit for any non-2xx reply, so in those wrappers a 500 ends up as the Body
        // is null failure with status 500.
        return false;
    }

    /**
     * Shared failure half of every completion interface. isFailure is TRUE for transport failures
     * and FALSE when the server answered. statusCode is the HTTP code or a fixed 408, with 500 in
     * one branch of showUserProfile. message holds the error body as JSON text, a fixed phrase
     * such as Body is null, or a throwable's message, which may be null.
     */
    private interface APIBaseInterface {

        void onFailure(Boolean isFailure, Integer statusCode, String message);
    }

    /**
     * Used when the caller needs only the outcome; wrappers taking it may still store the response
     * first, as signIn stores the session before onSuccess.
     */
    public interface APICompletionGeneral extends APIBaseInterface {

        void onSuccess();
    }

    /**
     * showUserProfile passes in the profile it has just stored through ProfileManager.
     */
    public interface APICompletionProfile extends APIBaseInterface {

        void onSuccess(Profile profile);
    }

    /**
     * Completion for addActivity, which hands over the created Activities record unchanged.
     */
    public interface APICompletionActivities extends APIBaseInterface {

        void onSuccess(Activities activities);
    }

    /**
     * Shared by userActivitySummary and activityMetric; activityMetric can deliver null here when
     * a 2xx reply has no body.
     */
    public interface APICompletionMetric extends APIBaseInterface {

        void onSuccess(Metric metric);
    }

    /**
     * Used by both showGPSInfo and the blocking showGPSInfoSync; the latter calls it on whatever
     * thread ran the request.
     */
    public interface APICompletionGPS extends APIBaseInterface {

        void onSuccess(GPSInfo gpsInfo);
    }

    /**
     * activityList's result: one page of up to LIMIT records.
     */
    public interface APICompletionActivityList extends APIBaseInterface {

        void onSuccess(ActivityList activityList);
    }

    /**
     * Same shape as APICompletionActivities; getActivity uses this one for a fetched record.
     */
    public interface APICompletionActivity extends APIBaseInterface {

        void onSuccess(Activities activitiesList);
    }

    /**
     * Shared by getEligibleEvents and getEvents.
     */
    public interface APICompletionEventList extends APIBaseInterface {

        void onSuccess(EventList eventList);
    }

    public interface APICompletionMetricList extends APIBaseInterface {

        void onSuccess(MetricList metricList);
    }

    public interface APICompletionEventSolo extends APIBaseInterface {

        void onSuccess(BiibEventWrapper biibEvent);
    }

    /**
     * getEventTeam builds its EventTeam from raw data and included JSON rather than through Gson.
     */
    public interface APICompletionEventTeam extends APIBaseInterface {

        void onSuccess(EventTeam eventTeam);
    }

    /**
     * getEventChallengeSessions fills this after requesting start_at as the sort key.
     */
    public interface APICompletionEventChallengeSession extends APIBaseInterface {

        void onSuccess(EventChallengeSessionList eventChallengeSessionList);
    }

    public interface APICompletionEventMembership extends APIBaseInterface {

        void onSuccess(UserEventMembership userEventMembership);
    }

    public interface APICompletionAppInfo extends APIBaseInterface {

        void onSuccess(AppInfo appInfo);
    }

    public interface APICompletionRssEntryList extends APIBaseInterface {

        void onSuccess(RssEntryList rssEntryList);
    }

    public interface APICompletionPostmanApi extends APIBaseInterface {

        void onSuccess(Postman postman);
    }

    public interface APICompletionSupport extends APIBaseInterface {
        void onSuccess(Support support);
    }

    /**
     * getSupportApi's result, fetched from SUPPORT_API_URL with a key the caller supplies.
     */
    public interface APICompletionSupportApi extends APIBaseInterface {
        void onSuccess(SupportApi supportApi);
    }

    public interface APICompletionStravaAuthorizeLink extends APIBaseInterface {
        void onSuccess(StravaAuthorizeResponse res);
    }

    /**
     * getSteps hands over one page of step records through this.
     */
    public interface APICompletionStep extends APIBaseInterface {
        void onSuccess(StepList stepList);
    }

    /**
     * Registers an account and, on success, makes the returned Session current. It always shows
     * the loading dialog, takes no showLoading flag, and sends no Authorization header.
     */
    public void signUp(final Context context,
                       final String email,
                       final String password,
                       final String confirmPassword,
                       final String loginVia,
                       final APICompletionGeneral completion) {
        showLoading(context);

        // Request builds the body map from the three credentials; loginVia is not sent and is used
        // only when the returned session is stored.
        HashMap<String, Object> parameters = Request.getSharedInstance().signUpRequest(email, password, confirmPassword);

        Call<Session> signUp = getNeuPlusApi(context).signUp(parameters);

        // enqueue runs the request on OkHttp's dispatcher threads; both callbacks below come back
        // on the main thread through the executor set in getNeuPlusApi.
        signUp.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                // Hiding first means every branch below leaves the dialog closed, whatever the
                // outcome.
                hideLoading(context);
                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                // errorBody is non-null only for non-2xx replies and can be read only once, so it
                // is parsed here into jsonObject, which serves both isRequestFailure and the
                // failure message.
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        // A body that is not JSON, such as an HTML error page, throws here; the
                        // exception is printed and jsonObject stays empty.
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Trace: if the server answers with 422 and an errors array, isRequestFailure
                // shows the listed errors and returns true, and the else branch reports FALSE, 422
                // and the error JSON.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        SessionManager.getSharedInstance()
                                .createNewCurrentSession(context, session, loginVia);
                        completion.onSuccess();
                    } else {
                        // A 2xx reply without a body is treated as a failure, with an alert and
                        // the message Body is null.
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    // isRequestFailure has already shown any alert; the caller gets the error body
                    // as JSON text, or {} when none could be parsed.
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                // Logged only when a message exists, because getMessage can return null.
                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // Only a message equal to timeout, in any letter case, takes this branch; a
                // message such as connect timed out falls through to the later branches.
                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    // PromptAndRetry casts the context to Activity. On retry, the whole signUp
                    // runs again with the same arguments, so a new dialog and a new Call are made.
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The same completion object is passed on, so it can hear from both
                            // this attempt and the retried one.
                            signUp(context, email, password, confirmPassword, loginVia, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                }

                // The failure is reported at once, even while the retry prompt is open; if the
                // user retries, the same completion later also hears that call's outcome.
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Signs in with email and password. The returned session passes through
     * ImpersonationUtil.impersonate before it becomes the current session under loginVia.
     */
    public void signIn(final Context context,
                       final String email,
                       final String password,
                       final String loginVia,
                       final APICompletionGeneral completion) {
        showLoading(context);

        // Only email and password go into the body, and signIn sends no Authorization header.
        HashMap<String, Object> parameters = Request.getSharedInstance().signInRequest(email,
                password);

        Call<Session> signIn = getNeuPlusApi(context).signIn(parameters);

        signIn.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Trace for a 401 reply: the unauthorized dialog opens, pressing OK logs out and
                // launches the intro screen, and the completion hears FALSE, 401 and the error
                // JSON without waiting for the tap.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        // What gets stored is the value impersonate returns, which need not be the
                        // object the server sent.
                        session = ImpersonationUtil.impersonate(session);

                        SessionManager.getSharedInstance()
                                .createNewCurrentSession(context, session, loginVia);
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    // Retrying repeats signIn with the same credentials, loginVia and completion.
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            signIn(context, email, password, loginVia, completion);
                        }
                    });
                } else {
                    completion.onFailure(Boolean.TRUE, 408, t.getMessage());
                }
            }
        });
    }

    /**
     * Ends the session on the server using the current Authorization header; this method itself
     * does not change the locally stored session.
     */
    public void signOut(final Context context,
                        final APICompletionGeneral completion) {
        showLoading(context);

        // The reply is declared as Object, so any JSON body at all counts as present.
        Call<Object> signOut = getNeuPlusApi(context).signOut(Authorization(context));

        signOut.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();

                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A 401 here opens the same log-out dialog that every wrapper routed through
                // isRequestFailure shows.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    // A 2xx reply without content, such as 204, has a null body in Retrofit and
                    // reaches the Body is null branch.
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            signOut(context, completion);
                        }
                    });
                } else {
                    // Other throwables show their own message in an alert with an empty title;
                    // that message may be null.
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Refreshes the current session from the server without showing a dialog. currentSession
     * supplies one attribute that is copied onto the fresh session, so it and its data and
     * attributes must be non-null.
     */
    public void getAccount(final Context context,
                           final Session currentSession,
                           final APICompletionGeneral completion) {
        Call<Session> getAccount = getNeuPlusApi(context).getAccount(Authorization(context));

        getAccount.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Trace for a 401 reply: the log-out dialog appears even though this method opened
                // no loading dialog.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        // The fresh session goes through impersonate, as in signIn, before
                        // anything is copied onto it.
                        session = ImpersonationUtil.impersonate(session);

                        if (session != null) {
                            // Keeps the flag from the session the caller already holds, so the
                            // refresh does not replace it with the server's value. The copy is
                            // skipped when impersonate returns null.
                            session.data.attributes.connectedToGfit = currentSession.data.attributes.connectedToGfit;
                        }

                        // updateSessionParam stores the refreshed session; the sign-in paths use
                        // createNewCurrentSession instead, which also takes a login method.
                        SessionManager.getSharedInstance()
                                .updateSessionParam(context, session);
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                // This method opened no dialog, so this call only closes a dialog left by another
                // request on the same Activity.
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry passes the same currentSession, so the copied attribute
                            // still comes from the original snapshot.
                            getAccount(context, currentSession, completion);
                        }
                    });
                } else {
                    completion.onFailure(Boolean.TRUE, 408, t.getMessage());
                }
            }
        });
    }

    /**
     * Asks the server to start a password reset for email. It does not use isRequestFailure: 404
     * gets a dedicated message, and every other code is judged only by isSuccessful.
     */
    public void resetPasswordRequest(final Context context,
                                     final boolean showLoading,
                                     final String email,
                                     final APICompletionGeneral completion) {
        // The showLoading flag decides only whether the dialog opens; both callbacks still call
        // hideLoading, which closes any dialog that is up on a live Activity.
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().createPasswordResetRequest(
                email);

        Call<Session> resetPasswordRequest = getNeuPlusApi(context).resetPasswordRequest(parameters);

        resetPasswordRequest.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (statusCode == 404) {
                    // The string resource is used as a format with the email as its only argument,
                    // so the alert names the address that was not found.
                    MDSUtilities.showGenericAlert(context, "", String.format(context.getString(R.string.password_reset_account_not_exist), email));
                    completion.onFailure(Boolean.FALSE, statusCode, "Not found");
                } else {
                    // Any 2xx counts as success here, even with no body. Codes 401 and 422 get
                    // only the generic alert, not the special handling isRequestFailure gives them
                    // elsewhere.
                    if (response.isSuccessful()) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        // Non-2xx replies other than 404 are reported with their real status code
                        // but the fixed message Body is null.
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            resetPasswordRequest(context, showLoading, email, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Completes a reset with the emailed token and the new password pair. The token and email
     * parameters shadow the fields of the same name, so the body uses the caller's values.
     */
    public void resetPassword(final Context context,
                              final boolean showLoading,
                              final String email,
                              final String token,
                              final String password,
                              final String confirmPassword,
                              final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().resetPasswordRequest(email,
                token,
                password,
                confirmPassword);

        // Sent without an Authorization header; the reset token travels inside the body instead.
        Call<Session> resetPassword = getNeuPlusApi(context).resetPassword(parameters);

        resetPassword.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    // Success needs a parsed body, but the Session it carries is not stored
                    // anywhere.
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry replays the same token and passwords along with the same
                            // completion.
                            resetPassword(context,
                                    showLoading,
                                    email,
                                    token,
                                    password,
                                    confirmPassword,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }


                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Changes the signed-in user's password. The body holds the current password and the new pair,
     * and the request carries the Authorization header.
     */
    public void changePassword(final Context context,
                               final boolean showLoading,
                               final String currentPassword,
                               final String newPassword,
                               final String confirmPassword,
                               final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().changePasswordRequest(
                currentPassword,
                newPassword,
                confirmPassword);

        Call<Session> changePassword = getNeuPlusApi(context).changePassword(Authorization(context),
                parameters);

        changePassword.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A 401 here also triggers the log-out dialog from isRequestFailure, as for any
                // authorized wrapper.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        // The returned Session is only checked for presence, not stored.
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            changePassword(context,
                                    showLoading,
                                    currentPassword,
                                    newPassword,
                                    confirmPassword,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Exchanges an access token, uid and provider for a Session. provider goes into the body and
     * is also stored as the login method through createNewCurrentSession.
     */
    public void socialLogin(final Context context,
                            final boolean showLoading,
                            final String accessToken,
                            final String uid,
                            final String provider,
                            final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().socialIdentityRequest(
                accessToken,
                uid,
                provider);

        Call<Session> socialIdentity = getNeuPlusApi(context).socialIdentity(parameters);

        socialIdentity.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        // impersonate runs on this session too before it is stored, matching
                        // signIn.
                        session = ImpersonationUtil.impersonate(session);

                        SessionManager.getSharedInstance()
                                .createNewCurrentSession(context, session, provider);
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            socialLogin(context,
                                    showLoading,
                                    accessToken,
                                    uid,
                                    provider,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Creates the profile from the form fields and, on success, stores the returned profile with
     * its JSON through ProfileManager. imageUrl is sent as given, while updateUserProfile encodes
     * a Bitmap instead.
     */
    public void createUserProfile(final Context context,
                                  final boolean showLoading,
                                  final String firstName,
                                  final String lastName,
                                  final String street,
                                  final String city,
                                  final String postCode,
                                  final String country,
                                  final String gender,
                                  final String dob,
                                  final String imageUrl,
                                  final String height,
                                  final String weight,
                                  final String timezone,
                                  final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        // The argument after weight is the fixed value 1 for every call from this method and from
        // updateUserProfile.
        HashMap<String, Object> parameters = Request.getSharedInstance().createProfileRequest(firstName,
                lastName,
                street,
                city,
                postCode,
                country,
                gender,
                dob,
                imageUrl,
                height,
                weight,
                1,
                timezone);

        Call<Profile> createUserProfile = getNeuPlusApi(context).createUserProfile(
                Authorization(context),
                parameters);

        createUserProfile.enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(@NonNull Call<Profile> call, @NonNull Response<Profile> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A 422 lists each rejected field by its pointer in the alert, which is how form
                // errors from this request reach the user.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Profile profile = response.body();
                        // Serialising with the gson field gives ProfileManager a JSON copy to keep
                        // along with the object.
                        ProfileManager.getSharedInstance()
                                .createNewProfile(context, profile, gson.toJson(profile));
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Profile> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    // Every form value and the same completion are replayed when the user retries.
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            createUserProfile(context,
                                    showLoading,
                                    firstName,
                                    lastName,
                                    street,
                                    city,
                                    postCode,
                                    country,
                                    gender,
                                    dob,
                                    imageUrl,
                                    height,
                                    weight,
                                    timezone,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Updates the profile through the same body builder as createUserProfile, but takes the
     * picture as a Bitmap, and stores the server's reply through ProfileManager exactly as
     * creation does.
     */
    public void updateUserProfile(final Context context,
                                  final boolean showLoading,
                                  final String firstName,
                                  final String lastName,
                                  final String street,
                                  final String city,
                                  final String postCode,
                                  final String country,
                                  final String gender,
                                  final String dob,
                                  final Bitmap profileImage,
                                  final String height,
                                  final String weight,
                                  final String timezone,
                                  final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        // With no bitmap, the avatar stays the empty string, which still fills the image slot of
        // the body.
        String avatar = "";
        if (profileImage != null) {
            // Base64 encoding runs synchronously on the calling thread before the request is
            // built; the retry below encodes the same bitmap again.
            avatar = MDSUtilities.encodeBitmapToBase64(profileImage, true);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().createProfileRequest(firstName,
                lastName,
                street,
                city,
                postCode,
                country,
                gender,
                dob,
                avatar,
                height,
                weight,
                1,
                timezone);

        Call<Profile> createUserProfile = getNeuPlusApi(context).updateUserProfile(Authorization(
                context), parameters);

        createUserProfile.enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(@NonNull Call<Profile> call, @NonNull Response<Profile> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Status handling and storage match createUserProfile, so a 422 again lists the
                // rejected fields by pointer.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Profile profile = response.body();
                        ProfileManager.getSharedInstance()
                                .createNewProfile(context, profile, gson.toJson(profile));
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Profile> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            updateUserProfile(context,
                                    showLoading,
                                    firstName,
                                    lastName,
                                    street,
                                    city,
                                    postCode,
                                    country,
                                    gender,
                                    dob,
                                    profileImage,
                                    height,
                                    weight,
                                    timezone,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches the signed-in user's profile, stores it with its JSON through ProfileManager, and
     * passes it on. Its transport-failure path differs from its neighbours: there is no retry
     * prompt and no generic alert.
     */
    public void showUserProfile(final Context context,
                                final boolean showLoading,
                                final APICompletionProfile completion) {
        if (showLoading) {
            showLoading(context);
        }

        // Logs only whether a token string is saved under the key token, never the value.
        Timber.d("AuthToken present: %s", SPManager.getString(context, "token") != null);
        Call<Profile> showUserProfile = getNeuPlusApi(context).showUserProfile(Authorization(context));

        showUserProfile.enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(@NonNull Call<Profile> call, @NonNull Response<Profile> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Storage happens before onSuccess, so the completion sees ProfileManager already
                // holding this profile.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Profile profile = response.body();
                        ProfileManager.getSharedInstance()
                                .createNewProfile(context, profile, gson.toJson(profile));
                        completion.onSuccess(profile);
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Profile> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                    // A timeout shows the toast and reports 408.
                    completion.onFailure(Boolean.TRUE, 408, t.getMessage());
                } else {
                    // Every other throwable, a connectivity failure included, is reported as 500
                    // with no dialog or toast.
                    completion.onFailure(Boolean.TRUE, 500, t.getMessage());
                }
            }
        });
    }

    /**
     * Registers a device by its class and MAC address for the signed-in user; the returned Gear
     * only has to be present for success and is not kept.
     */
    public void registerGear(final Context context,
                             final boolean showLoading,
                             final String deviceClass,
                             final String macAddress,
                             final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().registerGearRequest(
                deviceClass,
                macAddress);

        Call<Gear> registerGear = getNeuPlusApi(context).registerGear(Authorization(context),
                parameters);

        registerGear.enqueue(new Callback<Gear>() {
            @Override
            public void onResponse(@NonNull Call<Gear> call, @NonNull Response<Gear> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A 404 here shows the generic unsuccessful alert, like any other 404 routed
                // through isRequestFailure.
                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Gear> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            registerGear(context,
                                    showLoading,
                                    deviceClass,
                                    macAddress,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches the summary metric between start_at and end_at, passed through as strings. It makes
     * the result the current metric in MetricManager together with its JSON, then returns it.
     */
    public void userActivitySummary(final Context context,
                                    final boolean showLoading,
                                    final String start_at,
                                    final String end_at,
                                    final APICompletionMetric completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Metric> userActivitySummary = getNeuPlusApi(context).userActivitySummary(Authorization(
                context), start_at, end_at);

        userActivitySummary.enqueue(new Callback<Metric>() {
            @Override
            public void onResponse(@NonNull Call<Metric> call, @NonNull Response<Metric> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Metric metric = response.body();
                        // Stored before the completion runs, so code reading MetricManager from
                        // inside onSuccess already sees the new value.
                        MetricManager.getSharedInstance()
                                .updateCurrentMetric(context, metric, gson.toJson(metric));
                        completion.onSuccess(metric);
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Metric> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry reuses the same date strings, so the requested range does
                            // not move with the clock.
                            userActivitySummary(context, showLoading, start_at, end_at, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Loads one page of activities, newest first, with each activity's metric included. pages is
     * the page number sent to the server, and each page holds at most LIMIT records.
     */
    public void activityList(final Context context,
                             final boolean showLoading,
                             final int pages,
                             final APICompletionActivityList completion) {
        if (showLoading) {
            showLoading(context);
        }

        // -created_at asks for descending creation time, and activity_metric names the related
        // records to include.
        Call<ActivityList> activityList = getNeuPlusApi(context).activityList(
                Authorization(context),
                "activity_metric",
                pages,
                LIMIT,
                "-created_at");

        activityList.enqueue(new Callback<ActivityList>() {
            @Override
            public void onResponse(@NonNull Call<ActivityList> call, @NonNull Response<ActivityList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        ActivityList activityList = response.body();
                        completion.onSuccess(activityList);
                    } else {
                        // A missing body fails without an alert, unlike most wrappers.
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ActivityList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // Transport failures show nothing to the user here; the caller gets 408 and
                // decides what to display.
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Loads one page of eligible events with event_memberships included; page is passed straight
     * through.
     */
    public void getEligibleEvents(final Context context,
                                  final boolean showLoading,
                                  final int page,
                                  final APICompletionEventList completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<EventList> activityList = getNeuPlusApi(context).eligibleEvents(
                Authorization(context),
                page,
                "event_memberships");

        activityList.enqueue(new Callback<EventList>() {
            @Override
            public void onResponse(@NonNull Call<EventList> call, @NonNull Response<EventList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        EventList activityList = response.body();
                        completion.onSuccess(activityList);
                    } else {
                        // Neither a missing body nor a transport failure shows any UI in this
                        // method; both only reach the completion.
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches one activity by numeric id with its metric included, handing the parsed record to
     * the completion without storing it.
     */
    public void getActivity(final Context context,
                            final boolean showLoading,
                            final int activityId,
                            final APICompletionActivity completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Activities> activity = getNeuPlusApi(context).getActivity(Authorization(context),
                activityId,
                "activity_metric");

        activity.enqueue(new Callback<Activities>() {
            @Override
            public void onResponse(@NonNull Call<Activities> call, @NonNull Response<Activities> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess(response.body());
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Activities> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // As in activityList, transport failures are silent apart from the completion.
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Creates an activity record from the recorded times, gear and sync token. A transport failure
     * shows the not-synced toast and offers no retry, so resubmission is up to the caller.
     */
    public void addActivity(final Context context,
                            final boolean showLoading,
                            final String activityId,
                            final String gearId,
                            final String startAt,
                            final String endAt,
                            final String pauseAt,
                            final String syncToken,
                            Boolean isManual,
                            final String type,
                            final APICompletionActivities completion) {
        if (showLoading) {
            showLoading(context);
        }

        // The sync token travels with the record, as it does with the metric and GPS uploads
        // further down.
        HashMap<String, Object> parameters = Request.getSharedInstance().addActivityRequest("1",
                gearId,
                startAt,
                endAt,
                pauseAt,
                syncToken,
                isManual,
                type);

        Call<Activities> addActivity = getNeuPlusApi(context).addActivity(Authorization(context),
                parameters);

        addActivity.enqueue(new Callback<Activities>() {
            @Override
            public void onResponse(@NonNull Call<Activities> call, @NonNull Response<Activities> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Activities activities = response.body();
                        // The parsed record is handed over as is and not stored here.
                        completion.onSuccess(activities);
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Activities> call, @NonNull Throwable t) {
                hideLoading(context);

                // No message is logged and no retry is offered; the toast and the 408 report are
                // the whole response to a transport failure.
                MDSUtilities.showConnectionErrorNotSyncToast(context);
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Updates an existing activity's gear, times and sync token by string id; the reply only needs
     * a body to count as success.
     */
    public void updateActivity(final Context context,
                               final boolean showLoading,
                               final String id,
                               final String gear_id,
                               final String start_at,
                               final String end_at,
                               final String pause_at,
                               final String syncToken,
                               final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().updateActivityRequest(
                gear_id,
                start_at,
                end_at,
                pause_at,
                syncToken);

        Call<Activities> updateActivity = getNeuPlusApi(context).updateActivity(Authorization(
                context), id, parameters);

        updateActivity.enqueue(new Callback<Activities>() {
            @Override
            public void onResponse(@NonNull Call<Activities> call, @NonNull Response<Activities> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Activities> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            updateActivity(
                                    context,
                                    showLoading,
                                    id,
                                    gear_id,
                                    start_at,
                                    end_at,
                                    pause_at,
                                    syncToken,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Deletes an activity by its numeric id.
     */
    public void deleteActivity(final Context context,
                               final boolean showLoading,
                               final int id,
                               final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Activities> deleteActivity = getNeuPlusApi(context).deleteActivity(Authorization(
                context), id);

        deleteActivity.enqueue(new Callback<Activities>() {
            @Override
            public void onResponse(@NonNull Call<Activities> call, @NonNull Response<Activities> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    // The body is not checked, so a 2xx reply with no content, such as 204, still
                    // counts as success here.
                    completion.onSuccess();
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Activities> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            deleteActivity(context, showLoading, id, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches the metric of one activity by string id and returns it without storing it.
     */
    public void activityMetric(final Context context,
                               final boolean showLoading,
                               final String activityId,
                               final APICompletionMetric completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Metric> activityMetric = getNeuPlusApi(context).activityMetric(Authorization(context),
                activityId);

        activityMetric.enqueue(new Callback<Metric>() {
            @Override
            public void onResponse(@NonNull Call<Metric> call, @NonNull Response<Metric> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    // There is no null check: a 2xx reply with no body reaches onSuccess as null,
                    // so the completion has to handle that case.
                    Metric metric = response.body();
                    completion.onSuccess(metric);
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Metric> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // Transport failures show no UI and offer no retry.
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Uploads duration, distance, calories and pace for an activity, with the sync token, through
     * the same body builder updateActivityMetric uses; only the HTTP call differs.
     */
    public void addActivityMetric(final Context context,
                                  final boolean showLoading,
                                  final String activityId,
                                  final String duration,
                                  final float distance,
                                  final int caloriesBurnt,
                                  final float pace,
                                  final String syncToken,
                                  final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        // The numbers keep their Java types here, float for distance and pace and int for
        // calories; Request decides how they are written into the body.
        HashMap<String, Object> parameters = Request.getSharedInstance().activityMetricRequest(
                duration, distance, caloriesBurnt, pace, syncToken);

        Call<Metric> addActivityMetric = getNeuPlusApi(context).addActivityMetric(Authorization(
                context), activityId, parameters);

        addActivityMetric.enqueue(new Callback<Metric>() {
            @Override
            public void onResponse(@NonNull Call<Metric> call, @NonNull Response<Metric> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Metric> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // The toast shows for every transport failure, whatever its cause, and no retry is
                // offered.
                MDSUtilities.showConnectionErrorNotSyncToast(context);
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Replaces an activity's metric with the same fields as addActivityMetric. Unlike the add
     * path, a transport failure here can prompt a retry.
     */
    public void updateActivityMetric(final Context context,
                                     final boolean showLoading,
                                     final String activity_id,
                                     final String duration,
                                     final float distance,
                                     final int calories_burnt,
                                     final float pace,
                                     final String syncToken,
                                     final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().activityMetricRequest(
                duration,
                distance,
                calories_burnt,
                pace,
                syncToken);

        Call<Metric> updateActivityMetric = getNeuPlusApi(context).updateActivityMetric(Authorization(
                context), activity_id, parameters);

        updateActivityMetric.enqueue(new Callback<Metric>() {
            @Override
            public void onResponse(@NonNull Call<Metric> call, @NonNull Response<Metric> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Metric> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            updateActivityMetric(context,
                                    showLoading,
                                    activity_id,
                                    duration,
                                    distance,
                                    calories_burnt,
                                    pace,
                                    syncToken,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Removes the metric of one activity. Success needs a body in the reply, unlike
     * deleteActivity.
     */
    public void deleteActivityMetric(final Context context,
                                     final boolean showLoading,
                                     final String activity_id,
                                     final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Metric> deleteActivityMetric = getNeuPlusApi(context).deleteActivityMetric(Authorization(
                context), activity_id);

        deleteActivityMetric.enqueue(new Callback<Metric>() {
            @Override
            public void onResponse(@NonNull Call<Metric> call, @NonNull Response<Metric> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Metric> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            deleteActivityMetric(context, showLoading, activity_id, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches the GPS record of one activity by string id.
     */
    public void showGPSInfo(final Context context,
                            final boolean showLoading,
                            final String activity_id,
                            final APICompletionGPS completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<GPSInfo> gpsInfo = getNeuPlusApi(context).showGPSInfo(Authorization(context),
                activity_id);
        gpsInfo.enqueue(new Callback<GPSInfo>() {
            @Override
            public void onResponse(@NonNull Call<GPSInfo> call, @NonNull Response<GPSInfo> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        GPSInfo gpsInfo = response.body();
                        completion.onSuccess(gpsInfo);
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<GPSInfo> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // The retry prompt appears for every transport failure, timeouts included, since
                // this method does not split failures by cause.
                MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                    @Override
                    public void OnRetry() {
                        showGPSInfo(context, showLoading, activity_id, completion);
                    }
                });
                // The completion hears 408 at once; accepting the prompt starts a fresh
                // showGPSInfo with the same completion.
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    // Blocking variant; must not be called on the main thread.
    public void showGPSInfoSync(final Context context, boolean showLoading, final String activityId, final APICompletionGPS completion){
        // execute blocks the calling thread and bypasses Retrofit's callback executor, so the
        // completion runs on that same thread.
        try {
            Response<GPSInfo> response = getNeuPlusApi(context).showGPSInfo(
                    Authorization(context),
                    activityId).execute();
            // Status handling from here on matches showGPSInfo's response path, alerts included.
            int statusCode = response.code();
            JSONObject jsonObject = new JSONObject();
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                try {
                    jsonObject = new JSONObject(errorBody.string());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isRequestFailure(context, statusCode, jsonObject)) {
                if (response.body() != null) {
                    GPSInfo gpsInfo = response.body();
                    completion.onSuccess(gpsInfo);
                } else {
                    MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                    completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                }
            } else {
                completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
            }

        } catch (IOException e) {
            // Only IOException, which execute throws on network failures, is caught and reported
            // as 408; runtime exceptions reach the caller.
            completion.onFailure(Boolean.TRUE, 408, e.getMessage());

        }
    }
    /**
     * Uploads the GPS track of an activity: pace, elevation, timestamp and pause lists plus the
     * path string and sync token. The reply is parsed as GPSInfo2, while the update and delete
     * calls use GPSInfo.
     */
    public void addGPSInfo(final Context context,
                           final boolean showLoading,
                           final String activityId,
                           final String intervalMetric,
                           final ArrayList<Float> pace,
                           final ArrayList<Double> elevation,
                           final String path,
                           final ArrayList<String> timestamps,
                           final ArrayList<Boolean> pauses,
                           final String syncToken,
                           final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().gpsInfoRequest(intervalMetric,
                pace,
                elevation,
                path,
                timestamps,
                pauses,
                syncToken);

        Call<GPSInfo2> addGPSInfo = getNeuPlusApi(context).addGPSInfo(Authorization(context),
                activityId,
                parameters);

        addGPSInfo.enqueue(new Callback<GPSInfo2>() {
            @Override
            public void onResponse(@NonNull Call<GPSInfo2> call, @NonNull Response<GPSInfo2> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");

                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<GPSInfo2> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // Transport failures give only the not-synced toast and the 408 report, with no
                // retry.
                MDSUtilities.showConnectionErrorNotSyncToast(context);
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Replaces one GPS record, addressed by activity_id and gps_id, using the same body builder as
     * addGPSInfo.
     */
    public void updateGPSInfo(final Context context,
                              final boolean showLoading,
                              final String activity_id,
                              final String gps_id,
                              final String interval_metric,
                              final ArrayList<Float> pace,
                              final ArrayList<Double> elevation,
                              final String path,
                              final ArrayList<String> timestamps,
                              final ArrayList<Boolean> pauses,
                              final String syncToken,
                              final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().gpsInfoRequest(
                interval_metric,
                pace,
                elevation,
                path,
                timestamps,
                pauses,
                syncToken);

        Call<GPSInfo> updateGPSInfo = getNeuPlusApi(context).updateGPSInfo(Authorization(context),
                activity_id,
                gps_id,
                parameters);

        updateGPSInfo.enqueue(new Callback<GPSInfo>() {
            @Override
            public void onResponse(@NonNull Call<GPSInfo> call, @NonNull Response<GPSInfo> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<GPSInfo> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // Every list is replayed on retry by reference, so changes the caller
                            // makes to them in the meantime go with the retried request.
                            updateGPSInfo(
                                    context,
                                    showLoading,
                                    activity_id,
                                    gps_id,
                                    interval_metric,
                                    pace,
                                    elevation,
                                    path,
                                    timestamps,
                                    pauses,
                                    syncToken,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Deletes one GPS record by activity id and GPS id; a body must come back for success.
     */
    public void deleteGPSInfo(final Context context,
                              final boolean showLoading,
                              final String activity_id,
                              final String gps_id,
                              final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<GPSInfo> deleteGPSInfo = getNeuPlusApi(context).deleteGPSInfo(Authorization(context),
                activity_id,
                gps_id);

        deleteGPSInfo.enqueue(new Callback<GPSInfo>() {
            @Override
            public void onResponse(@NonNull Call<GPSInfo> call, @NonNull Response<GPSInfo> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<GPSInfo> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            deleteGPSInfo(
                                    context,
                                    showLoading,
                                    activity_id,
                                    gps_id,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Posts an achievement id and event id pair; the EventAchievements reply only has to be
     * present.
     */
    public void addEventAchievement(final Context context,
                                    final boolean showLoading,
                                    final String achievementId,
                                    final String eventId,
                                    final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().addAchievementRequest(
                achievementId,
                eventId);

        Call<EventAchievements> addEventAchievements = getNeuPlusApi(context).addEventAchievements(
                Authorization(context),
                parameters);

        addEventAchievements.enqueue(new Callback<EventAchievements>() {
            @Override
            public void onResponse(@NonNull Call<EventAchievements> call, @NonNull Response<EventAchievements> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventAchievements> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                // As with the other upload wrappers, a transport failure shows the not-synced
                // toast and no retry.
                MDSUtilities.showConnectionErrorNotSyncToast(context);
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches metrics between start_at and end_at, at most LIMIT of them, and returns the list
     * without storing it.
     */
    public void getMetricList(final Context context,
                              final boolean showLoading,
                              final String start_at,
                              final String end_at,
                              final APICompletionMetricList completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<MetricList> metricList = getNeuPlusApi(context).getMetricList(Authorization(context),
                start_at,
                end_at,
                LIMIT);

        metricList.enqueue(new Callback<MetricList>() {
            @Override
            public void onResponse(@NonNull Call<MetricList> call, @NonNull Response<MetricList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        MetricList metricList = response.body();
                        completion.onSuccess(metricList);
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<MetricList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retried call keeps the original range and completion.
                            getMetricList(context,
                                    showLoading,
                                    start_at,
                                    end_at,
                                    completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches events with the Authorization header and the fixed value 200; no page parameter is
     * passed, so this method makes a single request.
     */
    public void getEvents(final Context context,
                          final boolean showLoading,
                          final APICompletionEventList completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<EventList> events = getNeuPlusApi(context).getEvents(Authorization(context), 200);

        events.enqueue(new Callback<EventList>() {
            @Override
            public void onResponse(@NonNull Call<EventList> call, @NonNull Response<EventList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess(response.body());
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry takes only the flag and the completion, as the request
                            // itself has no other inputs.
                            getEvents(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches one event with its team memberships and member profiles included. The reply is taken
     * as a raw ResponseBody and split by hand into the data object and included array that
     * EventTeam is built from.
     */
    public void getEventTeam(final Context context,
                             final boolean showLoading,
                             final int eventId,
                             final APICompletionEventTeam completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<ResponseBody> eventTeam = getNeuPlusApi(context).getEventTeam(Authorization(context),
                eventId,
                "event_team_memberships,members.user_profile");

        eventTeam.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            // string() reads and closes the body, so it is called once and the
                            // text is kept for parsing.
                            String jsonData = body.string();
                            JSONObject data = new JSONObject(jsonData);

                            // optJSONObject and optJSONArray return null when the key is missing
                            // or holds another type, so EventTeam may receive nulls.
                            JSONObject eventJSONObject = data.optJSONObject("data");
                            JSONArray includedJSONArray = data.optJSONArray("included");
                            completion.onSuccess(new EventTeam(eventJSONObject, includedJSONArray));
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            // Unreadable or non-JSON bodies fail with isFailure FALSE and the
                            // exception's message, and no alert is shown.
                            completion.onFailure(Boolean.FALSE, statusCode, e.getMessage());
                        }
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry repeats the same event id and include list.
                            getEventTeam(context, showLoading, eventId, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches one event with its memberships included, parsed into a BiibEventWrapper by Gson.
     */
    public void getEventSolo(final Context context,
                             final boolean showLoading,
                             final int eventId,
                             final APICompletionEventSolo completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<BiibEventWrapper> eventSolo = getNeuPlusApi(context).getEventSolo(Authorization(context),
                eventId,
                "event_memberships");

        eventSolo.enqueue(new Callback<BiibEventWrapper>() {
            @Override
            public void onResponse(@NonNull Call<BiibEventWrapper> call, @NonNull Response<BiibEventWrapper> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess(response.body());
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<BiibEventWrapper> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            getEventSolo(context, showLoading, eventId, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches an event's challenge sessions, passing start_at as the sort key without the minus
     * prefix that activityList and getSteps put on theirs.
     */
    public void getEventChallengeSessions(final Context context,
                                          final boolean showLoading,
                                          final int eventId,
                                          final APICompletionEventChallengeSession completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<EventChallengeSessionList> eventChallengeSessions = getNeuPlusApi(context).getEventChallengeSessions(
                Authorization(context),
                eventId,
                "start_at");

        eventChallengeSessions.enqueue(new Callback<EventChallengeSessionList>() {
            @Override
            public void onResponse(@NonNull Call<EventChallengeSessionList> call, @NonNull Response<EventChallengeSessionList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess(response.body());
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventChallengeSessionList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            getEventChallengeSessions(context, showLoading, eventId, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches the signed-in user's membership in one event by its numeric id.
     */
    public void getEventMembership(final Context context,
                                   final boolean showLoading,
                                   final int eventId,
                                   final APICompletionEventMembership completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<UserEventMembership> eventMembership = getNeuPlusApi(context).getEventMembership(
                Authorization(context),
                eventId);

        eventMembership.enqueue(new Callback<UserEventMembership>() {
            @Override
            public void onResponse(@NonNull Call<UserEventMembership> call, @NonNull Response<UserEventMembership> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess(response.body());
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserEventMembership> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            getEventMembership(context, showLoading, eventId, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Registers this device with the server under a fresh random GUID. The GUID is saved before
     * the request, so it replaces the stored one even when registration fails, and updateFCMToken
     * later addresses the device by it.
     */
    public void createFCMToken(final Context context,
                               final boolean showLoading,
                               final String deviceToken,
                               final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        String GUID = UUID.randomUUID().toString();
        SPManager.saveGUID(context, GUID);

        // The body carries the fixed type gcm, the caller's token, the GUID, the same version
        // literal the logging interceptor sends, and the device brand, model, manufacturer and OS
        // release from Build.
        HashMap<String, Object> parameters = Request.getSharedInstance().mobileDeviceRequest(
                "gcm",
                deviceToken,
                GUID,
                "1.29.4",
                Build.BRAND,
                Build.MODEL,
                Build.MANUFACTURER,
                Build.VERSION.RELEASE);

        Call<ResponseBody> FCMToken = getNeuPlusApi(context).createFCMToken(Authorization(context),
                parameters);

        FCMToken.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        try {
                            // string() consumes the body; it is read only so it can be logged
                            // before success is reported.
                            Timber.i("JSON: %s", body.string());
                            completion.onSuccess();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    // Only timeouts give the user feedback; other transport failures just reach
                    // the completion.
                    MDSUtilities.showConnectionErrorToast(context);
                }
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Updates the device registration stored under the saved GUID with a new token, and falls back
     * to a fresh registration when the server answers 404.
     */
    public void updateFCMToken(final Context context,
                               final boolean showLoading,
                               final String token,
                               final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        // Reads the GUID saved by createFCMToken; it goes into the body and is also passed as a
        // separate argument of the call.
        String GUID = SPManager.getGUID(context);

        HashMap<String, Object> parameters = Request.getSharedInstance().mobileDeviceRequest(
                "gcm",
                token,
                GUID,
                "1.29.4",
                Build.BRAND,
                Build.MODEL,
                Build.MANUFACTURER,
                Build.VERSION.RELEASE);

        Call<ResponseBody> FCMToken = getNeuPlusApi(context).updateFCMToken(Authorization(context),
                GUID,
                parameters);

        FCMToken.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                // 404 is checked before isRequestFailure, so it shows no alert; createFCMToken
                // then makes a new GUID and sends the same token with the same showLoading flag
                // and completion.
                if (statusCode == 404) {
                    // Device is unknown on the server, register it instead
                    createFCMToken(context, showLoading, token, completion);
                } else {
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        try {
                            jsonObject = new JSONObject(errorBody.string());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!isRequestFailure(context, statusCode, jsonObject)) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            try {
                                Timber.i("JSON: %s", body.string());
                                completion.onSuccess();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                        }
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                }
                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches app information for the android platform without an Authorization header, always
     * behind the loading dialog.
     */
    public void getAppInfo(final Context context,
                           final APICompletionAppInfo completion) {
        showLoading(context);

        Call<AppInfo> appInfo = getNeuPlusApi(context).getAppInfo("android");

        appInfo.enqueue(new Callback<AppInfo>() {
            @Override
            public void onResponse(@NonNull Call<AppInfo> call, @NonNull Response<AppInfo> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess(response.body());
                    } else {
                        MDSUtilities.showGenericResultUnsuccessfulAlert(context);
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppInfo> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                    completion.onFailure(Boolean.TRUE, 408, t.getMessage());
                } else {
                    t.printStackTrace();
                    // When the throwable has no message, toString still gives at least its class
                    // name, so this path never passes a null message.
                    completion.onFailure(Boolean.TRUE, 408, t.toString());
                }
            }
        });
    }

    /**
     * Fetches the feed entries with the Authorization header; a missing body fails without an
     * alert.
     */
    public void rssEntries(final Context context,
                           final boolean showLoading,
                           final APICompletionRssEntryList completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<RssEntryList> rssEntryList = getNeuPlusApi(context).rssEntryList(Authorization(context));

        rssEntryList.enqueue(new Callback<RssEntryList>() {
            @Override
            public void onResponse(@NonNull Call<RssEntryList> call, @NonNull Response<RssEntryList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        RssEntryList rssEntryList = response.body();
                        completion.onSuccess(rssEntryList);
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<RssEntryList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }


                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry carries only the flag and completion, since the request
                            // has no other inputs.
                            rssEntries(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches from POSTMAN_URL without an Authorization header, through the same proxy and client
     * as the other wrappers.
     */
    public void getPostman(final Context context,
                           final boolean showLoading,
                           final APICompletionPostmanApi completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Postman> postmanApi = getNeuPlusApi(context).getPostmanApi(POSTMAN_URL);

        postmanApi.enqueue(new Callback<Postman>() {
            @Override
            public void onResponse(@NonNull Call<Postman> call, @NonNull Response<Postman> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Postman postman = response.body();
                        completion.onSuccess(postman);
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Postman> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }


                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // A retry sends to the same POSTMAN_URL value, fixed at construction.
                            getPostman(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches support data with the Authorization header and returns it unchanged.
     */
    public void getSupport(final Context context,
                           final boolean showLoading,
                           final APICompletionSupport completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Support> supportApi = getNeuPlusApi(context).getSupport(Authorization(context));

        supportApi.enqueue(new Callback<Support>() {
            @Override
            public void onResponse(@NonNull Call<Support> call, @NonNull Response<Support> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Support support = response.body();
                        completion.onSuccess(support);
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Support> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }


                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry carries the same flag and completion.
                            getSupport(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches support keys from SUPPORT_API_URL for apiKey. shouldHideLoading false leaves the
     * dialog up after a response, so the caller must hide it later; a transport failure hides it
     * regardless.
     */
    public void getSupportApi(final Context context,
                              final boolean showLoading,
                              final boolean shouldHideLoading,
                              final String apiKey,
                              final APICompletionSupportApi completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<SupportApi> supportApiCall = getNeuPlusApi(context).getSupportApiKeys(
                SUPPORT_API_URL, apiKey);

        supportApiCall.enqueue(new Callback<SupportApi>() {
            @Override
            public void onResponse(@NonNull Call<SupportApi> call, @NonNull Response<SupportApi> response) {
                // Only the response path honours shouldHideLoading; onFailure always calls
                // hideLoading.
                if (shouldHideLoading) {
                    hideLoading(context);
                }

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        SupportApi supportApi = response.body();
                        completion.onSuccess(supportApi);
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<SupportApi> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // shouldHideLoading and the key carry into the retry unchanged.
                            getSupportApi(context, showLoading, shouldHideLoading, apiKey, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Disconnects a linked account on the server and stores the Session it returns, after
     * impersonate, through updateSessionParam.
     */
    public void unlinkMapMyRun(final Context context,
                               final boolean showLoading,
                               final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Session> mapMyRunUnlink = getNeuPlusApi(context).unlinkMapMyRun(Authorization(context));

        mapMyRunUnlink.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        session = ImpersonationUtil.impersonate(session);

                        SessionManager.getSharedInstance()
                                .updateSessionParam(context, session);
                        completion.onSuccess();
                    } else {
                        // A missing body fails without an alert, and the locally stored session
                        // stays as it was.
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry reissues the same unlink request with the same completion.
                            unlinkMapMyRun(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Follows the same steps as the unlink method above, against its own endpoint, with the
     * returned session stored the same way.
     */
    public void unlinkGarmin(final Context context,
                             final boolean showLoading,
                             final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Session> garminUnlink = getNeuPlusApi(context).unlinkGarmin(Authorization(context));

        garminUnlink.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        session = ImpersonationUtil.impersonate(session);

                        SessionManager.getSharedInstance()
                                .updateSessionParam(context, session);
                        completion.onSuccess();
                    } else {
                        // As above, a missing body leaves the stored session unchanged and shows
                        // no alert.
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            unlinkGarmin(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * A third unlink wrapper with identical handling; only the proxy method it calls differs.
     */
    public void unlinkCoros(final Context context,
                            final boolean showLoading,
                            final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        Call<Session> corosUnlink = getNeuPlusApi(context).unlinkCoros(Authorization(context));

        corosUnlink.enqueue(new Callback<Session>() {
            @Override
            public void onResponse(@NonNull Call<Session> call, @NonNull Response<Session> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        Session session = response.body();
                        session = ImpersonationUtil.impersonate(session);

                        SessionManager.getSharedInstance()
                                .updateSessionParam(context, session);
                        completion.onSuccess();
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<Session> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            unlinkCoros(context, showLoading, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Fetches one page of daily steps, newest date first, at most LIMIT (500).
     */
    public void getSteps(final Context context,
                         final boolean showLoading,
                         final int pages,
                         final APICompletionStep completion) {
        if (showLoading) {
            showLoading(context);
        }

        // pages is passed as the page number, and the minus on date requests descending order.
        Call<StepList> stepList = getNeuPlusApi(context).getSteps(Authorization(context),
                pages,
                LIMIT,
                "-date");

        stepList.enqueue(new Callback<StepList>() {
            @Override
            public void onResponse(@NonNull Call<StepList> call, @NonNull Response<StepList> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        StepList stepList = response.body();
                        completion.onSuccess(stepList);
                    } else {
                        // A missing body fails without an alert, reaching only the completion.
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<StepList> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // The retry asks for the same page number.
                            getSteps(context, showLoading, pages, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }

    /**
     * Uploads a batch of step records that Request builds into one body; the raw ResponseBody is
     * only checked for presence and never read.
     */
    public void addSteps(final Context context,
                         final boolean showLoading,
                         final ArrayList<StepAttributes> steps,
                         final APICompletionGeneral completion) {
        if (showLoading) {
            showLoading(context);
        }

        HashMap<String, Object> parameters = Request.getSharedInstance().addStepsRequest(steps);

        Call<ResponseBody> addSteps = getNeuPlusApi(context).addSteps(Authorization(context),
                parameters);

        addSteps.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                hideLoading(context);

                int statusCode = response.code();
                JSONObject jsonObject = new JSONObject();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        jsonObject = new JSONObject(errorBody.string());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!isRequestFailure(context, statusCode, jsonObject)) {
                    if (response.body() != null) {
                        completion.onSuccess();
                    } else {
                        completion.onFailure(Boolean.FALSE, statusCode, "Body is null");
                    }
                } else {
                    completion.onFailure(Boolean.FALSE, statusCode, jsonObject.toString());

                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                hideLoading(context);

                if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                    Log.e("Message", "" + t.getMessage());
                }

                if ("timeout".equalsIgnoreCase(t.getMessage())) {
                    MDSUtilities.showConnectionErrorToast(context);
                } else if (t instanceof NoConnectivityException) {
                    MDSUtilities.PromptAndRetry((Activity) context, new RetryCallback() {
                        @Override
                        public void OnRetry() {
                            // A retry sends the same list object again, so changes the caller
                            // makes to it in the meantime go with the retried request.
                            addSteps(context, showLoading, steps, completion);
                        }
                    });
                } else {
                    MDSUtilities.showGenericAlert(context, "", t.getMessage());
                }

                completion.onFailure(Boolean.TRUE, 408, t.getMessage());
            }
        });
    }
}
