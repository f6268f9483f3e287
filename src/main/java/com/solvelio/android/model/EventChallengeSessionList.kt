/*
 * Gson and Parceler bean that maps the JSON "data" array to a list of EventChallengeSessionsData,
 * empty by default.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
class EventChallengeSessionList : Serializable {
        @SerializedName("data") var sessions: ArrayList<EventChallengeSessionsData> = ArrayList()

    override fun toString(): String {
        return "EventChallengeSessionList(sessions=$sessions)"
    }
}
