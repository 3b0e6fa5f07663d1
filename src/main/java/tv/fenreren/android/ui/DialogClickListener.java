/*
 * Handles dialog buttons for NativeSubtitleController. Mode 0 reopens the language menu. Any other
 * mode abandons the current request: it increments the controller's requestId and cancels every
 * task queued on its taskRunner.
 */
package tv.fenreren.android.ui;

import android.content.DialogInterface;

public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final NativeSubtitleController controller;

    public DialogClickListener(NativeSubtitleController nativeSubtitleController, int i) {
        this.mode = i;
        this.controller = nativeSubtitleController;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.controller.showLanguageMenu();
                return;
            default:
                NativeSubtitleController c = this.controller;
                c.requestId++;
                c.taskRunner.cancelAll();
                return;
        }
    }
}
