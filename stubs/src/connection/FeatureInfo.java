// Stand-in for the Play services Feature (not served), under the name the app's code uses: only the members
// MultiParcelCreator calls (case 23, ServiceRequest fields 10 and 11).
package connection;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class FeatureInfo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(23);

    public final int version;
    /** -1 when the field was absent. */
    public final long longVersion;
    public final String name;

    public FeatureInfo(int version, long longVersion, String name) {
        this.version = version;
        this.longVersion = longVersion;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Field 1 the name, 2 the int, 3 the long: the layout case 23 reads. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 1, name);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(version);
        ParcelWriter.writeHeader(parcel, 3, 8);
        parcel.writeLong(longVersion);
        ParcelWriter.finishObject(parcel, position);
    }
}
