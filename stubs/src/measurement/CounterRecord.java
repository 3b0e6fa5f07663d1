// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 11, under the name the app's code uses: only the constructor called.
package measurement;

public final class CounterRecord {
    /** Field 2. */
    public final int value;
    /** Field 1. */
    public final long firstLong;
    /** Field 3. */
    public final long secondLong;

    public CounterRecord(int value, long firstLong, long secondLong) {
        this.value = value;
        this.firstLong = firstLong;
        this.secondLong = secondLong;
    }
}
