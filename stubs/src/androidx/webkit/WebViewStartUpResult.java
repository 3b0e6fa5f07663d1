// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

import java.util.List;

/** Timings of a finished start-up: time spent on the UI thread in total and in its longest task. */
public interface WebViewStartUpResult {
    Long getTotalTimeInUiThreadMillis();

    Long getMaxTimePerTaskInUiThreadMillis();

    List<Throwable> getBlockingStartUpLocations();

    List<Throwable> getAsyncStartUpLocations();
}
