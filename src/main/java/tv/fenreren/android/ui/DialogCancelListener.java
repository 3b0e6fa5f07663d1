/*
 * Cancelling the dialog invalidates the subtitle controller's current request by incrementing its
 * request id and cancelling every task queued on its runner.
 */
package tv.fenreren.android.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final NativeSubtitleController session;

    public DialogCancelListener(NativeSubtitleController session) {
        this.session = session;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        NativeSubtitleController controller = session;
        controller.requestId++;
        controller.taskRunner.cancelAll();
    }
}
