/*
 * Packs a StepList into an Android Parcel as an identity int, a length, and then each StepData
 * through StepData$$Parcelable, with one IdentityCollection shared by all of them. Because the
 * collection spans the whole list, a StepData that appears twice is written once, and the second
 * entry reads back as the same instance. read rebuilds the list in the same order, using the
 * length that write wrote.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `StepList$$Parcelable`(private val stepList: StepList) : Parcelable, ParcelWrapper<StepList> {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    write(stepList, parcel, flags, IdentityCollection())
  }

  override fun getParcel(): StepList {
    return stepList
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    /**
     * The Parcelable.Creator object (CREATOR)
     */
    @JvmField
    val CREATOR: Parcelable.Creator<`StepList$$Parcelable`> = object : Parcelable.Creator<`StepList$$Parcelable`> {
      override fun createFromParcel(parcel: Parcel): `StepList$$Parcelable` {
        return `StepList$$Parcelable`(read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`StepList$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    fun write(list: StepList, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
      val key = identityCollection.getKey(list)
      if (key != -1) {
        parcel.writeInt(key)
        return
      }

      val id = identityCollection.put(list)
      parcel.writeInt(id)

      // -1 is the marker for a missing list, while an empty list writes 0 and no elements.
      if (list.steps == null) {
        parcel.writeInt(-1)
      } else {
        parcel.writeInt(list.steps.size)
        for (temp in list.steps) {
          `StepData$$Parcelable`.write(temp, parcel, flags, identityCollection)
        }
      }
    }

    @JvmStatic
    fun read(parcel: Parcel, identityCollection: IdentityCollection): StepList {
      val id = parcel.readInt()
      if (identityCollection.containsKey(id)) {
        if (identityCollection.isReserved(id)) {
          throw ParcelerRuntimeException(
            "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        }
        return identityCollection.get<StepList>(id)
      }

      // The empty StepList is registered under a reserved key before its elements are read, so
      // nested reads that refer back to it resolve to this object.
      val key = identityCollection.reserve()
      val stepList = StepList()
      identityCollection.put(key, stepList)

      var steps: ArrayList<StepData>? = null

      // For example, a list of three entries reads 3 here and then does three nested StepData
      // reads; any of these may be just a back-reference int.
      val len = parcel.readInt()
      if (len >= 0) {
        steps = ArrayList(len)
        for (i in 0 until len) {
          steps.add(`StepData$$Parcelable`.read(parcel, identityCollection))
        }
      }
      stepList.steps = steps as ArrayList<StepData>
      identityCollection.put(id, stepList)

      return stepList
    }
  }


}
