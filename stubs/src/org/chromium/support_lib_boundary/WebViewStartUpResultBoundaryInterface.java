// Stand-in for org.chromium.support_lib_boundary (not served; the WebView side of androidx.webkit): only the members the app calls.
package org.chromium.support_lib_boundary;

import java.util.List;

/** Timings of a finished WebView start-up. */
public interface WebViewStartUpResultBoundaryInterface {
    Long getTotalTimeInUiThreadMillis();

    Long getMaxTimePerTaskInUiThreadMillis();

    List<Throwable> getBlockingStartUpLocations();

    List<Throwable> getAsyncStartUpLocations();
}
