/*
 * Routes a key event to one of three LiveTvActivity handlers chosen by kind. Each handler's
 * boolean result is returned as given; under View.OnKeyListener, true means the key was consumed
 * and the view does not handle it further.
 */
package tv.fenreren.android.livetv;

import android.view.KeyEvent;
import android.view.View;

public final class KeyEventDispatcher implements View.OnKeyListener {
    public final int kind;
    public final LiveTvActivity activity;

    public KeyEventDispatcher(LiveTvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                return LiveTvActivity.bridgeTvNavigationKey(activity, view, keyCode, event);
            case 1:
                return LiveTvActivity.wireGuideNavigationKey(activity, view, keyCode, event);
            default:
                return LiveTvActivity.wireGuideNavigationRetry(activity, view, keyCode, event);
        }
    }
}
