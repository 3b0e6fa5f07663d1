// Stand-in for a library Parcelable merged into MultiParcelCreator (case 0, one bare int; not served and not named
// by the map), under the name the app's code uses: only the constructor called.
package app.parcel;

public final class ParcelVersion {
    public final int value;

    public ParcelVersion(int value) {
        this.value = value;
    }
}
