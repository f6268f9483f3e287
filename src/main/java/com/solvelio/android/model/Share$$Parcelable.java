/*
 * Turns a Share into an Android Parcel and rebuilds it, using the Parceler identity scheme. write
 * first emits an identity key and then emits the fields only the first time an instance is seen.
 * read consumes exactly the same order, so the two field sequences must stay in step. Each
 * top-level write or createFromParcel starts its own IdentityCollection, so repeated references
 * within one pass come back as one object.
 */
package com.solvelio.android.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Share$$Parcelable implements Parcelable, ParcelWrapper<Share> {

    private Share share;

    /**
     * Android uses this to rebuild wrappers from a Parcel, and each call starts with an empty
     * identity map.
     */
    public static final Parcelable.Creator<Share$$Parcelable> CREATOR = new Parcelable.Creator<Share$$Parcelable>() {
        public Share$$Parcelable createFromParcel(Parcel parcel) {
            return new Share$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public Share$$Parcelable[] newArray(int size) {
            return new Share$$Parcelable[size];
        }
    };

    public Share$$Parcelable(Share share) {
        this.share = share;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(share, parcel, i, new IdentityCollection());
    }

    public static void write(Share share, Parcel parcel, int i, IdentityCollection identityMap) {
        // getKey gives -1 for an instance not yet written. A repeat writes only its key, and read
        // resolves that key to the earlier object.
        int key = identityMap.getKey(share);
        if (key != -1) {
            parcel.writeInt(key);
        } else {
            // put assigns the new key, which precedes the fields so read can register the object
            // under it.
            parcel.writeInt(identityMap.put(share));
            parcel.writeString(share.routeMapFileName);
            parcel.writeString(share.routeFileName);
            parcel.writeString(share.distance);
            parcel.writeString(share.duration);
            parcel.writeString(share.pace);
            parcel.writeString(share.calories);
            // The boolean travels as 1 or 0, and read treats only 1 as true.
            parcel.writeInt(share.isEbib ? 1 : 0);
            parcel.writeString(share.eBibUrl);
            parcel.writeString(share.finalBitmapFileName);
            // The Uri is written as a nested Parcelable with the caller's flags and read back with
            // this class's loader.
            parcel.writeParcelable(share.imageBgUri, i);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Share getParcel() {
        return share;
    }

    public static Share read(Parcel parcel, IdentityCollection identityMap) {
        int key = parcel.readInt();
        // A known key means the object was already built in this pass. If the key is still only
        // reserved, the object is still under construction, which means a reference cycle through
        // the constructor that cannot be resolved.
        if (identityMap.containsKey(key)) {
            if (identityMap.isReserved(key)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (Share) identityMap.get(key);
        }
        // The slot is reserved before anything is read so a nested self-reference hits the
        // reserved check. The first six strings feed the @ParcelConstructor in parameter order,
        // and the other fields are set afterwards.
        int key2 = identityMap.reserve();
        String routeMapFileName = parcel.readString();
        String routeFileName = parcel.readString();
        String distance = parcel.readString();
        String duration = parcel.readString();
        String pace = parcel.readString();
        String calories = parcel.readString();
        Share share = new Share(routeMapFileName, routeFileName, distance, duration, pace, calories);
        // Fills the reserved slot, so the key is no longer treated as under construction.
        identityMap.put(key2, share);
        share.isEbib = parcel.readInt() == 1;
        share.eBibUrl = parcel.readString();
        share.finalBitmapFileName = parcel.readString();
        share.imageBgUri = (Uri) parcel.readParcelable(Share$$Parcelable.class.getClassLoader());
        // Also registers the object under the key taken from the stream, so later back-references
        // carrying that key resolve to it.
        identityMap.put(key, share);
        return share;
    }
}
