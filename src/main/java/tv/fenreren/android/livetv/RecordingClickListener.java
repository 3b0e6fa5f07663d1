/*
 * Handles the confirm click of a recording dialog by checking the chosen times against the clock,
 * a six-hour limit and the active recordings read from RecordingStore. Valid input is saved as a
 * Recording and handed to DvrScheduler, after which the dialog closes. Otherwise a toast explains
 * the problem and the dialog stays open, and if scheduling itself throws, a failed recording is
 * saved.
 */
package tv.fenreren.android.livetv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;


import java.util.Calendar;

public final class RecordingClickListener implements View.OnClickListener	{
	public final Calendar startTime;
	public final Calendar endTime;
	public final LiveTvActivity activity;
	public final String channelName;
	public final String channelUrl;
	public final String channelGroup;
	public final AlertDialog dialog;

	public RecordingClickListener(AlertDialog dialog, String channelName, String channelUrl, String channelGroup, Calendar startTime, Calendar endTime, LiveTvActivity activity)	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.activity = activity;
		this.channelName = channelName;
		this.channelUrl = channelUrl;
		this.channelGroup = channelGroup;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)	{
		final Dialog curDialog = this.dialog;
		final String name, url, group;
		final Recording recording;
		name = channelName;
		url = channelUrl;
		group = channelGroup;
		final long start = startTime.getTimeInMillis();
		final long end = endTime.getTimeInMillis();
		final LiveTvActivity activity = this.activity;
		final RecordingStore store = new RecordingStore(activity);
		String message = null;
		// The checks run in order, and the first failing one sets the message.
		if(start <= System.currentTimeMillis()) message = "Choose a future start time.";
		else if(end <= start) message = "End time must be after start time.";
		else if(end - start > 21600000L) message = "Choose a recording of 6 hours or less.";
		else for(Recording existing : store.readIndex()) if(!existing.id.equals("") && (existing.isScheduled() || existing.isRecording()) && start < existing.endTime && end > existing.startTime) {
			message = "This overlaps another recording. Choose a different time.";
			break;
		}
		if(message == null) {
			recording = new Recording();
			recording.key = name; // callers pass (key, name, group): "name" holds the key, "url" the name
			recording.name = url;
			recording.group = group;
			recording.startTime = start;
			recording.endTime = end;
			try {
				store.saveRecording(recording);
				// An exception from either saveRecording or scheduleRecording lands in the catch
				// below.
				DvrScheduler.scheduleRecording(activity, recording);
				curDialog.dismiss();
				Toast.makeText(activity, "Recording scheduled", Toast.LENGTH_LONG).show();
				return;
			}catch(final Exception error)	{
				// Persist the failure so the recordings list can show it.
				recording.state = "failed";
				recording.detail = "Scheduling permission or storage was unavailable.";
				try {
					// Saving the failure is best-effort; a second error is ignored so the toast is
					// still shown.
					store.saveRecording(recording);
				}catch(final Exception ignored)	{}
				message = "Could not schedule recording";
			}
		}
		// Reached after a validation message or a failed schedule; the dialog stays open.
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
