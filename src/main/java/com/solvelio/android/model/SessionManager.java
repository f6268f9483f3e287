/*
 * Keeps the signed-in user's Session in memory and mirrors each of its fields into preferences
 * through SPManager under fixed string keys, so the session can be rebuilt after a restart.
 * isUserLoggedIn treats a stored token as proof of login and then refills currentSession through
 * loadCurrentSession. createNewCurrentSession and updateSessionParam write the same key set that
 * loadCurrentSession reads, and clear wipes it. getAuthorization builds a request header value
 * straight from the stored token and email, and the Crashlytics user id is set from the session id
 * or blanked on clear.
 */
package com.solvelio.android.model;

import android.content.Context;

import com.solvelio.android.helper.SPManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class SessionManager {
    private static final String TAG = SessionManager.class.getSimpleName();
    /**
     * Not final and package-visible: clear swaps in a new instance, so anyone still holding the
     * old reference keeps working with that old object.
     */
    static SessionManager singleton = new SessionManager();

    /**
     * Replaced as a whole by create, update, load and clear rather than edited field by field; it
     * starts as an empty Session.
     */
    public Session currentSession;

    public SessionManager() {
        currentSession = new Session();
    }

    public static SessionManager getSharedInstance() {
        return singleton;
    }

    public boolean isUserLoggedIn(Context context) {
        // Only the token key decides login state; the other keys are not checked, and a null token
        // counts as logged out.
        String token = SPManager.getString(context, "token");
        if (token != null) {
            //User already logged in
            //Retrieve session details
            loadCurrentSession(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adopts the caller's Session object itself and writes loginVia into it, so the caller's
     * object changes too. Every key written here must match the key read in loadCurrentSession.
     * The method always returns true.
     */
    public boolean createNewCurrentSession(Context context, Session session, String loginVia) {
        currentSession = session;
        currentSession.loginVia = loginVia;

        SPManager.save(context, "impersonate", session.isImpersonation);

        SPManager.save(context, "id", session.data.id);
        SPManager.save(context, "type", session.data.type);
        SPManager.save(context, "email", session.data.attributes.email);
        SPManager.save(context, "token", session.data.attributes.auth_token);
        SPManager.save(context, "stravaUserId", session.data.attributes.stravaUserId);
        SPManager.save(context, "mapmyrunUserId", session.data.attributes.mapmyrunUserId);
        SPManager.save(context, "garminUserId", session.data.attributes.garminUserId);
        SPManager.save(context, "corosUserId", session.data.attributes.corosUserId);
        SPManager.save(context, "connectedToMapMyRun", session.data.attributes.connectedToMapMyRun);
        SPManager.save(context, "connectedToGarmin", session.data.attributes.connectedToGarmin);
        SPManager.save(context, "connectedToCoros", session.data.attributes.connectedToCoros);
        SPManager.save(context, "connectedToGfit", session.data.attributes.connectedToGfit);
        SPManager.save(context, "loginVia", loginVia);

        // Links crash reports to this user; the int id is turned into text, so an id of 42 becomes
        // "42".
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(session.data.id));

        return true;
    }

    /**
     * Builds a fresh Session and fills it key by key from preferences. It assigns into data and
     * attributes directly, so it needs new Session() to create those nested objects. A key spelled
     * differently from the writers comes back as SPManager's default.
     */
    public void loadCurrentSession(Context context) {
        currentSession = new Session();
        currentSession.isImpersonation = SPManager.getBoolean(context, "impersonate");
        currentSession.data.id = SPManager.getInt(context, "id");
        currentSession.data.type = SPManager.getString(context, "type");
        currentSession.data.attributes.email = SPManager.getString(context, "email");
        currentSession.data.attributes.auth_token = SPManager.getString(context, "token");
        currentSession.data.attributes.stravaUserId = SPManager.getString(context, "stravaUserId");
        currentSession.data.attributes.mapmyrunUserId = SPManager.getString(context, "mapmyrunUserId");
        currentSession.data.attributes.garminUserId = SPManager.getString(context, "garminUserId");
        currentSession.data.attributes.corosUserId = SPManager.getString(context, "corosUserId");
        currentSession.data.attributes.connectedToMapMyRun = SPManager.getBoolean(context, "connectedToMapMyRun");
        currentSession.data.attributes.connectedToGarmin = SPManager.getBoolean(context, "connectedToGarmin");
        currentSession.data.attributes.connectedToCoros = SPManager.getBoolean(context, "connectedToCoros");
        currentSession.data.attributes.connectedToGfit = SPManager.getBoolean(context, "connectedToGfit");
        currentSession.loginVia = SPManager.getString(context, "loginVia");
    }

    /**
     * Deleting the preferences removes the token, so a later isUserLoggedIn returns false. Both
     * the shared reference and this instance's session are reset, and the Crashlytics id is
     * blanked.
     */
    public void clear(Context context) {
        SPManager.deleteSharedPreference(context);
        singleton = new SessionManager();
        currentSession = new Session();

        FirebaseCrashlytics.getInstance().setUserId("");
    }

    /**
     * Writes the same keys as createNewCurrentSession but returns nothing and logs the stored
     * fields. The auth token is left out of the log.
     */
    public void updateSessionParam(Context context, Session session, String loginVia) {
        currentSession = session;
        currentSession.loginVia = loginVia;

        SPManager.save(context, "impersonate", session.isImpersonation);

        SPManager.save(context, "id", session.data.id);
        SPManager.save(context, "type", session.data.type);
        SPManager.save(context, "email", session.data.attributes.email);
        SPManager.save(context, "token", session.data.attributes.auth_token);
        SPManager.save(context, "stravaUserId", session.data.attributes.stravaUserId);
        SPManager.save(context, "mapmyrunUserId", session.data.attributes.mapmyrunUserId);
        SPManager.save(context, "garminUserId", session.data.attributes.garminUserId);
        SPManager.save(context, "corosUserId", session.data.attributes.corosUserId);
        SPManager.save(context, "connectedToMapMyRun", session.data.attributes.connectedToMapMyRun);
        SPManager.save(context, "connectedToGarmin", session.data.attributes.connectedToGarmin);
        SPManager.save(context, "connectedToCoros", session.data.attributes.connectedToCoros);
        SPManager.save(context, "connectedToGfit", session.data.attributes.connectedToGfit);
        SPManager.save(context, "loginVia", loginVia);


        Session.SessionData sessionData = session.data;
        Session.Attributes sessionAttributes = sessionData.attributes;
        // There are eleven specifiers for eleven arguments in this exact order: %d for the int id
        // and %b for the booleans. A field added here needs both a specifier and an argument at
        // the same position.
        Timber.d("Updated session: %d %s %s %s %s %b %s %b %s %b %b",
                sessionData.id,
                sessionData.type,
                sessionAttributes.email,
                sessionAttributes.stravaUserId,
                sessionAttributes.mapmyrunUserId,
                sessionAttributes.connectedToMapMyRun,
                sessionAttributes.garminUserId,
                sessionAttributes.connectedToGarmin,
                sessionAttributes.corosUserId,
                sessionAttributes.connectedToCoros,
                sessionAttributes.connectedToGfit);

        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(session.data.id));
    }

    public void updateSessionParam(Context context, Session session) {
        // Reuses the current loginVia, so refreshing profile data keeps the recorded sign-in
        // method.
        updateSessionParam(context, session, currentSession.loginVia);
    }

    public String getAuthorization(Context context) {
        String token = SPManager.getString(context, "token");
        String email = SPManager.getString(context, "email");
        Timber.d("Token token=<redacted>,email=" + email);
        return "Token token=" + token + ",email=" + email;
    }
}
