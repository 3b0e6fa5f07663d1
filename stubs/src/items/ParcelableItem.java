// Stand-in for a library Parcelable merged into MultiParcelCreator (case 28; not served and not named by the map),
// under the name the app's code uses: only the constructor called. It reads its own layout from the parcel; the
// real layout is unknown, so this one reads a single value written with Parcel.writeValue.
package items;

import android.os.Parcel;

public final class ParcelableItem {
    public final Object value;

    public ParcelableItem(Parcel parcel) {
        this.value = parcel.readValue(ParcelableItem.class.getClassLoader());
    }
}
