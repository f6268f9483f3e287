/*
 * Wraps one StepData under the "data" key with a non-null default, and Parceler uses the bean
 * accessors to pack it.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

import org.parceler.Parcel

@Suppress("unused")
@Parcel(Parcel.Serialization.BEAN)
class Step {

  @SerializedName("data")
  var data: StepData = StepData()

  override fun toString(): String {
    return "Step(data=$data)"
  }

}
