/*
 * Runs a stored Runnable when its view is clicked. Every mode takes the same path, so the mode
 * value does not change behaviour.
 */
package tv.fenreren.android.livetv;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;

    /**
     * The action must not be null, because onClick calls it without a check.
     */
    public RunnableClickListener(Runnable action, int i) {
        this.mode = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        Runnable runnable = this.action;
        switch (i) {
            case 0:
                runnable.run();
                return;
            case 1:
                runnable.run();
                return;
            default:
                int i2 = RecordingsActivity.DEFAULT_CODE;
                runnable.run();
                return;
        }
    }
}
