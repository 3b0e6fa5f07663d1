/*
 * A dialog option listener that keeps a MainActivity, a media item and a list. On each click it
 * passes them, together with the dialog and the chosen index, to a MainActivity handler picked by
 * the mode.
 */
package app.control;

import android.content.DialogInterface;

import java.util.ArrayList;

import media.MediaItem;
import tv.fenreren.android.MainActivity;

public final class DialogOptionClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final ArrayList currentSection;
    public final MainActivity activity;
    public final MediaItem media;

    public DialogOptionClickListener(MainActivity activity, MediaItem media, ArrayList currentSection, int i) {
        this.mode = i;
        this.activity = activity;
        this.media = media;
        this.currentSection = currentSection;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            // Mode 0 uses forwardSourceOptionClick; every other mode value uses
            // onSourceOptionSelected.
            case 0:
                MainActivity.forwardSourceOptionClick(this.activity, this.media, this.currentSection, dialogInterface, i);
                return;
            default:
                MainActivity.onSourceOptionSelected(this.activity, this.media, this.currentSection, dialogInterface, i);
                return;
        }
    }
}
