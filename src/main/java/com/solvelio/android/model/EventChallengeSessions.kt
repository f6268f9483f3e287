/*
 * Gson and Parceler bean wrapping a single EventChallengeSessionsData under the JSON "data" key,
 * defaulting to an empty instance.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
class EventChallengeSessions {
        @SerializedName("data") var eventChallengeSessionsData: EventChallengeSessionsData = EventChallengeSessionsData()

    override fun toString(): String {
        return "EventChallengeSessions(eventChallengeSessionsData=$eventChallengeSessionsData)"
    }

    companion object {
        /**
         * Constant string codes for seven challenge result states, from pending and in progress
         * through revive to finished or failed.
         */
        const val CHALLENGE_RESULT_FAILED = "failed"
        const val CHALLENGE_RESULT_ATTEMPT_FAILED = "attempt_failed"
        const val CHALLENGE_RESULT_PENDING_REVIVE = "pending_revive"
        const val CHALLENGE_RESULT_SUCCESS_REVIVE = "success_revive"
        const val CHALLENGE_RESULT_FINISHED = "finished"
        const val CHALLENGE_RESULT_INPROGRESS = "in_progress"
        const val CHALLENGE_RESULT_PENDING = "pending"
    }
}
