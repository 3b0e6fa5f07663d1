package app.layout;

import android.view.ViewTreeObserver;

import tv.fenreren.android.sports.SportsActivity;

/**
 * Re-tries the pending focus of the sports screen after each layout (kind 1), so a card that was
 * not on screen yet gets focus once it is laid out.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Only stored; focus is retried whatever the kind.
     */
    public final int kind;
    public final SportsActivity activity;

    public LayoutListener(int kind, SportsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Runs after every layout pass, not only the first.
        activity.restoreFocus();
    }
}
