// Stand-in for an unidentified SDK (not served): only the members the app calls.
// Not the app's app.callbacks.InsetsPaddingListener (a window-insets listener class).
package insets;

import java.util.List;

/** Told a batch of events at once. */
public interface InsetsPaddingListener {
    void onBatch(List events);
}
