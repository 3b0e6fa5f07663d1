// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 19, under the name the app's code uses: only the constructor called.
package measurement;

import java.util.List;

public final class ItemSet {
    /** Field 1: LocationRecord items; null when absent. */
    public final List<LocationRecord> items;

    public ItemSet(List<LocationRecord> items) {
        this.items = items;
    }
}
