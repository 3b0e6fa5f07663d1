/*
 * When the observed window gains focus, reschedules the manager's refresh task on its handler;
 * losing focus does nothing.
 */
package app.dispatch;

public final class WindowFocusListener implements android.view.ViewTreeObserver.OnWindowFocusChangeListener {

    public final AnnouncementManager owner;

    public WindowFocusListener(AnnouncementManager owner) {
        this.owner = owner;
    }

    @Override // android.view.ViewTreeObserver.OnWindowFocusChangeListener
    public void onWindowFocusChanged(boolean hasFocus) {
        AnnouncementManager outer = this.owner;
        RefreshTask cb = outer.refreshTask;
        android.os.Handler handler = outer.mainHandler;
        if (hasFocus) {
            // Dropping any pending post of the task before posting again keeps repeated focus
            // gains from stacking several queued runs.
            handler.removeCallbacks(cb);
            handler.post(cb);
        }
    }
}
