/*
 * Gson and Parceler bean for a challenge session's attributes. Snake_case JSON keys map to an id,
 * start and end strings, an optional description and status, and three distance floats. It is also
 * java.io.Serializable, and toString prints every field.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
class EventChallengeSessionAttributes : Serializable {
        @SerializedName("id") var id: Int = 0
        @SerializedName("start_at") var startAt: String =""
        @SerializedName("end_at") var endAt: String =""
        /**
         * Nullable, unlike the start and end strings, so Gson or a parcel may leave it null.
         */
        @SerializedName("description") var description: String? =""
        @SerializedName("status") var status: String? =""
        @SerializedName("to_complete_distance") var toCompleteDistance: Float = 0F
        @SerializedName("total_to_complete_distance")  var totalToCompleteDistance: Float = 0F
        @SerializedName("completed_distance") var completedDistance: Float = 0F

    override fun toString(): String {
        return "Attributes(id=$id, startAt='$startAt', endAt='$endAt', description=$description, status=$status, " +
                "toCompleteDistance=$toCompleteDistance, totalToCompleteDistance=$totalToCompleteDistance, " +
                "completedDistance=$completedDistance)"
    }
}
