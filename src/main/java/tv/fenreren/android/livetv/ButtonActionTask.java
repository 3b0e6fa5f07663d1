/*
 * Runnable that acts on one Button when run: kind 0 calls performClick, which fires its click
 * listener, and any other kind calls requestFocus instead.
 */
package tv.fenreren.android.livetv;

import android.widget.Button;

public final class ButtonActionTask implements Runnable {
    public final int kind;
    public final Button button;

    public ButtonActionTask(Button button, int kind) {
        this.kind = kind;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                button.performClick();
                return;
            }
            default: {
                button.requestFocus();
                return;
            }
        }
    }
}
