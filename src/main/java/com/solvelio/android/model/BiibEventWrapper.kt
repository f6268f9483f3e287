/*
 * Gson target mapping "data" to one BiibEvent and "included" to EventMembership entries; toString
 * lists both.
 */
package com.solvelio.android.model

import com.google.gson.annotations.SerializedName

class BiibEventWrapper {
        @SerializedName("data") var event: BiibEvent? = null

        @SerializedName("included") var eventMemberships: ArrayList<EventMembership> = arrayListOf()

    override fun toString(): String {
        return "BiibEventWrapper(event=$event, eventMemberships=$eventMemberships)"
    }
}
