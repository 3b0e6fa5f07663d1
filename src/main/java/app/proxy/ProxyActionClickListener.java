/*
 * Handles the proxy settings screen's buttons, chosen by action. Action 0 disables the test
 * button, shows a connecting status and runs a background task on the activity's executor; any
 * other value closes the activity.
 */
package app.proxy;

import tasks.ArgRunnable;
import tv.fenreren.android.proxy.ProxySettingsActivity;

public final class ProxyActionClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final ProxySettingsActivity activity;

    public ProxyActionClickListener(ProxySettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        if (action == 0) {
            // Disabled first so further taps cannot queue more test tasks.
            activity.testButton.setEnabled(false);
            activity.statusView.setText("Connecting through the proxy\u2026");
            activity.executor.execute(new ArgRunnable(13, activity));
        } else {
            activity.finish();
        }
    }
}
