package tv.fenreren.android.livetv;

import android.content.DialogInterface;

/** A dialog's Back button: it only closes the dialog. */
public final class BackButtonListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing else happens, and the screen behind the dialog keeps its state.
        dialog.dismiss();
    }
}
