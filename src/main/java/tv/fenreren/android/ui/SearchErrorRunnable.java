/*
 * Delivers a failed subtitle request's error back to NativeSubtitleController on whichever thread
 * runs this task. The mode picks the event name: 0 is restore_download, 1 is restore_search, and
 * anything else is search. Each mode first drops the error if the controller is closed, or if its
 * requestId no longer equals the generation captured at construction, so a late failure from a
 * superseded request is not reported.
 */
package tv.fenreren.android.ui;

public final class SearchErrorRunnable implements Runnable {
    public final int mode;
    public final NativeSubtitleController owner;

    public SearchErrorRunnable(NativeSubtitleController owner, int generation, Exception error, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.generation = generation;
        this.error = error;
    }

    /**
     * The controller's requestId at the time the failed request began.
     */
    public final int generation;

    public final Exception error;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                NativeSubtitleController controller = this.owner;
                int generation = this.generation;
                Exception error = this.error;
                // Example: if generation is 3 and requestId is now 4, a newer request is running
                // and this error is ignored.
                if (!controller.closed && generation == controller.requestId) {
                    controller.reportEvent("restore_download", error, 0);
                    return;
                }
                return;
            case 1:
                NativeSubtitleController controller2 = this.owner;
                int generation2 = this.generation;
                Exception error2 = this.error;
                if (controller2.closed || generation2 != controller2.requestId) {
                    return;
                }
                controller2.reportEvent("restore_search", error2, 0);
                return;
            default:
                NativeSubtitleController controller3 = this.owner;
                int generation3 = this.generation;
                Exception error3 = this.error;
                if (controller3.closed || generation3 != controller3.requestId) {
                    return;
                }
                controller3.reportEvent("search", error3, 0);
                // Only a plain search failure shows a dialog. The dialog is given an
                // OverlayMenuAction in mode 0 for the same controller.
                controller3.showErrorDialog(error3, new OverlayMenuAction(controller3, 0));
                return;
        }
    }
}
