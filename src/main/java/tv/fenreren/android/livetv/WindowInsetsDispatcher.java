/*
 * Routes a view's window-inset callbacks by kind: kind 0 passes them to
 * DvrFullscreenWindow.handleInsets, and any other kind to LiveTvActivity.handleCreateInsets. The
 * owner must match its kind, or the cast throws ClassCastException.
 */
package tv.fenreren.android.livetv;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsDispatcher implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final Object owner;

    public WindowInsetsDispatcher(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (kind) {
            case 0:
                return DvrFullscreenWindow.handleInsets((DvrFullscreenWindow) owner, view, insets);
            default:
                return LiveTvActivity.handleCreateInsets((LiveTvActivity) owner, view, insets);
        }
    }
}
