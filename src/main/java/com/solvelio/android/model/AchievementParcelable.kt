/*
 * Wraps an Achievement so it can travel in an Android Parcel, flattening its four fields to ints.
 * writeToParcel and CREATOR each start a fresh IdentityCollection and hand off to the static write
 * and read, which other wrappers can call with a shared collection. write records each instance
 * once, and a repeated instance becomes just its key. read mirrors this and returns the instance
 * already built for a known key, so the field order in write and read must stay identical.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Achievement$$Parcelable` (private val achievement: Achievement) : Parcelable, ParcelWrapper<Achievement> {
    override fun describeContents() = 0


    override fun getParcel(): Achievement {
        return this.achievement
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(achievement, parcel, flags, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`Achievement$$Parcelable`> = object : Parcelable.Creator<`Achievement$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `Achievement$$Parcelable` {
                return `Achievement$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`Achievement$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(achievement: Achievement, parcel: Parcel, flags: Int, collection: IdentityCollection) {
            // getKey gives -1 for an instance not yet written in this collection; any other key
            // marks a repeat, which is written alone as a back-reference.
            val key = collection.getKey(achievement)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                // The new key goes first so read can register the instance before its fields; the
                // fields then follow in a fixed order that read repeats exactly.
                parcel.writeInt(collection.put(achievement))
                parcel.writeInt(achievement.eventId)
                parcel.writeInt(achievement.localRunId)
                parcel.writeInt(achievement.id)
                // Booleans travel as ints: true becomes 1 and false becomes 0.
                parcel.writeInt(if (achievement.hasSynced) 1 else 0)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): Achievement {
            val identity = parcel.readInt()
            // A known identity is either finished or still being built, and only a finished one
            // can be returned.
            if (collection.containsKey(identity)) {
                if (collection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return collection.get(identity) as Achievement
            }
            // The empty instance is registered under a reservation before its fields are read,
            // then stored under its identity once filled.
            val reservation = collection.reserve()
            val achievement = Achievement()
            collection.put(reservation, achievement)
            achievement.eventId = parcel.readInt()
            achievement.localRunId = parcel.readInt()
            achievement.id = parcel.readInt()
            // Any value other than 1, not only 0, reads back as false.
            achievement.hasSynced = parcel.readInt() == 1
            collection.put(identity, achievement)
            return achievement
        }
    }

}
