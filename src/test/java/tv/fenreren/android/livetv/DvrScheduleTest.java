package tv.fenreren.android.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J59, J60 (schedule dialog) and J63: recordings scheduled through the dialog the Live TV screen
 * opens, fired by Robolectric's alarm clock, recorded from the stream stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DvrScheduleTest {
    static final String PLAYLIST = "http://tv-streams.example/playlist.m3u";
    Application app;
    AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server.StubServers.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Granted by default here; the permission test revokes it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() throws Exception {
        DvrCaptureTest.stopCapture();
    }

    /** The schedule dialog as the Live TV screen opens it for a channel. */
    AlertDialog openScheduleDialog() {
        // Only created, not set up: a context is enough for the dialog to open on.
        LiveTvActivity liveTv = Robolectric.buildActivity(LiveTvActivity.class).get();
        RecordingsActivity.showScheduleDialog(liveTv, PLAYLIST, "Movies 1", "Films");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The dialog's default window (five minutes from now, one hour) is scheduled as an exact alarm;
     * the same window again overlaps it; at the start the alarm fires the DVR service, which records
     * the channel until the end time and saves the recording (a 4.5 s window here).
     */
    @Test
    public void scheduledRecordingFiresAndIsSaved() throws Exception {
        DvrCaptureTest.writeChannel("movies", 100);
        AlertDialog dialog = openScheduleDialog();
        // button1 is the dialog's positive button.
        assertTrue(((Button) dialog.findViewById(android.R.id.button1)).getText().toString().contains("Schedule"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Recording scheduled", ShadowToast.getTextOfLatestToast());
        ArrayList<Recording> index = new RecordingStore(app).readIndex();
        assertEquals(1, index.size());
        Recording recording = index.get(0);
        assertEquals("scheduled", recording.state);
        assertEquals(PLAYLIST, recording.key);
        assertEquals("Movies 1", recording.name);
        assertEquals(3_600_000L, recording.endTime - recording.startTime);
        // The exact alarm is set for the recording's start time.
        assertEquals(recording.startTime, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // The same default window again; the overlap is rejected, and the index stays at one
        // entry.
        openScheduleDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This overlaps another recording. Choose a different time.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new RecordingStore(app).readIndex().size());

        // The channel lookup in the playlist is Live TV's; the test hands the channel over as Live TV does.
        DvrService.fakeChannel = new Channel("Movies 1", "Films", "xtream:7", "http://tv-streams.example/live/movies.ts", "");
        // A short window (the dialog's pickers work in whole minutes) is scheduled the same way.
        new RecordingStore(app).deleteRecording(recording.id);
        // Cancelled so the next alarm peeked is the short recording's.
        alarms.cancel(DvrScheduler.recordingPendingIntent(app, recording.id));
        // Starts in 0.5 s and ends in 5 s: a 4.5 s window.
        Recording shortOne = recording(System.currentTimeMillis() + 500L, System.currentTimeMillis() + 5_000L);
        new RecordingStore(app).saveRecording(shortOne);
        DvrScheduler.scheduleRecording(app, shortOne);
        // The real clock then passes the start time before the alarm is fired by hand.
        Thread.sleep(600);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(shortOne.id, started.getStringExtra("recording"));
        DvrService service = Robolectric.buildService(DvrService.class, started).create().startCommand(0, 1).get();
        DvrCaptureTest.waitFor("recording", () -> shortOne.id.equals(service.recordingKey));
        assertEquals("recording", new RecordingStore(app).findRecording(shortOne.id).state);
        // The service stops itself at the end time; no stop action is sent.
        DvrCaptureTest.waitFor("the end time", () -> service.stopped);
        assertTrue(DvrService.cleanupLatch.await(10, TimeUnit.SECONDS));
        Recording saved = new RecordingStore(app).findRecording(shortOne.id);
        assertEquals("saved", saved.state);
        assertTrue(saved.byteCount > 0);
        // At least 4 s of the 4.5 s window was recorded.
        assertTrue(saved.durationMillis >= 4_000L);
    }

    /**
     * An alarm delivered after the end marks the recording missed; a boot re-arms the schedules
     * that have not ended, one whose start passed as well (its alarm fires at once), and marks
     * those whose end passed as missed.
     */
    @Test
    public void lateAlarmsAndRestartsMarkMissed() throws Exception {
        RecordingStore store = new RecordingStore(app);
        long now = System.currentTimeMillis();
        // late ended an hour ago; passed started a minute ago and ends in an hour; future starts
        // in ten minutes.
        Recording late = recording(now - 7_200_000L, now - 3_600_000L);
        Recording passed = recording(now - 60_000L, now + 3_600_000L);
        Recording future = recording(now + 600_000L, now + 1_200_000L);
        for (Recording r : new Recording[] {late, passed, future}) store.saveRecording(r);

        // Sending the alarm's intent directly stands for a delivery after the recording's end.
        DvrScheduler.recordingPendingIntent(app, late.id).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("missed", store.findRecording(late.id).state);
        assertEquals("The device was unavailable during this recording.", store.findRecording(late.id).detail);
        // A missed recording starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        // Saved after the late delivery, so only the boot can mark this one missed.
        Recording ended = recording(now - 7_200_000L, now - 60_000L);
        store.saveRecording(ended);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("missed", store.findRecording(ended.id).state);
        assertEquals("scheduled", store.findRecording(passed.id).state);
        assertEquals("scheduled", store.findRecording(future.id).state);
        // Alarms are re-armed only for passed and future; late and ended are missed.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // passed's start is earliest and already past, so its alarm fires at once.
        assertEquals(passed.startTime, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    Recording recording(long start, long end) {
        Recording recording = new Recording();
        recording.key = PLAYLIST;
        recording.name = "Movies 1";
        recording.group = "Films";
        recording.startTime = start;
        recording.endTime = end;
        return recording;
    }

    /** J63: without the exact-alarm permission the dialog asks for it and opens that setting. */
    @Test
    public void withoutExactAlarmsAsksForThePermission() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlertDialog prompt = openScheduleDialog();
        assertEquals("Allow scheduled recordings", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        try {
            // Scheduling directly without the permission throws, instead of silently setting no
            // alarm.
            DvrScheduler.scheduleRecording(app, recording(System.currentTimeMillis() + 60_000L, System.currentTimeMillis() + 120_000L));
            throw new AssertionError("scheduled without permission");
        } catch (IllegalStateException expected) {
            assertEquals("Allow Alarms & reminders to schedule recordings", expected.getMessage());
        }
    }
}
