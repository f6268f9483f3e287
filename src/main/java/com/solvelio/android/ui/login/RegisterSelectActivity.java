/*
 * Offers the sign-up choices and, after a social login, loads the user's profile and first page of
 * activities into the local database before returning a result to the caller. A Facebook login
 * goes through LoginManager, then a Graph "me" request for the user id, then socialLogin on the
 * shared ApiProvider. The web sign-in flow comes back to this screen with intent extras, which
 * checkCallback reads. Both paths meet in registerCallback, which chooses between
 * finishCreateProfile and getRuns. Email sign-up runs as a child activity, and its RESULT_OK is
 * passed straight up. A failed login or profile call clears the session and logs out of Facebook,
 * while a failed activity fetch wipes preferences and stored runs.
 */
package com.solvelio.android.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solvelio.android.R;
import com.solvelio.android.adapter.BiibDBAdapter;
import com.solvelio.android.helper.DefaultSettings;
import com.solvelio.android.helper.MDSUtilities;
import com.solvelio.android.helper.SPManager;
import com.solvelio.android.helper.Utilities;
import com.solvelio.android.model.ActivityList;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.settings.HTMLActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RegisterSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the email sign-up child, matched in onActivityResult so only that child's
     * result closes this screen.
     */
    static final int REGISTER_EMAIL_INTENT = 100;

    View facebookBtn, appleBtn;
    Button googleBtn, emailBtn;
    /**
     * Receives the Facebook login result only because onActivityResult forwards every result to
     * it.
     */
    CallbackManager callbackManager;
    /**
     * Shared adapter from BaseApplication, opened before and closed after the run inserts in
     * getRuns.
     */
    BiibDBAdapter biibDBAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_select);

        toolbarTitle.setText(getResources().getString(R.string.text_register_select_title));
        initBackButton();

        biibDBAdapter = BaseApplication.getDbAdapter();

        facebookBtn = findViewById(R.id.facebookBtn);
        appleBtn = findViewById(R.id.appleBtn);
        googleBtn = findViewById(R.id.googleBtn);
        emailBtn = findViewById(R.id.emailBtn);

        facebookBtn.setOnClickListener(this);
        appleBtn.setOnClickListener(this);
        googleBtn.setOnClickListener(this);
        emailBtn.setOnClickListener(this);

        //FACEBOOK
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Default preferences are written once, and saving the initSettings flag makes later
        // launches skip this block so the user's own changes are kept.
        boolean initSettings = SPManager.getBoolean(this, "initSettings");
        if(!initSettings){
            SPManager.save(this, "initSettings", true);
            SPManager.save(this, "distanceUnit", "KM");
            SPManager.save(this, "runCountdown", DefaultSettings.RUN_COUNTDOWN);
            SPManager.save(this, "voiceFeedback", DefaultSettings.VOICE_FEEDBACK);
            SPManager.save(this, "pauseRunForCall", DefaultSettings.PAUSE_RUN_FOR_CALL);
            SPManager.save(this, "autoPauseRun", DefaultSettings.AUTO_PAUSE_RUN);
            SPManager.save(this, "showConnectBiibOnStartUp", DefaultSettings.SHOW_CONNECT_BIIB);
        }

        // Registered in onCreate so the result of logInWithReadPermissions, delivered through
        // callbackManager, reaches this callback.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Timber.d("Permission: %s", loginResult.getRecentlyGrantedPermissions());
                        // After login, the user's profile fields are requested so the account id
                        // can be sent to the backend with the access token.
                        GraphRequest request = GraphRequest.newMeRequest(
                                AccessToken.getCurrentAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {

                                        // If the response object is null or has no id, fbId stays
                                        // empty and socialLogin is still called with it.
                                        String fbId = "";

                                        if(object != null) {
                                            try {
                                                fbId = object.getString("id");
                                            } catch (JSONException e) {
                                            }

                                            try {
                                                object.getString("email");
                                            } catch (JSONException e) {
                                            }

                                        }

                                        // Swaps the Facebook token and id for an app session, and
                                        // on success continues through the same profile step as
                                        // the web flow.
                                        ApiProvider.getSharedInstance().socialLogin(RegisterSelectActivity.this, true, AccessToken.getCurrentAccessToken().getToken(), fbId, "facebook", new ApiProvider.APICompletionGeneral() {
                                            @Override
                                            public void onSuccess() {
                                                registerCallback();
                                            }

                                            @Override
                                            public void onFailure(Boolean isError, Integer resID, String errorMsg) {
                                                // Drops both the app session and the Facebook login,
                                                // so a retry starts again from the login dialog.
                                                SessionManager.getSharedInstance().clear(RegisterSelectActivity.this);
                                                LoginManager.getInstance().logOut();
                                            }
                                        });

                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id, name, email, gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(RegisterSelectActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onError(FacebookException e) {
                        Toast.makeText(RegisterSelectActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        // Runs after the callback setup, so a relaunch that carries the web sign-in result is
        // handled as soon as the screen is created.
        checkCallback();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.facebookBtn:
                // The result comes back through onActivityResult into callbackManager and then to
                // the callback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends", "email"));
                break;
            case R.id.appleBtn:
                startAppleLoginWebview();
                break;
            case R.id.emailBtn:
                Intent intent = new Intent(this, RegisterEmailActivity.class);
                startActivityForResult(intent, REGISTER_EMAIL_INTENT);
                break;
        }
    }

    private void startAppleLoginWebview(){
        // The app's deep-link target is added as the mobile_redirect_uri query parameter, so the
        // page can send the user back with the extras that checkCallback reads.
        Uri uri = Uri.parse("https://app.example/apple/sign_in")
                .buildUpon().appendQueryParameter("mobile_redirect_uri", "biib://deeplink-host.example/register/apple").build();
        startActivity(HTMLActivity.newIntent(this, getString(R.string.text_login_apple), uri.toString(), true));
    }

    /**
     * Fetches the profile of the newly signed-in user, and Utilities.needCreateProfile decides
     * whether to hand back for profile creation or to sync runs first.
     */
    private void registerCallback(){

        ApiProvider.getSharedInstance().showUserProfile(RegisterSelectActivity.this, true, new ApiProvider.APICompletionProfile() {
            @Override
            public void onSuccess(Profile profile) {
                if(Utilities.needCreateProfile(profile)){
                    finishCreateProfile();
                }else{
                    getRuns();
                }
            }

            @Override
            public void onFailure(Boolean isError, Integer resID, String errorMsg) {
                SessionManager.getSharedInstance().clear(RegisterSelectActivity.this);
                LoginManager.getInstance().logOut();
            }
        });

    }

    /**
     * Handles a relaunch from the web sign-in. With extra_register "apple" plus an error extra, an
     * alert shows the message and no profile is fetched. With "apple" alone, registerCallback
     * runs. With any other value, or no extra, nothing happens.
     */
    private void checkCallback(){
        Intent callbackIntent = getIntent();
        if(callbackIntent.hasExtra("extra_register")){
            if("apple".equals(callbackIntent.getStringExtra("extra_register")) && callbackIntent.hasExtra("extra_settings_apple_error")){
                MDSUtilities.showGenericAlert(this, "", callbackIntent.getStringExtra("extra_settings_apple_error"));
            }else if("apple".equals(callbackIntent.getStringExtra("extra_register"))){
                registerCallback();
            }
        }
    }

    /**
     * Asks for page 1 of the user's activities and stores each one as a run row plus a metric row.
     */
    private void getRuns(){
        ApiProvider.getSharedInstance().activityList(RegisterSelectActivity.this, true, 1, new ApiProvider.APICompletionActivityList() {
            @Override
            public void onSuccess(ActivityList activityList) {
                biibDBAdapter.open();
                if(activityList.activities.size() > 0){
                    for(int i=0;i<activityList.activities.size();i++){
                        int id = activityList.activities.get(i).id;
                        String category = activityList.activities.get(i).attributes.category;
                        String startAt = activityList.activities.get(i).attributes.startAt;
                        String endAt = activityList.activities.get(i).attributes.endAt;
                        String pauseAt = activityList.activities.get(i).attributes.pauseAt;
                        String updatedAt = activityList.activities.get(i).attributes.updatedAt;
                        String mapUrl = activityList.activities.get(i).attributes.mapUrl;
                        int gearId = activityList.activities.get(i).attributes.gearId;
                        boolean fraudDetected = activityList.activities.get(i).attributes.fraudDetected;
                        boolean fraudVerified = activityList.activities.get(i).attributes.fraudVerified;
                        String analysisId = activityList.activities.get(i).attributes.syncToken;
                        String stravaId = activityList.activities.get(i).attributes.stravaActivityId;
                        String submissionId = activityList.activities.get(i).attributes.submissionId;
                        String mapmyrunId = activityList.activities.get(i).attributes.mapmyrunActivityId;
                        String garminId = activityList.activities.get(i).attributes.garminActivityId;
                        String corosId = activityList.activities.get(i).attributes.corosActivityId;

                        // A null sync token is stored as an empty string.
                        if(analysisId == null){
                            analysisId = "";
                        }
                        // Metrics are paired with activities by list index. With 3 activities and
                        // 2 includeds, the third activity is skipped completely and gets no run
                        // row either.
                        if(i<activityList.includeds.size()) {
                            String timeStr = activityList.includeds.get(i).attributes.duration;
                            float distance = activityList.includeds.get(i).attributes.distance;
                            int calories = (int)activityList.includeds.get(i).attributes.caloriesBurnt;
                            float avgPace = activityList.includeds.get(i).attributes.pace;

                            // createRun returns the local row id, and it is cast to int and used
                            // to link the metric row to this run.
                            int idDB = (int) biibDBAdapter.createRun(
                                    id,
                                    startAt,
                                    endAt,
                                    pauseAt,
                                    mapUrl,
                                    gearId,
                                    category,
                                    fraudDetected, fraudVerified,
                                    updatedAt,
                                    analysisId,
                                    0,
                                    stravaId,
                                    submissionId,
                                    mapmyrunId,
                                    garminId,
                                    corosId);

                            biibDBAdapter.createRunMetric(idDB, timeStr, distance, calories, avgPace);
                        }
                    }

                    // finishAPI only calls setResult and onBackPressed and then returns, so the
                    // close on the next line still runs after it.
                    finishAPI();

                    biibDBAdapter.close();
                }else{
                    finishAPI();
                }
            }

            @Override
            public void onFailure(Boolean isError, Integer resID, String errorMsg) {
                // On failure, stored preferences and run rows are cleared so no partly synced data
                // stays behind.
                SPManager.deleteSharedPreference(RegisterSelectActivity.this);

                // This local variable hides the field, but both come from the same
                // BaseApplication.getDbAdapter call.
                BiibDBAdapter biibDBAdapter = BaseApplication.getDbAdapter();
                biibDBAdapter.open();
                biibDBAdapter.deleteAllRun();
                biibDBAdapter.close();
            }
        });

    }

    /**
     * The result is set before going back, so the caller's onActivityResult sees RESULT_OK.
     */
    private void finishAPI() {
        setResult(RESULT_OK);
        onBackPressed();
    }

    private void finishCreateProfile(){
        // Returns result code 5000 instead of RESULT_OK, so the caller can tell that the profile
        // still needs to be created.
        setResult(5000);
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to callbackManager, which is the only way the Facebook login
        // result reaches the registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Only a successful email sign-up closes this screen and passes RESULT_OK up. Any other
        // result leaves the user on the selection screen.
        if (requestCode == REGISTER_EMAIL_INTENT) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
