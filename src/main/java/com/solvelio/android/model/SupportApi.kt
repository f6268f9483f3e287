/*
 * Gson model for a nested data.attributes object holding username, database name, and API key and
 * secret strings. Every level has an empty default, and the "dbName" key maps to databaseName.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

@Suppress("unused")
class SupportApi {

  @SerializedName("data")
  var data: SupportApiData = SupportApiData()

  class SupportApiData {
    @SerializedName("attributes")
    var attributes: Attributes = Attributes()
  }

  class Attributes {
    @SerializedName("username")
    var username: String = ""

    @SerializedName("dbName")
    var databaseName: String = ""

    @SerializedName("apiKey")
    var apiKey: String = ""

    @SerializedName("apiSecret")
    var apiSecret: String = ""
  }

}
