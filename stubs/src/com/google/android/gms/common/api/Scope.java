// Stand-in for Play services Scope (not served): only the members MultiParcelCreator uses (case 25, ServiceRequest field 6).
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

/**
 * No equals here: same-uri scopes differ, unlike Play services.
 */
public final class Scope implements Parcelable {
    /** Read by case 25 of the merged creator. */
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(25);

    public final int version;
    public final String uri;

    public Scope(int version, String uri) {
        this.version = version;
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field 1 the int, field 2 the string: the layout case 25 reads. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(version);
        ParcelWriter.writeString(parcel, 2, uri);
        ParcelWriter.finishObject(parcel, position);
    }
}
