/*
 * A stateless show listener that hands every shown dialog to MainActivity.onDialogShown; it keeps
 * no fields.
 */
package app.control;

import android.content.DialogInterface;

import tv.fenreren.android.MainActivity;

public final class DialogShowListener2 implements android.content.DialogInterface.OnShowListener {
    public DialogShowListener2() {
    }

    public final void onShow(DialogInterface dialogInterface) {
        MainActivity.onDialogShown(dialogInterface);
    }
}
