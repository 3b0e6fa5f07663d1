// Stand-in for a Play services SafeParcelable (not served) that the R8-merged MultiParcelCreator reads as case 6,
// under the name the app's code uses: only the members called.
package service;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class StatusFlags implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(6);

    public final int version;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final int firstValue;
    public final int secondValue;

    /** Values in field-id order 1 to 5. */
    public StatusFlags(int version, boolean firstFlag, boolean secondFlag, int firstValue, int secondValue) {
        this.version = version;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(version);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(firstFlag ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(secondFlag ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(firstValue);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(secondValue);
        ParcelWriter.finishObject(parcel, position);
    }
}
