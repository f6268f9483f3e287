/*
 * Moves a StepAttributes through an Android Parcel as an identity int followed by date, source
 * type, step count and device id, in that order. StepData$$Parcelable also calls the static write
 * and read and passes in its own IdentityCollection, so an instance shared by several StepData is
 * written once and read back as one object. If the order changes on only one side, read assigns
 * values to the wrong fields.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `StepAttributes$$Parcelable`(private val stepAttributes: StepAttributes) : Parcelable, ParcelWrapper<StepAttributes> {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    write(stepAttributes, parcel, flags, IdentityCollection())
  }

  override fun getParcel(): StepAttributes {
    return stepAttributes
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    /**
     * The Parcelable.Creator object (CREATOR)
     */
    @JvmField
    val CREATOR: Parcelable.Creator<`StepAttributes$$Parcelable`> = object : Parcelable.Creator<`StepAttributes$$Parcelable`> {
      override fun createFromParcel(parcel: Parcel): `StepAttributes$$Parcelable` {
        return `StepAttributes$$Parcelable`(read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`StepAttributes$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    fun write(attributes: StepAttributes, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
      val key = identityCollection.getKey(attributes)
      if (key != -1) {
        parcel.writeInt(key)
        return
      }

      val id = identityCollection.put(attributes)
      parcel.writeInt(id)

      // The write order is date, sourceType, stepsCount, deviceId, which is not the declaration
      // order in StepAttributes; read follows this order.
      parcel.writeString(attributes.date)
      parcel.writeString(attributes.sourceType)
      parcel.writeInt(attributes.stepsCount)
      parcel.writeString(attributes.deviceId)
    }

    @JvmStatic
    fun read(parcel: Parcel, identityCollection: IdentityCollection): StepAttributes {
      // A known id returns the cached instance, and an unknown one leads to a full read of the
      // four fields below.
      val id = parcel.readInt()
      if (identityCollection.containsKey(id)) {
        if (identityCollection.isReserved(id)) {
          throw ParcelerRuntimeException(
            "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        }
        return identityCollection.get<StepAttributes>(id)
      }
      val key = identityCollection.reserve()
      val stepAttributes = StepAttributes()
      identityCollection.put(key, stepAttributes)

      // The cast to String needs a non-null string, and write only takes these values from
      // non-null properties.
      stepAttributes.date = parcel.readString() as String
      stepAttributes.sourceType = parcel.readString() as String
      stepAttributes.stepsCount = parcel.readInt()
      stepAttributes.deviceId = parcel.readString() as String
      identityCollection.put(id, stepAttributes)

      return stepAttributes
    }
  }


}
