/*
 * Turns a UserEventProgress into an Android Parcel and rebuilds it. It writes an identity key
 * first and then, only for a first-seen instance, profile and progress as Java-serialized objects
 * followed by id and email. read mirrors that order, so changing one side means changing the
 * other. A fresh IdentityCollection per top-level pass lets repeated references resolve to one
 * object.
 */
package com.solvelio.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class UserEventProgress$$Parcelable implements Parcelable, ParcelWrapper<UserEventProgress> {

    private UserEventProgress userEventProgress;

    public static final Parcelable.Creator<UserEventProgress$$Parcelable> CREATOR = new Parcelable.Creator<UserEventProgress$$Parcelable>() {
        public UserEventProgress$$Parcelable createFromParcel(Parcel parcel) {
            return new UserEventProgress$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public UserEventProgress$$Parcelable[] newArray(int size) {
            return new UserEventProgress$$Parcelable[size];
        }
    };

    public UserEventProgress$$Parcelable(UserEventProgress userEventProgress) {
        this.userEventProgress = userEventProgress;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(userEventProgress, parcel, i, new IdentityCollection());
    }

    public static void write(UserEventProgress userEventProgress, Parcel parcel, int i, IdentityCollection identityMap) {
        int key = identityMap.getKey(userEventProgress);
        // -1 means this instance has not been written yet. A repeat emits only its key.
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            parcel.writeInt(identityMap.put(userEventProgress));
            // These use Java serialization, which works because UserProfile and UserProgress
            // implement Serializable. Being inner classes, they also bring their enclosing object
            // into the stream.
            parcel.writeSerializable(userEventProgress.profile);
            parcel.writeSerializable(userEventProgress.progress);
            parcel.writeInt(userEventProgress.id);
            parcel.writeString(userEventProgress.email);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public UserEventProgress getParcel() {
        return userEventProgress;
    }

    public static UserEventProgress read(Parcel parcel, IdentityCollection identityMap) {
        int key = parcel.readInt();
        // A reserved key means the object is still being built, so a reference back to it is a
        // loop and reading stops.
        if (identityMap.containsKey(key)) {
            if (identityMap.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (UserEventProgress) identityMap.get(key);
        }
        // Unlike Share, the object is created with the no-arg constructor and registered before
        // any field is read.
        int key2 = identityMap.reserve();
        UserEventProgress userEventProgress = new UserEventProgress();
        identityMap.put(key2, userEventProgress);
        // The casts must match what write stored, in the order profile, progress, id, email.
        userEventProgress.profile = (UserEventProgress.UserProfile)parcel.readSerializable();
        userEventProgress.progress = (UserEventProgress.UserProgress)parcel.readSerializable();
        userEventProgress.id = parcel.readInt();
        userEventProgress.email = parcel.readString();
        // Registered under the key taken from the stream so later back-references in the same pass
        // resolve to this object.
        identityMap.put(key, userEventProgress);
        return userEventProgress;
    }
}
