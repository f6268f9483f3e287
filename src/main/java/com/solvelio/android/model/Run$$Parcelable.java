/*
 * Carries a Run through an Android Parcel by writing its fields as a flat sequence and rebuilding
 * them in exactly the same order. write and read share an IdentityCollection that gives each
 * object an integer key. An object met a second time is written as just its key and read back as
 * the same instance. Nested RunPath and Achievement lists go through their own wrappers' write and
 * read with that same collection. writeToParcel and CREATOR each start a new collection, so this
 * sharing only spans one parcel operation.
 */
package com.solvelio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Run$$Parcelable
    implements Parcelable, ParcelWrapper<com.solvelio.android.model.Run>
{

  /**
   * The wrapped Run, set by the constructor and handed back by getParcel.
   */
  private com.solvelio.android.model.Run run$$0;

  public Run$$Parcelable(com.solvelio.android.model.Run run$$2) {
    run$$0 = run$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(run$$0, parcel$$0, flags, new IdentityCollection());
  }

  /**
   * A new object is laid out as its key followed by each field in a fixed order, so any field
   * added to Run must be written here and read in read at the same position. Lists are written as
   * a size, or -1 for null, followed by their elements, so a null list and an empty list (size 0)
   * stay distinct after a round trip.
   */
  public static void write(com.solvelio.android.model.Run run$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
    int identity$$0 = identityMap$$0 .getKey(run$$1);
    // The key was already assigned earlier in this parcel, so only the key is written and the
    // fields are skipped; read then returns the instance it already built.
    if (identity$$0 != -1) {
      parcel$$1.writeInt(identity$$0);
    } else {
      // Registering before the fields are written means a nested write that reaches this same Run
      // again emits only its key.
      identity$$0 = identityMap$$0 .put(run$$1);
      parcel$$1.writeInt(identity$$0);
      parcel$$1.writeString(run$$1.end_at);
      parcel$$1.writeString(run$$1.syncToken);
      parcel$$1.writeFloat(run$$1.distance);
      if (run$$1.ebibUrls == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.ebibUrls.size());
for (String string$$4 : run$$1.ebibUrls) {
parcel$$1.writeString(string$$4);
}
}
parcel$$1.writeInt(run$$1.calories_burnt);
// A nullable Integer is written as a -1 marker for null, or as a 1 marker followed by the value; a
// gear_id of 7 becomes 1 then 7.
if (run$$1.gear_id == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeInt(run$$1.gear_id);
}
parcel$$1.writeString(run$$1.start_at);
parcel$$1.writeString(run$$1.duration);
parcel$$1.writeString(run$$1.submissionId);
parcel$$1.writeString(run$$1.updated_at);
parcel$$1.writeString(run$$1.garminActivityId);
// Booleans are written as 1 or 0.
parcel$$1.writeInt(run$$1.hasSetEvent ? 1 : 0);
if (run$$1.pauseList == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.pauseList.size());
// Each boxed element carries its own null marker, so the list [true, null] is written as 2, 1, 1,
// -1.
for (Boolean boolean$$4 : run$$1.pauseList) {
if (boolean$$4 == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeInt(boolean$$4 ? 1 : 0);
}
}
}
parcel$$1.writeString(run$$1.corosActivityId);
parcel$$1.writeInt(run$$1.id);
parcel$$1.writeString(run$$1.mapUrlBase64);
parcel$$1.writeString(run$$1.syncActivity);
parcel$$1.writeFloat(run$$1.average_pace);
parcel$$1.writeInt(run$$1.fraudDetected);
parcel$$1.writeString(run$$1.syncMetric);
parcel$$1.writeInt(run$$1.run_id);
if (run$$1.elevationList == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.elevationList.size());
for (Double double$$4 : run$$1.elevationList) {
if (double$$4 == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeDouble(double$$4);
}
}
}
parcel$$1.writeInt(run$$1.syncError ? 1 : 0);
parcel$$1.writeString(run$$1.mapmyrunActivityId);
parcel$$1.writeString(run$$1.syncGPS);
parcel$$1.writeString(run$$1.syncAchievement);
if (run$$1.pathList == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.pathList.size());
// The same identity map is passed on, so a RunPath object that appears twice in the list is
// written in full once and then only as its key.
for (RunPath runPath$$2 : run$$1.pathList) {
RunPath$$Parcelable.write(runPath$$2, parcel$$1, flags$$0, identityMap$$0);
}
}
if (run$$1.eventIds == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.eventIds.size());
for (com.solvelio.android.model.Achievement achievement$$1 : run$$1.eventIds) {
Achievement$$Parcelable.write(achievement$$1, parcel$$1, flags$$0, identityMap$$0);
}
}
parcel$$1.writeInt(run$$1.fraudVerified);
if (run$$1.paceList == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.paceList.size());
for (Float float$$4 : run$$1.paceList) {
if (float$$4 == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(1);
parcel$$1.writeFloat(float$$4);
}
}
}
if (run$$1.timestampList == null) {
parcel$$1.writeInt(-1);
} else {
parcel$$1.writeInt(run$$1.timestampList.size());
for (String string$$6 : run$$1.timestampList) {
parcel$$1.writeString(string$$6);
}
}
parcel$$1.writeString(run$$1.pause_at);
parcel$$1.writeString(run$$1.stravaActivityId);
parcel$$1.writeString(run$$1.mapUrl);
parcel$$1.writeString(run$$1.category);
}
}

  /**
   * Returns 0, declaring no file descriptors in the contents.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public com.solvelio.android.model.Run getParcel() {
    return run$$0;
  }

  /**
   * Reverses write. The first int is the object key; if the key is already known, read returns the
   * stored instance. If that key's slot is only reserved, read throws ParcelerRuntimeException
   * instead.
   */
  public static com.solvelio.android.model.Run read(Parcel parcel$$2, IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$2 .readInt();
    if (identityMap$$1 .containsKey(identity$$1)) {
      if (identityMap$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((com.solvelio.android.model.Run) identityMap$$1 .get(identity$$1));
    }
    Run run$$3 = null;
    // A slot is reserved and filled with the fresh Run before any field is read, so the nested
    // RunPath and Achievement reads, which use the same identityMap$$1, already find it
    // registered.
    int reserved$$1 = identityMap$$1 .reserve();
    run$$3 = new com.solvelio.android.model.Run();
    identityMap$$1 .put(reserved$$1, run$$3);
    run$$3.end_at = parcel$$2 .readString();
    run$$3.syncToken = parcel$$2 .readString();
    run$$3.distance = parcel$$2 .readFloat();
    // A negative size means the list was null when written; otherwise exactly that many strings
    // follow.
    int int$$0 = parcel$$2 .readInt();
    ArrayList<String> list$$0;
    if (int$$0 < 0) {
      list$$0 = null;
    } else {
      list$$0 = new ArrayList<String>(int$$0);
      for (int int$$1 = 0; int$$1 <int$$0; int$$1++) {
        list$$0 .add(parcel$$2 .readString());
      }
    }
    run$$3.ebibUrls = list$$0;
    run$$3.calories_burnt = parcel$$2 .readInt();
    int int$$2 = parcel$$2 .readInt();
    // A -1 marker yields null; any other marker is followed by the int value.
    run$$3.gear_id = ((int$$2 < 0) ? null : Integer.valueOf(parcel$$2 .readInt()));
    run$$3.start_at = parcel$$2 .readString();
    run$$3.duration = parcel$$2 .readString();
    run$$3.submissionId = parcel$$2 .readString();
    run$$3.updated_at = parcel$$2 .readString();
    run$$3.garminActivityId = parcel$$2 .readString();
    // Only a stored 1 reads as true; any other int gives false.
    run$$3.hasSetEvent = parcel$$2 .readInt() == 1;
    int int$$3 = parcel$$2 .readInt();
    ArrayList<Boolean> list$$1;
    if (int$$3 < 0) {
      list$$1 = null;
    } else {
      list$$1 = new ArrayList<Boolean>(int$$3);
      for (int int$$4 = 0; int$$4 <int$$3; int$$4++) {
        // Each element has its own null marker, mirroring write.
        int int$$5 = parcel$$2 .readInt();
        Boolean boolean$$2;
        if (int$$5 < 0) {
          boolean$$2 = null;
        } else {
          boolean$$2 = (parcel$$2 .readInt() == 1);
        }
        list$$1 .add(boolean$$2);
      }
    }
    run$$3.pauseList = list$$1;
    run$$3.corosActivityId = parcel$$2 .readString();
    run$$3.id = parcel$$2 .readInt();
    run$$3.mapUrlBase64 = parcel$$2 .readString();
    run$$3.syncActivity = parcel$$2 .readString();
    run$$3.average_pace = parcel$$2 .readFloat();
    run$$3.fraudDetected = parcel$$2 .readInt();
    run$$3.syncMetric = parcel$$2 .readString();
    run$$3.run_id = parcel$$2 .readInt();
    int int$$6 = parcel$$2 .readInt();
    ArrayList<Double> list$$2;
    if (int$$6 < 0) {
      list$$2 = null;
    } else {
      list$$2 = new ArrayList<Double>(int$$6);
      for (int int$$7 = 0; int$$7 <int$$6; int$$7++) {
        int int$$8 = parcel$$2 .readInt();
        Double double$$1;
        if (int$$8 < 0) {
          double$$1 = null;
        } else {
          double$$1 = parcel$$2 .readDouble();
        }
        list$$2 .add(double$$1);
      }
    }
    run$$3.elevationList = list$$2;
    run$$3.syncError = parcel$$2 .readInt() == 1;
    run$$3.mapmyrunActivityId = parcel$$2 .readString();
    run$$3.syncGPS = parcel$$2 .readString();
    run$$3.syncAchievement = parcel$$2 .readString();
    int int$$9 = parcel$$2 .readInt();
    ArrayList<RunPath> list$$3;
    if (int$$9 < 0) {
      list$$3 = null;
    } else {
      list$$3 = new ArrayList<RunPath>(int$$9);
      for (int int$$10 = 0; int$$10 <int$$9; int$$10++) {
        // Nested reads consume the parcel in sequence, so each RunPath's values must sit exactly
        // where write placed them.
        list$$3 .add(RunPath$$Parcelable.read(parcel$$2, identityMap$$1));
      }
    }
    run$$3.pathList = list$$3;
    int int$$11 = parcel$$2 .readInt();
    ArrayList<com.solvelio.android.model.Achievement> list$$4;
    if (int$$11 < 0) {
      list$$4 = null;
    } else {
      list$$4 = new ArrayList<com.solvelio.android.model.Achievement>(int$$11);
      for (int int$$12 = 0; int$$12 <int$$11; int$$12++) {
        list$$4 .add(Achievement$$Parcelable.read(parcel$$2, identityMap$$1));
      }
    }
    run$$3.eventIds = list$$4;
    run$$3.fraudVerified = parcel$$2 .readInt();
    int int$$13 = parcel$$2 .readInt();
    ArrayList<Float> list$$5;
    if (int$$13 < 0) {
      list$$5 = null;
    } else {
      list$$5 = new ArrayList<Float>(int$$13);
      for (int int$$14 = 0; int$$14 <int$$13; int$$14++) {
        int int$$15 = parcel$$2 .readInt();
        Float float$$1;
        if (int$$15 < 0) {
          float$$1 = null;
        } else {
          float$$1 = parcel$$2 .readFloat();
        }
        list$$5 .add(float$$1);
      }
    }
    run$$3.paceList = list$$5;
    int int$$16 = parcel$$2 .readInt();
    ArrayList<String> list$$6;
    if (int$$16 < 0) {
      list$$6 = null;
    } else {
      list$$6 = new ArrayList<String>(int$$16);
      for (int int$$17 = 0; int$$17 <int$$16; int$$17++) {
        list$$6 .add(parcel$$2 .readString());
      }
    }
    run$$3.timestampList = list$$6;
    run$$3.pause_at = parcel$$2 .readString();
    run$$3.stravaActivityId = parcel$$2 .readString();
    run$$3.mapUrl = parcel$$2 .readString();
    run$$3.category = parcel$$2 .readString();
    com.solvelio.android.model.Run run$$4 = run$$3;
    // The finished Run is stored under the key read from the parcel, so later back-references
    // carrying that key return this instance.
    identityMap$$1 .put(identity$$1, run$$4);
    return run$$4;
  }

/**
 * Android uses CREATOR to rebuild the wrapper from a parcel; getParcel then yields the Run.
 */
public static final Parcelable.Creator<Run$$Parcelable> CREATOR = new Creator<Run$$Parcelable>() {


    @Override
    public Run$$Parcelable createFromParcel(Parcel parcel$$3) {
      // Each rebuild starts with an empty identity collection, so keys never carry over between
      // parcels.
      return new Run$$Parcelable(read(parcel$$3, new IdentityCollection()));
    }

    @Override
    public Run$$Parcelable[] newArray(int size) {
      return new Run$$Parcelable[size];
    }

};
}
