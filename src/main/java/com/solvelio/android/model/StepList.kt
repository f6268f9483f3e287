/*
 * Holds the StepData entries from the "data" key, starting as an empty list; StepList$$Parcelable
 * writes and reads them in list order.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

import org.parceler.Parcel

@Suppress("unused")
@Parcel(Parcel.Serialization.BEAN)
class StepList : Serializable {

  @SerializedName("data")
  var steps: ArrayList<StepData> = ArrayList()

  override fun toString(): String {
    return "StepList(steps=$steps)"
  }

}
