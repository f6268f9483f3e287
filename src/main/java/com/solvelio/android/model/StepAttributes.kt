/*
 * Step record for one device with step count, date string and device id, plus a source label that
 * starts with a fixed default. Gson maps the snake_case keys. The Parcel code writes these fields
 * in a different order from the one declared here.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.parceler.Parcel

@Suppress("unused")
@Parcel(Parcel.Serialization.BEAN)
class StepAttributes : Serializable {

  @SerializedName("steps_count")
  var stepsCount: Int = 0

  @SerializedName("date")
  var date: String = ""

  @SerializedName("device_id")
  var deviceId: String = ""

  @SerializedName("source_type")
  var sourceType: String = "Google Fit"

  override fun toString(): String {
    return "StepAttributes(stepsCount=$stepsCount, date='$date', deviceId='$deviceId', sourceType='$sourceType')"
  }

}
