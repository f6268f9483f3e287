/*
 * Gson model for the nested data.attributes.visible flag; each level has a non-null default, so if
 * the keys are absent, visible stays false.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

@Suppress("unused")
class Support {
  @SerializedName("data")
  var data: SupportData = SupportData()

  class SupportData {
    @SerializedName("attributes")
    var attributes: Attributes = Attributes()
  }

  class Attributes {
    @SerializedName("visible")
    var visible: Boolean = false
  }

}
