// Stand-in for org.chromium.support_lib_boundary (not served; the WebView side of androidx.webkit): only the members the app calls.
package org.chromium.support_lib_boundary;

import java.util.concurrent.Executor;

/** What the WebView needs to start up: the executor for background work and whether UI-thread tasks run. */
public interface WebViewStartUpConfigBoundaryInterface {
    Executor getBackgroundExecutor();

    boolean shouldRunUiThreadStartUpTasks();
}
