// Stand-in for a library Parcelable merged into MultiParcelCreator (case 27; not served and not named by the map),
// under the name the app's code uses: only the constructor called. It reads its own layout from the parcel; the
// real layout is unknown, so this one reads a single list written with Parcel.writeList.
package items;

import android.os.Parcel;

import java.util.ArrayList;

public final class ParcelableList {
    public final ArrayList items;

    public ParcelableList(Parcel parcel) {
        this.items = parcel.readArrayList(ParcelableList.class.getClassLoader());
    }
}
