// Stand-in for a Play services SafeParcelable (not served; the element of ValueHolder's list) that the R8-merged
// MultiParcelCreator reads as case 5, under the name the app's code uses: only the members called.
package service;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class ChannelInfo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(5);

    public final int field1;
    public final int field2;
    public final int field3;
    public final long field4;
    public final long field5;
    public final String field6;
    public final String field7;
    public final int field8;
    public final int field9;

    /** Values in field-id order 1 to 9. */
    public ChannelInfo(int field1, int field2, int field3, long field4, long field5, String field6, String field7, int field8, int field9) {
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(field1);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(field2);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(field3);
        ParcelWriter.writeHeader(parcel, 4, 8);
        parcel.writeLong(field4);
        ParcelWriter.writeHeader(parcel, 5, 8);
        parcel.writeLong(field5);
        ParcelWriter.writeString(parcel, 6, field6);
        ParcelWriter.writeString(parcel, 7, field7);
        ParcelWriter.writeHeader(parcel, 8, 4);
        parcel.writeInt(field8);
        ParcelWriter.writeHeader(parcel, 9, 4);
        parcel.writeInt(field9);
        ParcelWriter.finishObject(parcel, position);
    }
}
