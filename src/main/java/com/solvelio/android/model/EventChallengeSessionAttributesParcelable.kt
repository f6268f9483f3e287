/*
 * Carries an EventChallengeSessionAttributes through an Android Parcel by flattening its eight
 * fields into floats, an int and strings. The instance methods and CREATOR start a fresh
 * IdentityCollection for each top-level parcel and hand off to the static write and read, which
 * nested wrappers can call with a shared collection. An instance already seen in the collection is
 * written only as its key, and read returns the instance already built for that key. write and
 * read list the fields in the same order, and that order is the wire format: reordering either
 * side alone shifts every later value.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `EventChallengeSessionAttributes$$Parcelable` (private val attributes: EventChallengeSessionAttributes) : Parcelable, ParcelWrapper<EventChallengeSessionAttributes> {
    override fun describeContents() = 0


    override fun getParcel(): EventChallengeSessionAttributes {
        return this.attributes
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(attributes, parcel, flags, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`EventChallengeSessionAttributes$$Parcelable`> = object : Parcelable.Creator<`EventChallengeSessionAttributes$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `EventChallengeSessionAttributes$$Parcelable` {
                return `EventChallengeSessionAttributes$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`EventChallengeSessionAttributes$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(attributes: EventChallengeSessionAttributes, parcel: Parcel, flags: Int, collection: IdentityCollection) {
            // -1 means this instance is new to the collection; any other key is written alone as a
            // back-reference.
            val key = collection.getKey(attributes)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                parcel.writeInt(collection.put(attributes))
                parcel.writeFloat(attributes.totalToCompleteDistance)
                parcel.writeFloat(attributes.completedDistance)
                // description may be null; Parcel.writeString accepts null and readString returns
                // it as null.
                parcel.writeString(attributes.description)
                parcel.writeInt(attributes.id)
                parcel.writeFloat(attributes.toCompleteDistance)
                parcel.writeString(attributes.endAt)
                parcel.writeString(attributes.startAt)
                parcel.writeString(attributes.status)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): EventChallengeSessionAttributes {
            val identity = parcel.readInt()
            if (collection.containsKey(identity)) {
                if (collection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return collection.get(identity) as EventChallengeSessionAttributes
            }
            val reservation = collection.reserve()
            val attributes = EventChallengeSessionAttributes()
            collection.put(reservation, attributes)
            attributes.totalToCompleteDistance = parcel.readFloat()
            attributes.completedDistance = parcel.readFloat()
            attributes.description = parcel.readString()
            attributes.id = parcel.readInt()
            attributes.toCompleteDistance = parcel.readFloat()
            // endAt and startAt are non-null properties, so the strings write emits for them are
            // never null and the assertion holds for parcels made by write.
            attributes.endAt = parcel.readString()!!
            attributes.startAt = parcel.readString()!!
            attributes.status = parcel.readString()
            collection.put(identity, attributes)
            return attributes
        }
    }

}
