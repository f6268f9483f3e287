/*
 * Gson target for an event list response: "data" becomes the events and stays null when absent,
 * while "included" becomes memberships and defaults to empty.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

@Suppress("unused")
class EventList {

  @SerializedName("data")
  var events: ArrayList<BiibEvent>? = null

  @SerializedName("included")
  var eventMemberships: ArrayList<EventMembership> = ArrayList()

  override fun toString(): String {
    return "EventList(events=$events, eventMemberships=$eventMemberships)"
  }

}
