/*
 * Moves an EventChallengeSessionList through an Android Parcel as a size followed by each element,
 * written by the EventChallengeSessionsData wrapper. Both directions pass one IdentityCollection
 * down to the element wrapper, so an element instance that appears more than once is written in
 * full once and later referenced by key. The instance methods and CREATOR create that collection
 * fresh for each top-level parcel. Reading rebuilds the list in the same order and with the same
 * size.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `EventChallengeSessionList$$Parcelable` (private val list: EventChallengeSessionList) : Parcelable, ParcelWrapper<EventChallengeSessionList> {
    override fun describeContents() = 0


    override fun getParcel(): EventChallengeSessionList {
        return this.list
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(list, parcel, flags, IdentityCollection())
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`EventChallengeSessionList$$Parcelable`> = object : Parcelable.Creator<`EventChallengeSessionList$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `EventChallengeSessionList$$Parcelable` {
                return `EventChallengeSessionList$$Parcelable`(
                        read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`EventChallengeSessionList$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(list: EventChallengeSessionList, parcel: Parcel, flags: Int, collection: IdentityCollection) {
            // A list already written in this collection is replaced by its key alone; -1 means it
            // is new.
            val key = collection.getKey(list)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                parcel.writeInt(collection.put(list))
                if (list.sessions == null) {
                    parcel.writeInt(-1)
                } else {
                    // Example: for two sessions, write emits the list key, then 2, then both
                    // elements in list order, each as its own key or a back-reference.
                    parcel.writeInt(list.sessions.size)
                    for (data in list.sessions) {
                        `EventChallengeSessionsData$$Parcelable`.write(data, parcel, flags, collection)
                    }
                }
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, collection: IdentityCollection): EventChallengeSessionList {
            val identity = parcel.readInt()
            if (collection.containsKey(identity)) {
                if (collection.isReserved(identity)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }
                return collection.get(identity) as EventChallengeSessionList
            }
            // The list is registered before its elements are read, since those reads share the
            // same collection.
            val reservation = collection.reserve()
            val list = EventChallengeSessionList()
            collection.put(reservation, list)
            // A negative size marks a list that was written as null
            val size = parcel.readInt()
            val sessions: ArrayList<EventChallengeSessionsData>?
            if (size < 0) {
                sessions = null
            } else {
                // Capacity is preset from the written size, and elements are read in the order
                // write emitted them.
                sessions = ArrayList(size)
                for (i in 0 until size) {
                    sessions.add(`EventChallengeSessionsData$$Parcelable`.read(parcel, collection))
                }
            }
            list.sessions = sessions!!
            collection.put(identity, list)
            return list
        }
    }

}
