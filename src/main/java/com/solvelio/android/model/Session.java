/*
 * Gson model of a login session: data.attributes holds the email, auth token, external service
 * user ids and connection flags, while isImpersonation and loginVia sit beside data.
 */
package com.solvelio.android.model;

import com.google.gson.annotations.SerializedName;

public class Session {
  /**
   * This field has no SerializedName annotation, so Gson matches it to the JSON key
   * isImpersonation by its field name; loginVia and connectedToGfit are matched the same way.
   */
  public boolean isImpersonation = false;

  @SerializedName("data")
  public SessionData data = new SessionData();

  public String loginVia = "";

  public class SessionData extends Data {
    @SerializedName("attributes")
    public Attributes attributes = new Attributes();
  }

  public class Attributes {
    @SerializedName("email")
    public String email = "";

    @SerializedName("auth_token")
    public String auth_token = "";

    @SerializedName("strava_user_id")
    public String stravaUserId = "";

    @SerializedName("mapmyrun_user_id")
    public String mapmyrunUserId = "";

    @SerializedName("garmin_user_id")
    public String garminUserId = "";

    @SerializedName("coros_user_id")
    public String corosUserId = "";

    @SerializedName("connected_to_map_my_run")
    public boolean connectedToMapMyRun;

    @SerializedName("connected_to_garmin")
    public boolean connectedToGarmin;

    @SerializedName("connected_to_coros")
    public boolean connectedToCoros;

    public boolean connectedToGfit;
  }
}
