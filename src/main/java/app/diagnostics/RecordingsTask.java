/*
 * Runs one of several deferred jobs chosen by taskId. Each case casts target and payload to the
 * types it expects, so a task must be built with the id that matches its objects. Case 0 persists
 * a video failure event, and case 1 feeds touch start and end into session replay. Case 3 redraws
 * the recordings screen from a loaded list. Cases 4, 5 and the default pass search work and the
 * long value to the main activity. The long field carries whatever number the case needs: an event
 * time, a touch time, an available-space byte count, or a value passed on.
 */
package app.diagnostics;

import android.text.format.Formatter;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.posthog.internal.replay.RRMouseInteraction;

import com.posthog.android.replay.PostHogReplayIntegration;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;


import org.json.JSONObject;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.livetv.ClickRouter;
import tv.fenreren.android.livetv.DvrPlayerActivity;
import tv.fenreren.android.livetv.DvrService;
import tv.fenreren.android.livetv.FocusChangeDispatcher;
import tv.fenreren.android.livetv.Recording;
import tv.fenreren.android.livetv.RecordingAction;
import tv.fenreren.android.livetv.RecordingStore;
import tv.fenreren.android.livetv.RecordingsActionRunnable;
import tv.fenreren.android.livetv.RecordingsActivity;
import tv.fenreren.android.ui.ThemeUtils;

import app.callbacks.SearchTextWatcher;

// Runs a deferred job that carries an object and a long value, selected by taskId.
public final class RecordingsTask implements Runnable {
	/**
	 * Selects the case in run. An id with no case of its own falls to the default search-watcher
	 * branch.
	 */
	public final int taskId;
	/**
	 * Cast in run to the type the chosen case needs; a mismatch with taskId fails with
	 * ClassCastException.
	 */
	public final Object target;
	public final Object payload;
	/**
	 * Event time for case 0, touch time for case 1, the available-space bytes formatted in case
	 * 3's header, and a value passed through unchanged in the search cases.
	 */
	public final long timestampMillis;

	/**
	 * Takes target and payload before the long value, unlike the second constructor, which takes
	 * the activity first.
	 */
	public RecordingsTask(Object target, Object payload, long timestampMillis, int taskId) {
		this.taskId = taskId;
		this.target = target;
		this.payload = payload;
		this.timestampMillis = timestampMillis;
	}

