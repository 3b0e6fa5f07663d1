/*
 * A click listener that holds a MainActivity and a download snapshot and, on each click, hands
 * both plus the clicked view to one of two MainActivity static handlers. The mode fixed at
 * construction picks the handler: 0 goes to forwardMyDownloadsClick, and any other value goes to
 * onDownloadItemClick.
 */
package app.control;

import android.view.View;

import downloads.DownloadSnapshot;
import tv.fenreren.android.MainActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final DownloadSnapshot item;

    public ActivityClickListener(MainActivity activity, DownloadSnapshot downloadSnapshot, int i) {
        this.mode = i;
        this.activity = activity;
        this.item = downloadSnapshot;
    }

    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity.forwardMyDownloadsClick(this.activity, this.item, view);
                return;
            default:
                MainActivity.onDownloadItemClick(this.activity, this.item, view);
                return;
        }
    }
}
