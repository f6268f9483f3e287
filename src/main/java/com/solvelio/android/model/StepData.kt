/*
 * One step entry holding a string id and its attributes. compareTo parses both attribute dates
 * with Utilities.parseDate and compares other against this, which is the reverse of comparing this
 * against other, so sorting puts entries in descending order of the parsed dates.
 */
package com.solvelio.android.model

import com.solvelio.android.helper.Utilities
import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.parceler.Parcel

@Suppress("unused")
@Parcel(Parcel.Serialization.BEAN)
class StepData : Serializable, Comparable<StepData> {

  @SerializedName("id")
  var stepId: String = ""

  @SerializedName("attributes")
  var attributes: StepAttributes = StepAttributes()

  override fun toString(): String {
    return "StepData(stepId='$stepId', attributes=$attributes)"
  }

  override operator fun compareTo(other: StepData): Int {
    val otherDate = Utilities.parseDate(other.attributes.date)
    val currentDate = Utilities.parseDate(this.attributes.date)

    return otherDate.compareTo(currentDate)
  }

}
