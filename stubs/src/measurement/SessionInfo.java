// Stand-in for a Play services measurement parcel (not served; an event) that the R8-merged MultiParcelCreator
// reads as case 15 and writes with writeSessionRecord, under the name the app's code uses: only the members called.
package measurement;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;

public final class SessionInfo implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(15);

    public final String name;
    public final BundleWrapper wrapper;
    public final String origin;
    public final long timestamp;

    /** Values in field-id order 2 to 5. */
    public SessionInfo(String name, BundleWrapper wrapper, String origin, long timestamp) {
        this.name = name;
        this.wrapper = wrapper;
        this.origin = origin;
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        MultiParcelCreator.writeSessionRecord(this, parcel, flags);
    }
}
