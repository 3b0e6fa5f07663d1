/*
 * Reacts when a TrackOptionsDialog's dialogs are dismissed: kind 0 is the main dialog, and any
 * other kind is its secondary language dialog.
 */
package tv.fenreren.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final TrackOptionsDialog owner;

    public DialogDismissListener(TrackOptionsDialog parent, int kind) {
        this.kind = kind;
        this.owner = parent;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        TrackOptionsDialog owner = this.owner;
        String command;
        Runnable listener;
        switch(this.kind) {
            case 0:
                // Closing the main dialog also closes any open secondary one;
                // TrackPickerItemListener gives that one a kind 1 listener, which only clears the
                // reference.
                Dialog dialog = owner.alternateDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    owner.alternateDialog = null;
                }
                command = "close";
                owner.sendCommand(command, null);
                owner.dialog = null;
                if (!owner.destroyed) {
                    listener = owner.listener;
                    listener.run();
                }
                break;
            default:
                owner.alternateDialog = null;
                break;
        }

    }
}
