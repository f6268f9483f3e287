/*
 * Parceler bean of two ints and a sync flag; id, declared in the body, stays out of equals and
 * copy.
 */
package com.solvelio.android.model

import org.parceler.Parcel

@Parcel(Parcel.Serialization.BEAN)
data class Achievement(
        var localRunId: Int = 0,
        var eventId: Int = 0,
        var hasSynced: Boolean = true
) {
    var id: Int = -1
}
