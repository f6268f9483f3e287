/*
 * Moves an EventChallengeSessions through an Android Parcel by writing its own identity key and
 * then handing its single data field to the EventChallengeSessionsData wrapper. The instance
 * methods and CREATOR open a fresh IdentityCollection for each top-level parcel and pass it down,
 * so the nested data object shares the same back-reference table. read follows the same order as
 * write and returns an instance it has already built when that instance's key repeats.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `EventChallengeSessions$$Parcelable` (private val sessions: EventChallengeSessions) : Parcelable, ParcelWrapper<EventChallengeSessions> {
    override fun describeContents() = 0


    override fun getParcel(): EventChallengeSessions {
        return this.sessions
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(sessions, parcel, flags, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`EventChallengeSessions$$Parcelable`> = object : Parcelable.Creator<`EventChallengeSessions$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `EventChallengeSessions$$Parcelable` {
                return `EventChallengeSessions$$Parcelable`(
                        read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`EventChallengeSessions$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(sessions: EventChallengeSessions, parcel: Parcel, flags: Int, collection: IdentityCollection) {
            // -1 means not yet written; a repeat writes only its key and none of the nested data.
            val key = collection.getKey(sessions)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                parcel.writeInt(collection.put(sessions))
                `EventChallengeSessionsData$$Parcelable`.write(sessions.eventChallengeSessionsData, parcel, flags,
                        collection)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): EventChallengeSessions {
            val identity = parcel.readInt()
            if (collection.containsKey(identity)) {
                if (collection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return collection.get(identity) as EventChallengeSessions
            }
            // The outer object is reserved and registered before the nested read, matching write,
            // which put the outer object into the collection before its data.
            val reservation = collection.reserve()
            val sessions = EventChallengeSessions()
            collection.put(reservation, sessions)
            // The nested read consumes exactly what the nested write produced, so nothing may be
            // written between the outer key and the data.
            sessions.eventChallengeSessionsData = `EventChallengeSessionsData$$Parcelable`.read(parcel, collection)
            collection.put(identity, sessions)
            return sessions
        }
    }

}
