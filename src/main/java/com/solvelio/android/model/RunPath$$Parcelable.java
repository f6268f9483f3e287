/*
 * Carries a RunPath through an Android Parcel by writing its eight boxed fields in a fixed order
 * and reading them back in that order. Each field is preceded by a marker, -1 for null and 1
 * otherwise, so null values survive the round trip. The caller passes in an IdentityCollection, as
 * the Run wrapper's write and read do. With it, a RunPath object repeated within one parcel is
 * written once and afterwards referenced only by key.
 */
package com.solvelio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class RunPath$$Parcelable
    implements Parcelable, ParcelWrapper<com.solvelio.android.model.RunPath>
{

  private com.solvelio.android.model.RunPath runPath$$0;

  public RunPath$$Parcelable(com.solvelio.android.model.RunPath runPath$$2) {
    runPath$$0 = runPath$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(runPath$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * Field order is elevation, latitude, pace, distanceAB, distanceCMLTV, pause, timestamp,
   * longitude; read must consume them in this same order, or every later value shifts.
   */
  public static void write(com.solvelio.android.model.RunPath runPath$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
    int identity$$0 = identityMap$$0 .getKey(runPath$$1);
    // The object was already written in this parcel, so only its key goes out.
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      identity$$0 = identityMap$$0 .put(runPath$$1);
      parcel$$1.writeInt(identity$$0);
      // An elevation of 12.5 is written as 1 then 12.5, while a null elevation writes only -1 and
      // no double.
      if (runPath$$1.elevation == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeDouble(runPath$$1.elevation);
}
if (runPath$$1.latitude == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeDouble(runPath$$1.latitude);
}
if (runPath$$1.pace == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeFloat(runPath$$1.pace);
}
if (runPath$$1.distanceAB == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeFloat(runPath$$1.distanceAB);
}
if (runPath$$1.distanceCMLTV == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeFloat(runPath$$1.distanceCMLTV);
}
if (runPath$$1.pause == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
// Inside its marker, pause is stored as an int: 1 for true, 0 for false.
parcel$$1.writeInt(runPath$$1.pause ? 1 : 0);
}
if (runPath$$1.timestamp == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
// timestamp is written as a long, the only 64-bit integer field in this layout.
parcel$$1.writeLong(runPath$$1.timestamp);
}
if (runPath$$1.longitude == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeDouble(runPath$$1.longitude);
}
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.solvelio.android.model.RunPath getParcel() {
    return runPath$$0;
  }

  /**
   * Reads the key first. A known key returns the instance already built for it, and a key whose
   * slot is only reserved makes read throw ParcelerRuntimeException.
   */
  public static com.solvelio.android.model.RunPath read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$2 .readInt();
    if (identityMap$$1 .containsKey(identity$$1)) {
      if (identityMap$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((com.solvelio.android.model.RunPath) identityMap$$1 .get(identity$$1));
    }
    RunPath runPath$$3 = null;
    // As in the Run reader, a slot is reserved and filled with the new object before any field is
    // read.
    int reserved$$1 = identityMap$$1 .reserve();
    runPath$$3 = new com.solvelio.android.model.RunPath();
    identityMap$$1 .put(reserved$$1, runPath$$3);
    int int$$0 = parcel$$2 .readInt();
    Double double$$0;
    // A negative marker means null and no double follows; otherwise the next value is the double.
    if (int$$0 < 0) {
      double$$0 = null;
    } else {
      double$$0 = parcel$$2 .readDouble();
    }
    runPath$$3.elevation = double$$0;
    int int$$1 = parcel$$2 .readInt();
    Double double$$1;
    if (int$$1 < 0) {
      double$$1 = null;
    } else {
      double$$1 = parcel$$2 .readDouble();
    }
    runPath$$3.latitude = double$$1;
    int int$$2 = parcel$$2 .readInt();
    Float float$$0;
    if (int$$2 < 0) {
      float$$0 = null;
    } else {
      float$$0 = parcel$$2 .readFloat();
    }
    runPath$$3.pace = float$$0;
    int int$$3 = parcel$$2 .readInt();
    Float float$$1;
    if (int$$3 < 0) {
      float$$1 = null;
    } else {
      float$$1 = parcel$$2 .readFloat();
    }
    runPath$$3.distanceAB = float$$1;
    int int$$4 = parcel$$2 .readInt();
    Float float$$2;
    if (int$$4 < 0) {
      float$$2 = null;
    } else {
      float$$2 = parcel$$2 .readFloat();
    }
    runPath$$3.distanceCMLTV = float$$2;
    int int$$5 = parcel$$2 .readInt();
    Boolean boolean$$0;
    if (int$$5 < 0) {
      boolean$$0 = null;
    } else {
      // Only a stored 1 becomes true; 0 becomes false.
      boolean$$0 = (parcel$$2 .readInt() == 1);
    }
    runPath$$3.pause = boolean$$0;
    int int$$6 = parcel$$2 .readInt();
    Long long$$0;
    if (int$$6 < 0) {
      long$$0 = null;
    } else {
      long$$0 = parcel$$2 .readLong();
    }
    runPath$$3.timestamp = long$$0;
    int int$$7 = parcel$$2 .readInt();
    Double double$$2;
    if (int$$7 < 0) {
      double$$2 = null;
    } else {
      double$$2 = parcel$$2 .readDouble();
    }
    runPath$$3.longitude = double$$2;
    com.solvelio.android.model.RunPath runPath$$4 = runPath$$3;
    // Stores the result under the key read from the parcel, so later back-references resolve to
    // this same object.
    identityMap$$1 .put(identity$$1, runPath$$4);
    return runPath$$4;
  }

public static final Parcelable.Creator<RunPath$$Parcelable> CREATOR = new Creator<RunPath$$Parcelable>() {


    @Override
    public RunPath$$Parcelable createFromParcel(Parcel parcel$$3) {
      // Each creation starts with a fresh identity collection.
      return new RunPath$$Parcelable(read(parcel$$3, new IdentityCollection()));
    }

    @Override
    public RunPath$$Parcelable[] newArray(int size) {
      return new RunPath$$Parcelable[size];
    }

};
}
