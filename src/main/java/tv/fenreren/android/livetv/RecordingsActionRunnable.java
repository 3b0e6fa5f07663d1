/*
 * Runs one recordings-screen action, picked by kind. The actions are: opening live TV to schedule
 * a recording, confirming a bulk clear, loading recordings and posting them back, opening the DVR
 * player, showing failure toasts, refreshing, repairing interrupted recordings, closing the
 * screen, or switching between the saved and scheduled tabs.
 */
package tv.fenreren.android.livetv;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

import app.diagnostics.RecordingsTask;
import android.widget.Toast;

public final class RecordingsActionRunnable implements Runnable {
    public final int kind;
    public final RecordingsActivity activity;

    public RecordingsActionRunnable(RecordingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.kind;
        RecordingsActivity recordingsActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = RecordingsActivity.DEFAULT_CODE;
                // Opens the live TV screen with schedule_recording set to true; this screen is not
                // finished.
                recordingsActivity.startActivity(new Intent(recordingsActivity, LiveTvActivity.class).putExtra("schedule_recording", true));
                return;
            case 1:
                // The dialog wording and the clear listener both follow the current tab. If
                // scheduledTab is true, scheduled recordings are cancelled; if false, saved files
                // are deleted. Keep only closes the dialog.
                boolean z = recordingsActivity.scheduledTab;
                AlertDialog.Builder builder = new AlertDialog.Builder(recordingsActivity);
                builder.setTitle(z ? "Cancel all scheduled recordings?" : "Delete all saved recordings?");
                builder.setMessage(z ? "Future recordings will not start." : "This removes saved videos from this device. An active recording will be kept.");
                builder.setNegativeButton("Keep", null);
                builder.setPositiveButton(z ? "Cancel all" : "Delete all", new ClearRecordingsListener(recordingsActivity, z)).show();
                return;
            case 2:
                // The recordings and the free space are read in this runnable. The result is
                // posted to the main handler as RecordingsTask kind 3, so the screen update runs
                // on that handler's thread.
                ArrayList loadRecordings = recordingsActivity.store.loadRecordings();
                // The store's directory is cast to File so its usable space in bytes can be
                // reported with the list.
                recordingsActivity.mainHandler.post(new RecordingsTask(recordingsActivity, loadRecordings, ((File) recordingsActivity.store.directory).getUsableSpace(), 3));
                return;
            case 3:
                // Kinds 3 and 4 do the same thing: they open the DVR player with no extras.
                i2 = RecordingsActivity.DEFAULT_CODE;
                recordingsActivity.startActivity(new Intent(recordingsActivity, DvrPlayerActivity.class));
                return;
            case 4:
                i2 = RecordingsActivity.DEFAULT_CODE;
                recordingsActivity.startActivity(new Intent(recordingsActivity, DvrPlayerActivity.class));
                return;
            case 5:
                i2 = RecordingsActivity.DEFAULT_CODE;
                // Toast length 1 is LENGTH_LONG, used for both failure messages.
                Toast.makeText(recordingsActivity, "Some recordings could not be deleted", 1).show();
                return;
            case 6:
                i2 = RecordingsActivity.DEFAULT_CODE;
                recordingsActivity.refreshRecordings();
                return;
            case 7:
                i2 = RecordingsActivity.DEFAULT_CODE;
                Toast.makeText(recordingsActivity, "Could not delete recording", 1).show();
                return;
            case 8:
                // Repairs recordings left "recording" by a stopped process (posted on every
                // onCreate); deleting everything belongs to kind 1's confirmed clear.
                recordingsActivity.store.recoverInterrupted();
                return;
            case 9:
                recordingsActivity.finish();
                return;
            case 10:
                // Kind 10 selects saved recordings, and any unlisted kind selects the scheduled
                // tab. The flag is changed before the layout is rebuilt.
                recordingsActivity.scheduledTab = false;
                recordingsActivity.buildLayout();
                return;
            default:
                recordingsActivity.scheduledTab = true;
                recordingsActivity.buildLayout();
                return;
        }
    }
}
