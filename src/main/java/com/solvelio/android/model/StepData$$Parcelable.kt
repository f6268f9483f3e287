/*
 * Carries a StepData through an Android Parcel as an identity int, its stepId string, and then its
 * StepAttributes, which StepAttributes$$Parcelable writes using the same IdentityCollection. It
 * runs alone through writeToParcel and CREATOR, and Step$$Parcelable and StepList$$Parcelable also
 * call it with their own collection. read mirrors write step for step.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `StepData$$Parcelable`(private val stepData: StepData) : Parcelable, ParcelWrapper<StepData> {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    write(stepData, parcel, flags, IdentityCollection())
  }

  override fun getParcel(): StepData {
    return stepData
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    /**
     * The Parcelable.Creator object (CREATOR)
     */
    @JvmField
    val CREATOR: Parcelable.Creator<`StepData$$Parcelable`> = object : Parcelable.Creator<`StepData$$Parcelable`> {
      override fun createFromParcel(parcel: Parcel): `StepData$$Parcelable` {
        return `StepData$$Parcelable`(read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`StepData$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    fun write(data: StepData, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
      val key = identityCollection.getKey(data)
      if (key != -1) {
        parcel.writeInt(key)
        return
      }

      val id = identityCollection.put(data)
      parcel.writeInt(id)

      // stepId goes before the attributes, and read takes them in that same order.
      parcel.writeString(data.stepId)

      `StepAttributes$$Parcelable`.write(data.attributes, parcel, flags, identityCollection)
    }

    @JvmStatic
    fun read(parcel: Parcel, identityCollection: IdentityCollection): StepData {
      val id = parcel.readInt()
      if (identityCollection.containsKey(id)) {
        if (identityCollection.isReserved(id)) {
          throw ParcelerRuntimeException(
            "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        }
        return identityCollection.get<StepData>(id)
      }

      // Reserving a slot and storing the empty StepData before the attributes are read lets nested
      // reads resolve back to it; the final put stores it under the id from the Parcel.
      val key = identityCollection.reserve()
      val stepData = StepData()
      identityCollection.put(key, stepData)

      stepData.stepId = parcel.readString() as String
      stepData.attributes = `StepAttributes$$Parcelable`.read(parcel, identityCollection)
      identityCollection.put(id, stepData)

      return stepData
    }
  }


}
