// Stand-in for a Play services measurement parcel (not served; a user attribute) that the R8-merged
// MultiParcelCreator reads as case 20 and writes with writeMeasurement, under the name the app's code uses: only the
// members called.
package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;

public final class Measurement implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(20);

    public final int version;
    public final String name;
    public final long timestamp;
    public final Long longValue;
    /** Field 5; writeMeasurement does not write it. */
    public final Float floatValue;
    public final String stringValue;
    public final String origin;
    public final Double doubleValue;

    /** Values in field-id order 1 to 8. */
    public Measurement(int version, String name, long timestamp, Long longValue, Float floatValue, String stringValue, String origin, Double doubleValue) {
        this.version = version;
        this.name = name;
        this.timestamp = timestamp;
        this.longValue = longValue;
        this.floatValue = floatValue;
        this.stringValue = stringValue;
        this.origin = origin;
        this.doubleValue = doubleValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        MultiParcelCreator.writeMeasurement(this, parcel);
    }
}
