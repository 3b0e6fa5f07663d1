/*
 * Highlights a movie card while a pointer hovers over it; on exit, the highlight stays only if the
 * card holds focus.
 */
package tv.fenreren.android.ui;

import android.view.MotionEvent;
import android.view.View;

import tv.fenreren.android.livetv.FocusHelper;

public final class HoverFocusListener implements View.OnHoverListener {
    public final MovieCardView owner;

    public HoverFocusListener(MovieCardView parent) {
        owner = parent;
    }

    @Override
    public final boolean onHover(View hoverView, MotionEvent event) {
        MovieCardView card = owner;
        // 9: hover enter, 10: hover exit
        int action = event.getActionMasked();
        if (action == 9) {
            FocusHelper.setHighlighted(hoverView, true);
        }
        action = event.getActionMasked();
        if (action == 10) {
            boolean focused = card.hasFocus();
            FocusHelper.setHighlighted(hoverView, focused);
        }

        // Returning false leaves the hover event unconsumed, so the view's own hover handling
        // still runs.
        return false;
    }
}
