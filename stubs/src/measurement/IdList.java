// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 18, under the name the app's code uses: only the constructor called.
package measurement;

import java.util.List;

public final class IdList {
    /** Field 1; null when absent. */
    public final List<Integer> ids;

    public IdList(List<Integer> ids) {
        this.ids = ids;
    }
}
