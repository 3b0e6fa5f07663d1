// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 17 (and as ItemSet's elements), under the name the app's code uses: only the members called.
package measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class LocationRecord implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(17);

    public final long firstLong;
    public final byte[] bytes;
    public final String firstString;
    public final Bundle bundle;
    public final int value;
    public final long secondLong;
    public final String secondString;

    /** Values in field-id order 1 to 7. */
    public LocationRecord(long firstLong, byte[] bytes, String firstString, Bundle bundle, int value, long secondLong, String secondString) {
        this.firstLong = firstLong;
        this.bytes = bytes;
        this.firstString = firstString;
        this.bundle = bundle;
        this.value = value;
        this.secondLong = secondLong;
        this.secondString = secondString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field 2 is a byte array in a variable-size frame; a null array is left out. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 8);
        parcel.writeLong(firstLong);
        if (bytes != null) {
            int start = ParcelWriter.beginObject(parcel, 2);
            parcel.writeByteArray(bytes);
            ParcelWriter.finishObject(parcel, start);
        }
        ParcelWriter.writeString(parcel, 3, firstString);
        ParcelWriter.writeBundle(parcel, 4, bundle);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(value);
        ParcelWriter.writeHeader(parcel, 6, 8);
        parcel.writeLong(secondLong);
        ParcelWriter.writeString(parcel, 7, secondString);
        ParcelWriter.finishObject(parcel, position);
    }
}
