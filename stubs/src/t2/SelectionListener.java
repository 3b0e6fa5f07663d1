// Stand-in under the caller's name (lt.PlaylistTask implements it; an unidentified SDK's value-picker
// listener by its package, LIBRARY-MAP.md "t2"). No caller edited.
package t2;

/** Told the value the user picked, e.g. onSelected(30). */
public interface SelectionListener {
    void onSelected(int value);
}
