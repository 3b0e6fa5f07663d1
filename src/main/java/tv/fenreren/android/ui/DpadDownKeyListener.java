/*
 * Handles D-pad down (key code 20) for the player in NativeSubtitleController. On the press, it
 * shows the player's controller and moves focus to the exo_progress seek bar. Both press and
 * release are consumed, so neither reaches other key handling. Any other key returns false and
 * goes on to the default handling. Modes 0 and 1 behave the same. Other modes also fall back to
 * focusing the player view when the layout has no exo_progress view.
 */
package tv.fenreren.android.ui;

import android.view.KeyEvent;
import android.view.View;

import tv.fenreren.android.R;

public final class DpadDownKeyListener implements View.OnKeyListener {
    public final int mode;
    public final NativeSubtitleController controller;

    public DpadDownKeyListener(NativeSubtitleController nativeSubtitleController, int i) {
        this.mode = i;
        this.controller = nativeSubtitleController;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        boolean handled;
        NativeSubtitleController c;
        View findViewById;
        switch (this.mode) {
            case 0:
                NativeSubtitleController c2 = this.controller;
                if (i == 20) {
                    // Action 0 is ACTION_DOWN; the matching release is swallowed too, because
                    // handled is still set to true.
                    if (keyEvent.getAction() == 0) {
                        c2.playerView.showController();
                        View findViewById2 = c2.playerView.findViewById(R.id.exo_progress);
                        if (findViewById2 != null) {
                            findViewById2.requestFocus();
                        }
                    }
                    handled = true;
                } else {
                    // Returning false leaves every non-D-pad-down key to the view's normal
                    // handling.
                    handled = false;
                }
                return handled;
            case 1:
                NativeSubtitleController c3 = this.controller;
                if (i == 20) {
                    if (keyEvent.getAction() == 0) {
                        c3.playerView.showController();
                        View findViewById3 = c3.playerView.findViewById(R.id.exo_progress);
                        if (findViewById3 != null) {
                            findViewById3.requestFocus();
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            default:
                c = this.controller;
                if (i == 20) {
                    if (keyEvent.getAction() == 0) {
                        c.playerView.showController();
                        findViewById = c.playerView.findViewById(R.id.exo_progress);
                        if (findViewById != null) {
                            findViewById.requestFocus();
                        } else {
                            c.playerView.requestFocus();
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
        }
    }
}
