// Stand-in for a Play services measurement parcel (not served; event parameters) that the R8-merged
// MultiParcelCreator reads as case 14, under the name the app's code uses: only the members called.
package measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.MultiParcelCreator;
import writer.ParcelWriter;

public final class BundleWrapper implements Parcelable {
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(14);

    public final Bundle bundle;

    public BundleWrapper(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The bundle goes under field 2, where case 14 reads it. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int position = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeBundle(parcel, 2, bundle);
        ParcelWriter.finishObject(parcel, position);
    }
}
