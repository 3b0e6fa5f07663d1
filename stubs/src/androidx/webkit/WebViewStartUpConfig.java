// Stand-in for androidx.webkit (not served): only the members the app calls.
package androidx.webkit;

import java.util.concurrent.Executor;

/** How to start the WebView: the executor for its background work, and whether UI-thread tasks run. */
public final class WebViewStartUpConfig {
    private final Executor backgroundExecutor;
    private final boolean shouldRunUiThreadStartUpTasks;

    private WebViewStartUpConfig(Executor backgroundExecutor, boolean shouldRunUiThreadStartUpTasks) {
        this.backgroundExecutor = backgroundExecutor;
        this.shouldRunUiThreadStartUpTasks = shouldRunUiThreadStartUpTasks;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public boolean shouldRunUiThreadStartUpTasks() {
        return shouldRunUiThreadStartUpTasks;
    }

    public static final class Builder {
        private final Executor backgroundExecutor;
        private boolean shouldRunUiThreadStartUpTasks = true;

        public Builder(Executor backgroundExecutor) {
            this.backgroundExecutor = backgroundExecutor;
        }

        public Builder setShouldRunUiThreadStartUpTasks(boolean shouldRun) {
            this.shouldRunUiThreadStartUpTasks = shouldRun;
            return this;
        }

        public WebViewStartUpConfig build() {
            return new WebViewStartUpConfig(backgroundExecutor, shouldRunUiThreadStartUpTasks);
        }
    }
}
