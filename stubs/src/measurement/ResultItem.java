// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 16, under the name the app's code uses: only the constructor called.
package measurement;

public final class ResultItem {
    /** Field 3. */
    public final int value;
    /** Field 2. */
    public final long longValue;
    /** Field 1. */
    public final String name;

    public ResultItem(int value, long longValue, String name) {
        this.value = value;
        this.longValue = longValue;
        this.name = name;
    }
}
