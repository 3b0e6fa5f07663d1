// Stand-in for an unidentified SDK (not served): only the members the app calls.
// Not the app's own PixelCopy listeners.
package capture;

/** Asked whether a feature is on for five int keys. */
public interface PixelCopyListener {
    boolean isEnabled(int first, int second, int third, int fourth, int fifth);
}
