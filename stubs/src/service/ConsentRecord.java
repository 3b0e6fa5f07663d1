// Stand-in for a Play services SafeParcelable (not served) that the R8-merged MultiParcelCreator reads as case 8,
// under the name the app's code uses: only the members called.
package service;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class ConsentRecord implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(8);

    public final StatusFlags flags;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final int[] firstValues;
    public final int value;
    public final int[] secondValues;

    /** Values in field-id order 1 to 6. */
    public ConsentRecord(StatusFlags flags, boolean firstFlag, boolean secondFlag, int[] firstValues, int value, int[] secondValues) {
        this.flags = flags;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.firstValues = firstValues;
        this.value = value;
        this.secondValues = secondValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Fields 4 and 6 are int arrays in a variable-size frame; null arrays are left out. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeParcelable(parcel, 1, this.flags, flags);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(firstFlag ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(secondFlag ? 1 : 0);
        if (firstValues != null) {
            int start = ParcelWriter.beginObject(parcel, 4);
            parcel.writeIntArray(firstValues);
            ParcelWriter.finishObject(parcel, start);
        }
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(value);
        if (secondValues != null) {
            int start = ParcelWriter.beginObject(parcel, 6);
            parcel.writeIntArray(secondValues);
            ParcelWriter.finishObject(parcel, start);
        }
        ParcelWriter.finishObject(parcel, position);
    }
}
