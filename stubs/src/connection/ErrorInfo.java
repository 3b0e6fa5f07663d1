// Stand-in for a Play services SafeParcelable (not served) that the R8-merged MultiParcelCreator reads as case 24,
// under the name the app's code uses: only the constructor called.
package connection;

public final class ErrorInfo {
    public final int firstValue;
    public final int secondValue;
    public final String message;
    public final boolean flag;

    /** Fields 3 and 4, then 2, then 1. */
    public ErrorInfo(int firstValue, int secondValue, String message, boolean flag) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.message = message;
        this.flag = flag;
    }
}
