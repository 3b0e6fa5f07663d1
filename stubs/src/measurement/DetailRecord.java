// Stand-in for a Play services measurement parcel (not served) that the R8-merged MultiParcelCreator reads as
// case 12, under the name the app's code uses: only the constructor called.
package measurement;

public final class DetailRecord {
    public final String firstString;
    public final String secondString;
    public final Measurement measurement;
    public final long firstLong;
    public final boolean flag;
    public final String thirdString;
    public final SessionInfo firstInfo;
    public final long secondLong;
    public final SessionInfo secondInfo;
    public final long thirdLong;
    public final SessionInfo thirdInfo;

    /** Values in field-id order 2 to 12. */
    public DetailRecord(String firstString, String secondString, Measurement measurement, long firstLong, boolean flag, String thirdString, SessionInfo firstInfo, long secondLong, SessionInfo secondInfo, long thirdLong, SessionInfo thirdInfo) {
        this.firstString = firstString;
        this.secondString = secondString;
        this.measurement = measurement;
        this.firstLong = firstLong;
        this.flag = flag;
        this.thirdString = thirdString;
        this.firstInfo = firstInfo;
        this.secondLong = secondLong;
        this.secondInfo = secondInfo;
        this.thirdLong = thirdLong;
        this.thirdInfo = thirdInfo;
    }
}
