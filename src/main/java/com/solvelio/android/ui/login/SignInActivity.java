/*
 * Signs a user in with email and password, Facebook, Google or an Apple web flow, then prepares
 * the account on the device. Every successful route ends in loginCallback, which reads the profile
 * and then does one of two things: it finishes with result code 5000 so the caller can open
 * profile creation, or it downloads the first page of activities into the local database through
 * getRuns and finishes with RESULT_OK. Facebook results arrive through callbackManager and Google
 * results through onActivityResult under RC_SIGN_IN, so onActivityResult must pass each result on
 * to both. A failed social login or profile request clears the stored session.
 */
package com.solvelio.android.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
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
import com.solvelio.android.model.Activities;
import com.solvelio.android.model.ActivityList;
import com.solvelio.android.model.Profile;
import com.solvelio.android.model.SessionManager;
import com.solvelio.android.network.ApiProvider;
import com.solvelio.android.ui.base.BaseActivity;
import com.solvelio.android.ui.base.BaseApplication;
import com.solvelio.android.ui.settings.HTMLActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SignInActivity  extends BaseActivity implements View.OnClickListener {

    EditText emailET;

    Button signInBtn;

    TextView forgotPasswordTV;

    View facebookBtn;

    View appleBtn;

    /**
     * Receives Facebook login results; onActivityResult hands each result to it so the callback
     * registered in onCreate can fire.
     */
    CallbackManager callbackManager;

    Button googleBtn;

    TextInputEditText passwordET;

    /**
     * Built only when Play services are available, and then used to build mGoogleApiClient.
     */
    GoogleSignInOptions gso;

    BiibDBAdapter biibDBAdapter;
    /**
     * Request code that marks the Google sign-in result in onActivityResult.
     */
    static Integer RC_SIGN_IN = 12321;

    /**
     * Last address entered before a Send click in the reset dialog; it is a field so the reset
     * success callback and the neutral button can read it after the click has returned.
     */
    String email = "";

    /**
     * Request code for ForgetPasswordActivity when the dialog's neutral button opens it; on
     * RESULT_OK its data carries an address back to the email field.
     */
    static final int FORGET_PASSWORD_INTENT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        toolbarTitle.setText(getResources().getString(R.string.text_sign_in));
        initBackButton();

        this.biibDBAdapter = BaseApplication.getDbAdapter();

        this.emailET = (EditText) findViewById(R.id.emailET);
        this.passwordET = (TextInputEditText) findViewById(R.id.passwordET);
        this.signInBtn = (Button) findViewById(R.id.signBtn);
        this.forgotPasswordTV = (TextView) findViewById(R.id.forgotPasswordTV);
        this.facebookBtn = findViewById(R.id.facebookBtn);
        this.appleBtn = findViewById(R.id.appleBtn);
        this.googleBtn = (Button) findViewById(R.id.googleBtn);

        this.signInBtn.setOnClickListener(this);
        this.forgotPasswordTV.setOnClickListener(this);
        this.facebookBtn.setOnClickListener(this);
        this.appleBtn.setOnClickListener(this);
        this.googleBtn.setOnClickListener(this);

        // Must exist before registerCallback below, which binds the Facebook result handler to it.
        this.callbackManager = CallbackManager.Factory.create();

        // Writes default preferences only while initSettings is not yet true, so later launches
        // keep the user's changes; SplashActivity runs the same block, so the defaults exist
        // whichever screen runs first.
        if(!SPManager.getBoolean(this, "initSettings")) {
            SPManager.save(this, "initSettings", true);
            SPManager.save(this, "distanceUnit", "KM");
            SPManager.save(this, "runCountdown", DefaultSettings.RUN_COUNTDOWN);
            SPManager.save(this, "voiceFeedback", DefaultSettings.VOICE_FEEDBACK);
            SPManager.save(this, "pauseRunForCall", DefaultSettings.PAUSE_RUN_FOR_CALL);
            SPManager.save(this, "autoPauseRun", DefaultSettings.AUTO_PAUSE_RUN);
            SPManager.save(this, "showConnectBiibOnStartUp", DefaultSettings.SHOW_CONNECT_BIIB);
        }

        // On Facebook success, the user's fields are requested from the Graph API, and then the
        // access token and user id are sent to the server as a social login.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.i("Permission: %s", String.valueOf(loginResult.getRecentlyGrantedPermissions()));

                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Stays empty if the response is null or has no id, and the server call
                        // still goes ahead with the empty id.
                        String idUser = "";
                        if(object != null) {
                            try {
                                idUser = object.getString("id");
                            } catch (JSONException e) {

                            }
                            try {
                                object.getString("email");
                            } catch (JSONException e) {

                            }
                        }

                        // Without a current token no server call is made; the session and the
                        // Facebook login are cleared instead.
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        if(accessToken != null) {
                            ApiProvider.getSharedInstance().socialLogin(SignInActivity.this, true, accessToken.getToken(), idUser, "facebook", new ApiProvider.APICompletionGeneral() {
                                @Override
                                public void onSuccess() {
                                    loginCallback();
                                }

                                @Override
                                public void onFailure(Boolean cancelled, Integer errorCode, String errorMessage) {
                                    SessionManager.getSharedInstance().clear(SignInActivity.this);
                                    LoginManager.getInstance().logOut();
                                }
                            });
                        }
                        else {
                            SessionManager.getSharedInstance().clear(SignInActivity.this);
                            LoginManager.getInstance().logOut();
                        }
                    }
                });

                // The field list is attached before executeAsync, and the callback above runs only
                // once the async request completes.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, email, gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                Toast.makeText(SignInActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(SignInActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Google sign-in is set up only when Play services are available; otherwise the Google
        // button is hidden, and googleSignIn ignores clicks while mGoogleApiClient is null.
        checkPlayServices(new CheckPlayServicesCallback() {
            @Override
            public void onResult(boolean success, String resultString) {
                if (success) {
                    // requestIdToken with the web client id makes the account carry an ID token,
                    // which handleSignInResult sends to the server.
                    gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build();
                    mGoogleApiClient = new GoogleApiClient.Builder(SignInActivity.this)
                            .enableAutoManage(SignInActivity.this
                                    , SignInActivity.this)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                } else {
                    googleBtn.setVisibility(View.GONE);
                }
            }
        }, false);

        // Runs after all setup, so a launch that carries the Apple extra can go straight to
        // loginCallback.
        checkCallback();
    }

    /**
     * Shared final step of every sign-in route once the server holds a session. Example: a profile
     * that Utilities.needCreateProfile flags finishes the screen with 5000, and any other profile
     * goes on to getRuns. If the profile request fails, the session and the Facebook login are
     * cleared and the screen stays open.
     */
    private void loginCallback() {
        ApiProvider.getSharedInstance().showUserProfile(SignInActivity.this, true, new ApiProvider.APICompletionProfile() {
            @Override
            public void onSuccess(Profile profile) {
                if(Utilities.needCreateProfile(profile)) {
                    finishCreateProfile();
                }
                else {
                    getRuns();
                }
            }

            @Override
            public void onFailure(Boolean cancelled, Integer errorCode, String errorMessage) {
                SessionManager.getSharedInstance().clear(SignInActivity.this);
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * Only the "apple" value of "extra_signin" is acted on. Any other value, or no extra at all,
     * leaves the screen waiting for input. An Apple error from the web flow is shown instead.
     */
    private void checkCallback() {
        Intent intent = getIntent();
        if(intent.hasExtra("extra_signin")) {
            String type = intent.getStringExtra("extra_signin");
            // The error case is tested first, so when both extras are present the alert is shown
            // and no profile request is made.
            if("apple".equals(type) && intent.hasExtra("extra_settings_apple_error")) {
                MDSUtilities.showGenericAlert(this, "", intent.getStringExtra("extra_settings_apple_error"));
            }
            else if("apple".equals(type)) {
                loginCallback();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from all five registered views arrive here and are routed by view id.
        switch (v.getId()) {
            case R.id.signBtn:
                // The checks run in order and only the first failing one shows its alert; the
                // request is sent only after all three pass.
                if(MDSUtilities.checkEditText(emailET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_email));
                }
                else if(!MDSUtilities.isEmail(emailET.getText().toString())) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_email_format));
                }
                else if(MDSUtilities.checkEditText(passwordET)) {
                    MDSUtilities.showGenericAlert(this, "", getResources().getString(R.string.error_password));
                }
                else {
                    // The keyboard is hidden before the request, and a successful sign-in
                    // continues in loginCallback.
                    MDSUtilities.hideKeyboard(this);
                    String email = emailET.getText().toString();
                    String password = passwordET.getText().toString();
                    ApiProvider.getSharedInstance().signIn(this, email, password, "email", new ApiProvider.APICompletionGeneral() {
                        @Override
                        public void onSuccess() {
                            loginCallback();
                        }

                        @Override
                        public void onFailure(Boolean cancelled, Integer errorCode, String errorMessage) {

                        }
                    });
                }
                break;
            case R.id.forgotPasswordTV:
                showForgetPasswordDialog();
                break;
            case R.id.facebookBtn:
                // Logging out first drops any earlier Facebook token, so the login starts fresh
                // and the callback reads the new token.
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.appleBtn:
                startAppleLoginWebview();
                break;
            case R.id.googleBtn:
                googleSignIn();
                break;
        }
    }

    private void startAppleLoginWebview() {
        // Opens the Apple sign-in page in HTMLActivity; mobile_redirect_uri is the app link that
        // the web flow is to return to.
        Uri.Builder builder = Uri.parse("https://login.example/apple/sign_in").buildUpon();
        builder.appendQueryParameter("mobile_redirect_uri", "biib://deeplink-host.example/signin/apple");
        Uri uri = builder.build();
        startActivity(HTMLActivity.newIntent(this, getString(R.string.text_login_apple), uri.toString(), true));
    }

    private void googleSignIn() {
        // mGoogleApiClient is null when Play services were unavailable, so the click does nothing.
        if (mGoogleApiClient != null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Hands the account's ID token to the server, then continues like any other sign-in.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or cancelled Google result does nothing here.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            ApiProvider.getSharedInstance().socialLogin(this, true, acct.getIdToken(), acct.getId(), "google", new ApiProvider.APICompletionGeneral() {
                @Override
                public void onSuccess() {
                    loginCallback();
                }

                @Override
                public void onFailure(Boolean cancelled, Integer errorCode, String errorMessage) {
                    // Only the session is cleared, since no Facebook login is involved on this
                    // route.
                    SessionManager.getSharedInstance().clear(SignInActivity.this);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callbackManager first, because the Facebook login does
        // not use this screen's request codes; the checks below then handle the Google and
        // password-reset results.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // A null data intent is ignored for both request codes below.
        if (data != null) {
            if (requestCode == RC_SIGN_IN) {
                if (resultCode == RESULT_OK) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleSignInResult(result);
                }
            }
            else if(requestCode == FORGET_PASSWORD_INTENT && resultCode == RESULT_OK) {
                // ForgetPasswordActivity returns the address under emailIntent, which refills the
                // sign-in field.
                String mail = data.getExtras().getString("emailIntent");
                emailET.setText(mail);
            }
        }


    }

    /**
     * Downloads page 1 of the user's activities, stores each one as a local run with its metrics,
     * then finishes with RESULT_OK.
     */
    private void getRuns() {
        ApiProvider.getSharedInstance().activityList(this, true, 1, new ApiProvider.APICompletionActivityList() {
            @Override
            public void onSuccess(ActivityList activityList) {
                biibDBAdapter.open();
                if(activityList.activities.size() > 0) {
                    for(int i = 0; i < activityList.activities.size(); i++) {

                        Activities.ActivitiesData activityData = activityList.activities.get(i);

                        int activityId = activityData.id;
                        String startAt = activityData.attributes.startAt;
                        String endAt = activityData.attributes.endAt;
                        String pauseAt = activityData.attributes.pauseAt;
                        String updatedAt = activityData.attributes.updatedAt;
                        String mapUrl = activityData.attributes.mapUrl;
                        int gearId = activityData.attributes.gearId;
                        String category = activityData.attributes.category;
                        boolean fraudDetected = activityData.attributes.fraudDetected;
                        boolean fraudVerified = activityData.attributes.fraudVerified;
                        String token = activityData.attributes.syncToken;
                        String stravaID = activityData.attributes.stravaActivityId;
                        String submissionID = activityData.attributes.submissionId;
                        String mapmyrunID = activityData.attributes.mapmyrunActivityId;
                        String garminID = activityData.attributes.garminActivityId;
                        String corosID = activityData.attributes.corosActivityId;

                        // A null sync token is stored as an empty string.
                        if(token == null) {
                            token = "";
                        }

                        // The local row id returned here, not the server activityId, links the
                        // metric rows created below.
                        int runId = (int) biibDBAdapter.createRun(activityId, startAt, endAt, pauseAt, mapUrl, gearId, category, fraudDetected, fraudVerified, updatedAt, token, 0, stravaID, submissionID, mapmyrunID, garminID, corosID);

                        // Included records are matched to the activity by server id, and every
                        // included record is scanned for each activity. Example: 3 activities and
                        // 5 included records take 15 comparisons, and an activity with two
                        // matching records gets two metric rows.
                        for (Activities.Included include :
                                activityList.includeds) {
                            if(include.attributes.biibActivity.activityId == activityId) {

                                String duration = include.attributes.duration;
                                float distance = include.attributes.distance;
                                // Calories are truncated to an int, so 152.9 is stored as 152.
                                int calBurnt = (int) include.attributes.caloriesBurnt;
                                float pace = include.attributes.pace;

                                biibDBAdapter.createRunMetric(runId, duration, distance, calBurnt, pace);
                            }
                        }
                    }

                    finishAPI();
                    biibDBAdapter.close();
                }
                else {
                    // With no activities the screen still finishes with RESULT_OK.
                    finishAPI();
                }
            }

            @Override
            public void onFailure(Boolean cancelled, Integer errorCode, String errorMessage) {
                // On failure the stored preferences and all local runs are wiped and the screen
                // stays open; because initSettings is wiped too, the next onCreate writes the
                // defaults again.
                SPManager.deleteSharedPreference(SignInActivity.this);
                BiibDBAdapter dbAdapter = BaseApplication.getDbAdapter();
                dbAdapter.open();
                dbAdapter.deleteAllRun();
                dbAdapter.close();
            }
        });
    }

    private void finishAPI() {
        // RESULT_OK tells the caller that sign-in and the run download are done.
        setResult(RESULT_OK);
        finish();
    }

    private void finishCreateProfile() {
        // 5000 is the result the caller receives when the profile still needs to be created.
        setResult(5000);
        finish();
    }

    private void showForgetPasswordDialog() {
        // Builds the reset-password dialog from its own layout; the emailET inside it is a local
        // view, separate from the sign-in field.
        final androidx.appcompat.app.AlertDialog forgetPasswordDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogCustom).create();

        View root = getLayoutInflater().inflate(R.layout.dialog_forget_password,null);
        forgetPasswordDialog.setView(root);

        final EditText emailET = (EditText) root.findViewById(R.id.emailET);
        TextView sendBtn = (TextView) root.findViewById(R.id.sendBtn);
        TextView cancelBtn = (TextView) root.findViewById(R.id.cancelBtn);
        TextView neutralBtn = (TextView) root.findViewById(R.id.neutralBtn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field so the success callback and the neutral button both use this
                // address.
                email = emailET.getText().toString();
                // A blank entry shows the empty-email alert and a badly formed one shows the
                // format alert; only a valid address is sent.
                if(!email.trim().equals("")) {
                    if(MDSUtilities.isEmail(email)) {
                        ApiProvider.getSharedInstance().resetPasswordRequest(SignInActivity.this, true, email, new ApiProvider.APICompletionGeneral() {
                            @Override
                            public void onSuccess() {
                                // After the reset request succeeds, ForgetPasswordActivity opens
                                // with the address and the dialog closes; it is started without a
                                // request code, so no address comes back to the sign-in field.
                                Intent intent = new Intent(SignInActivity.this, ForgetPasswordActivity.class);
                                intent.putExtra("emailIntent", email);
                                startActivity(intent);
                                forgetPasswordDialog.dismiss();
                            }

                            @Override
                            public void onFailure(Boolean cancelled, Integer errorCode, String errorMessage) {

                            }
                        });

                    }
                    else {
                        MDSUtilities.showGenericAlert(SignInActivity.this, "", getResources().getString(R.string.error_email_format));
                    }
                }
                else {
                    MDSUtilities.showGenericAlert(SignInActivity.this, "", getResources().getString(R.string.error_email));
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPasswordDialog.dismiss();
            }
        });

        neutralBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ForgetPasswordActivity directly with the address from the last Send click,
                // or an empty string if there was none, and waits for its result under
                // FORGET_PASSWORD_INTENT.
                Intent intent = new Intent(SignInActivity.this, ForgetPasswordActivity.class);
                intent.putExtra("emailIntent", email);
                startActivityForResult(intent, FORGET_PASSWORD_INTENT);
                forgetPasswordDialog.dismiss();
            }
        });

        forgetPasswordDialog.show();
    }
}
