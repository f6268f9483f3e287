/*
 * Gson model for one event membership, whose attributes stay null until parsed. toString prints
 * them together with the id and type that Data supplies.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Suppress("unused")
class EventMembership : Data(), Serializable {

  @SerializedName("attributes")
  var attributes: EventMembershipAttributes? = null

  override fun toString(): String {
    return "EventMembership{" +
      "id=" + id +
      ", type='" + type + '\''.toString() +
      ", attributes=" + attributes +
      '}'.toString()
  }

}
