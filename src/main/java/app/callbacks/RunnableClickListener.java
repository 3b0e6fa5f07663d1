/*
 * Handles a click by running the stored action for types 0 and 1, which behave the same, and for
 * any other type passes the action and the clicked view to
 * MainActivity.forwardBackgroundSettingClick.
 */
package app.callbacks;

import android.view.View;

import tv.fenreren.android.MainActivity;

public final class RunnableClickListener implements View.OnClickListener {

    public final int type;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int type) {
        this.type = type;
        this.action = action;
    }

    @Override
    public void onClick(final View v) {
        switch (type) {
            case 0:
                action.run();
                break;
            case 1:
                action.run();
                break;
            default:
                MainActivity.forwardBackgroundSettingClick(action, v);
                break;
        }
    }
}
