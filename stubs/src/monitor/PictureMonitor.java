// Stand-in for an unidentified SDK (not served): only the members the app calls.
// Not the app's tv.fenreren.android.livetv.PictureMonitor.
package monitor;

/** Asked to load its data ahead of use. */
public interface PictureMonitor {
    void prefetch();
}
