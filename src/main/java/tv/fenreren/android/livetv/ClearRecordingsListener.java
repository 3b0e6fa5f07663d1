package tv.fenreren.android.livetv;

import android.app.AlarmManager;
import android.content.DialogInterface;

/**
 * The confirmed "clear all" of the recordings screen, run on the screen's executor. On the
 * Scheduled tab every scheduled recording is cancelled (alarm and entry); on the Saved tab every
 * saved recording is deleted, except one still recording. Any failure posts kind 5 ("Some
 * recordings could not be deleted"); the list is always refreshed (kind 6).
 */
public final class ClearRecordingsListener implements DialogInterface.OnClickListener {
    public final RecordingsActivity activity;
    public final boolean scheduledTab;

    public ClearRecordingsListener(RecordingsActivity activity, boolean scheduledTab) {
        this.activity = activity;
        this.scheduledTab = scheduledTab;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The deletions run on the screen's executor, off the main thread, and the results come
        // back through mainHandler.
        activity.executor.execute(() -> {
            boolean failed = false;
            for (Recording recording : activity.store.loadRecordings()) {
                // A recording that is still running is skipped on both tabs, so it is neither
                // cancelled nor deleted.
                if (recording.isScheduled() != scheduledTab || recording.isRecording()) continue;
                // One failed entry does not stop the loop, and the remaining recordings are still
                // tried.
                try {
                    if (scheduledTab) {
                        ((AlarmManager) activity.getSystemService("alarm")).cancel(DvrScheduler.alarmIntent(activity, recording.id));
                    }
                    activity.store.delete(recording.id);
                } catch (Exception e) {
                    failed = true;
                }
            }
            if (failed) activity.mainHandler.post(new RecordingsActionRunnable(activity, 5));
            // This is posted after failures too, so the list always shows what is left.
            activity.mainHandler.post(new RecordingsActionRunnable(activity, 6));
        });
    }
}
