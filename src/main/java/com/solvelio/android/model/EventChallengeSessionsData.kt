/*
 * Holds one event challenge session as its attributes, on top of the id and type that the Parcel
 * code reads from Data. Gson maps the "attributes" key, and Parceler uses the bean accessors.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.parceler.Parcel

@Suppress("unused")
@Parcel(Parcel.Serialization.BEAN)
class EventChallengeSessionsData : Data(), Serializable {

  @SerializedName("attributes")
  var attributes: EventChallengeSessionAttributes = EventChallengeSessionAttributes()

  override fun toString(): String {
    return "EventChallengeSessionsData(attributes=$attributes)"
  }

}
