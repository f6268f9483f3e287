/*
 * Wraps an EventChallengeSessionsData so it can pass through an Android Parcel, writing and
 * reading its fields in one fixed order. writeToParcel and CREATOR each start a fresh
 * IdentityCollection and hand off to the static write and read, which call
 * EventChallengeSessionAttributes$$Parcelable for the attributes. The shared collection lets an
 * object met twice be written as just its integer key and read back as the same instance. The
 * Parcel carries no field names, so write and read must keep the same order.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `EventChallengeSessionsData$$Parcelable`(private val eventChallengeSessionsData: EventChallengeSessionsData) : Parcelable, ParcelWrapper<EventChallengeSessionsData> {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(eventChallengeSessionsData, parcel, flags, IdentityCollection())
    }

    override fun getParcel(): EventChallengeSessionsData {
        return eventChallengeSessionsData
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * The Parcelable.Creator object (CREATOR)
         */
        @JvmField
		val CREATOR: Parcelable.Creator<`EventChallengeSessionsData$$Parcelable`> = object : Parcelable.Creator<`EventChallengeSessionsData$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `EventChallengeSessionsData$$Parcelable` {
                return `EventChallengeSessionsData$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`EventChallengeSessionsData$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(challengeSessionsData: EventChallengeSessionsData, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // A key other than -1 means this object was already written in this pass, so only its
            // key goes out and the fields are not repeated.
            val key = identityCollection.getKey(challengeSessionsData)
            if (key != -1) {
                parcel.writeInt(key)
                return
            }

            // The object is registered, and its id is written ahead of its fields; read relies on
            // this leading int to tell a back-reference from a full object.
            val id = identityCollection.put(challengeSessionsData)
            parcel.writeInt(id)

            `EventChallengeSessionAttributes$$Parcelable`.write(challengeSessionsData.attributes, parcel, flags, identityCollection)
            parcel.writeInt(challengeSessionsData.id)
            parcel.writeString(challengeSessionsData.type)
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection): EventChallengeSessionsData {
            // This leading int is either a back-reference to an instance already built or the id
            // of a new one whose fields follow.
            val id = parcel.readInt()
            if (identityCollection.containsKey(id)) {
                // A reserved key that is not yet filled belongs to an object still being built
                // higher up the call chain, so reading stops with an exception instead of
                // returning a half-built object.
                if (identityCollection.isReserved(id)) {
                    throw ParcelerRuntimeException(
                            "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return identityCollection.get<EventChallengeSessionsData>(id)
            }
            // The empty instance fills the reserved slot before its fields are read, so any nested
            // read that refers back to it gets this same object.
            val key = identityCollection.reserve()
            val challengeSessionsData = EventChallengeSessionsData()
            identityCollection.put(key, challengeSessionsData)

            challengeSessionsData.attributes = `EventChallengeSessionAttributes$$Parcelable`.read(parcel, identityCollection)
            challengeSessionsData.id = parcel.readInt()
            challengeSessionsData.type = parcel.readString()
            identityCollection.put(id, challengeSessionsData)

            return challengeSessionsData
        }
    }


}
