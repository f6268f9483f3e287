/*
 * Lets a Step pass through an Android Parcel as an identity int followed by its single StepData,
 * which StepData$$Parcelable writes together with its StepAttributes. writeToParcel and CREATOR
 * each open a fresh IdentityCollection that the whole nested write or read shares, so repeated
 * objects become back-references. write and read must keep the same order.
 */
package com.solvelio.android.model

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `Step$$Parcelable`(private val step: Step) : Parcelable, ParcelWrapper<Step> {
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    write(step, parcel, flags, IdentityCollection())
  }

  override fun getParcel(): Step {
    return step
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    /**
     * The Parcelable.Creator object (CREATOR)
     */
    @JvmField
    val CREATOR: Parcelable.Creator<`Step$$Parcelable`> = object : Parcelable.Creator<`Step$$Parcelable`> {
      override fun createFromParcel(parcel: Parcel): `Step$$Parcelable` {
        return `Step$$Parcelable`(read(parcel, IdentityCollection()))
      }

      override fun newArray(size: Int): Array<`Step$$Parcelable`?> {
        return arrayOfNulls(size)
      }
    }

    @JvmStatic
    fun write(step: Step, parcel: Parcel, flags: Int, identityCollection: IdentityCollection) {
      // -1 means this Step has not been written yet; any other key is written alone as a
      // back-reference.
      val key = identityCollection.getKey(step)
      if (key != -1) {
        parcel.writeInt(key)
        return
      }

      val id = identityCollection.put(step)
      parcel.writeInt(id)

      `StepData$$Parcelable`.write(step.data, parcel, flags, identityCollection)
    }

    @JvmStatic
    fun read(parcel: Parcel, identityCollection: IdentityCollection): Step {
      val id = parcel.readInt()
      if (identityCollection.containsKey(id)) {
        // A reserved id still being filled points back to a Step under construction, and this
        // reader refuses that loop.
        if (identityCollection.isReserved(id)) {
          throw ParcelerRuntimeException(
            "An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
        }
        return identityCollection.get<Step>(id)
      }
      val key = identityCollection.reserve()
      val step = Step()
      // The empty Step takes the reserved slot before its data is read, and afterwards it is
      // stored again under the id taken from the Parcel.
      identityCollection.put(key, step)

      step.data = `StepData$$Parcelable`.read(parcel, identityCollection)
      identityCollection.put(id, step)

      return step
    }
  }


}