	@Override
	public final void run() {
		switch (taskId) {
			case 0:
				DiagnosticsManager manager = (DiagnosticsManager) target;
				try {
					// Persisted without an immediate flush. A failure while building or persisting
					// only increments the shared dropped counter.
					manager.persistEvent(manager.buildEvent("video_failure", (JSONObject) payload, timestampMillis), false);
				} catch (Exception e) {
					DiagnosticsManager.droppedCount.incrementAndGet();
				}
				break;
			case 1:
				PostHogReplayIntegration host = (PostHogReplayIntegration) target;
				MotionEvent motionEvent = (MotionEvent) payload;
				try {
					if (host.isSessionReplayEnabled()) {
						// Masking with 0xff removes the pointer index bits and leaves the action
						// code: 0 is down and 1 is up. Moves and all other actions record nothing.
						int action = motionEvent.getAction() & 0xff;
						if (action != 0) {
							if (action == 1) {
								host.generateMouseInteractions(timestampMillis, motionEvent, RRMouseInteraction.TouchEnd);
							}
						} else {
							host.generateMouseInteractions(timestampMillis, motionEvent, RRMouseInteraction.TouchStart);
						}
					}
				} catch (Throwable e) {
					host.config.getLogger().log("Executor#OnTouchEventListener " + motionEvent + " failed: " + e + ".");
				} finally {
					// Recycled in finally on every path, including when replay is off, so the
					// poster must not use the event after queuing this task.
					motionEvent.recycle();
				}
				break;
			case 2:
				VideoRendererEventListener.EventDispatcher proxy = (VideoRendererEventListener.EventDispatcher) target;
				Object output = payload;
				long renderTimeMillis = timestampMillis;
				// The first-frame callback is queued under id 26 whatever the output is.
				// Clears only when the frame belongs to the output that is current now.
				throw new UnsupportedOperationException("library internal: EventDispatcher.listener and ExoPlayerImpl are not public in Media3 1.8.0");
			case 3:
				RecordingsActivity activity = (RecordingsActivity)target;
				ArrayList recordings = (ArrayList)payload;
                // Cleared before the destroyed check, so the flag resets even when the screen is
                // gone.
                activity.loading = false;
                if(!activity.destroyed) {
                    // Rebuild the list only when the recordings or the recorder state changed.
                    StringBuilder signature = new StringBuilder(activity.scheduledTab ? "s" : "v");
                    for(Object item: recordings) {
                        Recording entry = (Recording)item;
                        signature.append(entry.id);
                        signature.append(entry.state);
                        signature.append(entry.detail);
                        // Size is left out while recording, so a growing file alone doesn't change
                        // the signature. For example, 10 MB becoming 12 MB mid-recording keeps the
                        // list as it is.
                        long time = entry.isRecording() ? 0L : entry.byteCount;
                        signature.append(time);
                    }
                    DvrService service = DvrService.instance;
                    // Both service keys join the signature, so a change in either key rebuilds the
                    // list even when every entry is unchanged.
                    signature.append((service == null ? "" : service.activeKey + service.recordingKey));
                    if(!signature.toString().equals(activity.statusText)) {
                        activity.statusText = signature.toString();
                        // The whole list is cleared and built again from scratch; no existing
                        // views are reused.
                        activity.recordingsList.removeAllViews();
                        TextView header = ThemeUtils.createTextView(activity, Formatter.formatFileSize(activity, timestampMillis) + " available · recordings are kept until you delete them", 13.0f, ThemeUtils.colorTextSecondary);
                        ThemeUtils.setPaddingDp(0.0f, 14.0f, header);
                        activity.recordingsList.addView(header);
                        DvrService activeService = DvrService.instance;
                        if(activeService != null) {
                            // Shown only while the service instance exists. An empty recordingKey
                            // means nothing is recording, so the button offers a return to live TV
                            // instead.
                            Button navButton = activity.createNavButton((activeService.recordingKey.isEmpty() ? "↗ Return to paused / live TV" : "● Recording now · " + activeService.channelName), new RecordingsActionRunnable(activity, 3));
                            activity.recordingsList.addView(navButton);
                        }
                        int shownCount = 0;
                        for(Object item: recordings) {
                            Recording recording = (Recording)item;
                            // Each tab shows only its own kind: scheduled entries on the scheduled
                            // tab, and every other entry on the recordings tab.
                            if(activity.scheduledTab != recording.isScheduled()) {
                                continue;
                            }
                            ++shownCount;
                            LinearLayout card = new LinearLayout(activity);
                            card.setOrientation(1);
                            ThemeUtils.setPaddingDp(18.0f, 16.0f, card);
                            card.setBackground(ThemeUtils.createRoundedDrawable(ThemeUtils.colorSurface, 16.0f, activity));
                            android.widget.LinearLayout.LayoutParams cardParams = new android.widget.LinearLayout.LayoutParams(-1, -2);
                            cardParams.topMargin = ThemeUtils.dpToPx(activity, 12.0f);
                            activity.recordingsList.addView(card, cardParams);
                            TextView title = ThemeUtils.createBoldLabel(activity, recording.name, 20.0f);
                            title.setMaxLines(2);
                            card.addView(title);
                            // Each card starts fully transparent and 8 dp lower, then fades and
                            // slides into place over 180 ms.
                            card.setAlpha(0.0f);
                            card.setTranslationY(((float)ThemeUtils.dpToPx(activity, 8.0f)));
                            card.animate().alpha(1.0f).translationY(0.0f).setDuration(180L).start();
                            // The status label is a recording marker, SCHEDULED, or the stored
                            // state upper-cased with Locale.ROOT so it doesn't follow the device
                            // language. It is followed by the start time in medium date and short
                            // time style.
                            card.addView(ThemeUtils.createTextView(activity, (recording.isRecording() ? "● RECORDING" : (recording.isScheduled() ? "SCHEDULED" : recording.state.toUpperCase(Locale.ROOT))) + " · " + DateFormat.getDateTimeInstance(2, 3).format(new Date(recording.startTime)), 13.0f, (recording.isRecording() ? -37256 : ThemeUtils.colorAccent)));
                            // Scheduled entries show their end time and the default time zone
                            // name. All others show duration and file size.
                            card.addView(ThemeUtils.createTextView(activity, (recording.isScheduled() ? "Until " + DateFormat.getTimeInstance(3).format(new Date(recording.endTime)) + " · " + TimeZone.getDefault().getDisplayName() : DvrPlayerActivity.time(recording.durationMillis) + " · " + Formatter.formatFileSize(activity, recording.byteCount)), 14.0f, ThemeUtils.colorTextSecondary));
                            if(!recording.detail.isEmpty()) {
                                card.addView(ThemeUtils.createTextView(activity, recording.detail, 14.0f, ThemeUtils.colorTextSecondary));
                            }
                            LinearLayout buttons = new LinearLayout(activity);
                            ThemeUtils.setPaddingDp(0.0f, 8.0f, buttons);
                            card.addView(buttons);
                            if(recording.isRecording()) {
                                buttons.addView(activity.createNavButton("View / Stop", new RecordingsActionRunnable(activity, 4)));
                            }
                            else if(!recording.isScheduled()) {
                                RecordingStore store = activity.store;
                                // Throws NullPointerException here if the store is null, before
                                // any file lookup.
                                store.getClass();
                                // Only finished recordings with a playlist on disk can be played.
                                if(new File(store.recordingFile(recording.id), "index.m3u8").exists() && recording.byteCount > 0L) {
                                    RecordingAction playAction = new RecordingAction(activity, recording, 0);
                                    buttons.addView(activity.createNavButton("▶ Play", playAction));
                                    // A playable card is itself focusable, and a click on it runs
                                    // the same play action as its button.
                                    card.setFocusable(true);
                                    card.setOnClickListener(new ClickRouter(2, playAction));
                                    card.setOnFocusChangeListener(new FocusChangeDispatcher(2));
                                }
                            }
                            if(!recording.isRecording()) {
                                // Every entry that isn't recording gets a remove button: Cancel
                                // for scheduled entries, Delete for the rest. Both use action 1.
                                buttons.addView(activity.createNavButton((recording.isScheduled() ? "Cancel" : "Delete"), new RecordingAction(activity, recording, 1)));
                            }
                            // Each button in the row gets wrap width, 48 dp height and a 10 dp
                            // right margin, replacing the params it was added with.
                            for(int i = 0; i < buttons.getChildCount(); ++i) {
                                android.widget.LinearLayout.LayoutParams buttonParams = new android.widget.LinearLayout.LayoutParams(-2, ThemeUtils.dpToPx(activity, 48.0f));
                                buttonParams.rightMargin = ThemeUtils.dpToPx(activity, 10.0f);
                                buttons.getChildAt(i).setLayoutParams(buttonParams);
                            }
                        }
                        // No entry matched the current tab, which includes an empty list, so a
                        // tab-specific empty message is shown.
                        if(shownCount == 0) {
                            TextView emptyTitle = ThemeUtils.createBoldLabel(activity, (activity.scheduledTab ? "No recordings scheduled" : "Your recordings will appear here"), 22.0f);
                            ThemeUtils.setPaddingDp(4.0f, 40.0f, emptyTitle);
                            activity.recordingsList.addView(emptyTitle);
                            activity.recordingsList.addView(ThemeUtils.createTextView(activity, (activity.scheduledTab ? "Pick a channel and choose a date, start time and end time." : "Press Record while watching Live TV to save something you love."), 16.0f, ThemeUtils.colorTextSecondary));
                        }
                    }
                }
                break;
            case 4:
                MainActivity mainActivity = (MainActivity)target;
                // The query and the long value go to the activity's static search starter.
                MainActivity.runSearchFromUi(timestampMillis, ((String)payload), mainActivity);
                break;
            case 5:
                // Payload is cast to a raw List of results, together with the long value.
                MainActivity.onSearchResults((MainActivity)target, timestampMillis, ((List)payload));
                break;
            default:
                SearchTextWatcher searchWatcher = (SearchTextWatcher)target;
                String query = (String)payload;
                // The cast fails if the watcher's context isn't a MainActivity.
                MainActivity owner = (MainActivity)searchWatcher.context;
                MainActivity.forwardRunSearch(timestampMillis, query, owner);
                break;
        }
	}

	/**
	 * Fills the same fields as the first constructor, but types the target as MainActivity, which
	 * suits the cases that cast it that way.
	 */
	public RecordingsTask(MainActivity activity, long timestampMillis, Object payload, int taskId) {
		this.taskId = taskId;
		this.target = activity;
		this.timestampMillis = timestampMillis;
		this.payload = payload;
	}
}
