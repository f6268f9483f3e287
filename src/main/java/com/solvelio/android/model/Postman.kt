/*
 * Gson holder for a single "apiKey" value, which is empty until parsed.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

@Suppress("unused")
class Postman {

  @SerializedName("apiKey")
  var apiKey: String = ""

}
