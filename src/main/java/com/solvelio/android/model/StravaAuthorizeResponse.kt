/*
 * Gson target for an authorization response whose only field is the authorize URL, which is empty
 * until parsed.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

class StravaAuthorizeResponse {

  @SerializedName("strava_authorize_url")
  var stravaAuthorizeUrl: String = ""

  override fun toString(): String {
    return "StravaAuthorizeResponse(stravaAuthorizeUrl='$stravaAuthorizeUrl')"
  }

}
