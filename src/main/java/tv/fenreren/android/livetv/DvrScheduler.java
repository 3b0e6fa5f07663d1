/*
 * Arms exact RTC wake-up alarms for scheduled recordings and handles the broadcasts they fire. A
 * "record" broadcast looks up its recording by id and then does one of three things: marks it
 * missed, hands over from a running DvrService on a worker thread, or launches DvrService
 * directly. Any other broadcast walks the whole stored index, marking ended recordings missed and
 * re-arming the rest. Each recording gets its own alarm because its id is encoded in the intent
 * data.
 */
package tv.fenreren.android.livetv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import app.dispatch.WorkerTask;

/** Fires scheduled recordings and re-arms their alarms. */
public final class DvrScheduler extends BroadcastReceiver {

  /**
   * Below API 31, exact alarms need no user grant.
   */
  public static boolean canScheduleExact(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true;
    }
    return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
        .canScheduleExactAlarms();
  }

  /**
   * Throws instead of falling back to an inexact alarm. On API 23 and later,
   * setExactAndAllowWhileIdle also fires during Doze.
   */
  public static void scheduleRecording(Context context, Recording recording) {
    if (!canScheduleExact(context)) {
      throw new IllegalStateException("Allow Alarms & reminders to schedule recordings");
    }
    AlarmManager alarms =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarms.setExactAndAllowWhileIdle(
          AlarmManager.RTC_WAKEUP,
          recording.startTime,
          recordingPendingIntent(context, recording.id));
    } else {
      alarms.setExact(
          AlarmManager.RTC_WAKEUP,
          recording.startTime,
          recordingPendingIntent(context, recording.id));
    }
  }

  /** recordingPendingIntent under the name RecordingAction calls. */
  public static PendingIntent alarmIntent(Context context, String recordingId) {
    return recordingPendingIntent(context, recordingId);
  }

  /**
   * Every PendingIntent uses request code 0, but the data URI carries the id, so intents for
   * different recordings do not compare equal. Scheduling the same id again replaces its alarm,
   * and FLAG_UPDATE_CURRENT refreshes the extras.
   */
  public static PendingIntent recordingPendingIntent(Context context, String recordingId) {
    Intent intent = new Intent(context, DvrScheduler.class)
        .setAction("record")
        .setData(Uri.parse("fenreren-recording:" + recordingId))
        .putExtra("id", recordingId);
    return PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    RecordingStore store = new RecordingStore(context);
    String action = intent.getAction();
    if ("record".equals(action)) {
      String id = intent.getStringExtra("id");
      Recording recording = store.findRecording(id);
      // Unknown ids and recordings that isScheduled rejects are ignored.
      if (recording == null || !recording.isScheduled()) {
        return;
      }
      // If the alarm arrives at or after the end time, nothing is recorded; the recording is saved
      // as missed, and save errors are swallowed.
      if (System.currentTimeMillis() >= recording.endTime) {
        recording.state = "missed";
        recording.detail = "The device was unavailable during this recording.";
        try {
          store.saveRecording(recording);
        } catch (Exception ignored) {
        }
        return;
      }
      // A running DvrService with an empty recordingKey or a deadline at or before this start is
      // stopped. goAsync keeps the broadcast alive, and its PendingResult goes to a WorkerTask
      // thread together with the recording and the store. A running service with a later deadline
      // falls through to launch.
      DvrService active = DvrService.instance;
      if (active != null && (active.recordingKey.isEmpty()
          || active.deadlineAt <= recording.startTime)) {
        PendingResult pending = goAsync();
        context.startService(new Intent(context, DvrService.class)
            .setAction("stop"));
        new Thread(
                new WorkerTask(context, recording, store, pending, 7),
                "dvr-next-schedule")
            .start();
        return;
      }
      try {
        // A RuntimeException from the launch, such as a refused background start, is stored as a
        // failed state with a user-facing hint.
        DvrService.launch(
            context,
            recording.key,
            recording.name,
            recording.group,
            recording.id,
            false);
      } catch (RuntimeException launchError) {
        recording.state = "failed";
        recording.detail =
            "Android could not start recording in the background. Open the app and check permissions.";
        try {
          store.saveRecording(recording);
        } catch (Exception ignored) {
        }
      }
      return;
    }

    // Any other broadcast re-arms the stored schedules.
    for (Recording recording : store.readIndex()) {
      // Recordings that isScheduled rejects are left unchanged.
      if (!recording.isScheduled()) {
        continue;
      }
      // Alarms are lost when the device is off, so recordings whose end already passed are marked
      // missed instead of being re-armed; a passed start still before its end fires at once.
      if (recording.endTime <= System.currentTimeMillis()) {
        recording.state = "missed";
        recording.detail = "Scheduled start passed while the device was unavailable.";
        try {
          store.saveRecording(recording);
        } catch (Exception ignored) {
        }
      } else if (canScheduleExact(context)) {
        try {
          scheduleRecording(context, recording);
        } catch (RuntimeException ignored) {
        }
      }
    }
  }
}
