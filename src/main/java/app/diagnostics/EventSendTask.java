/*
 * Builds a named event from its properties and timestamp on the thread that runs it, then persists
 * it, flushing when flushNow is set. For the five lifecycle event names listed in run, the same
 * event is also saved as the checkpoint. Any failure ends the task silently.
 */
package app.diagnostics;

import java.util.Arrays;

import org.json.JSONObject;

public final class EventSendTask implements Runnable {
	public final DiagnosticsManager telemetry;
	public final String eventName;
	public final JSONObject properties;
	public final long timestampMillis;
	public final boolean flushNow;

	public EventSendTask(DiagnosticsManager manager, String eventName, JSONObject properies, long timestampMillis,
			boolean flushNow) {
		telemetry = manager;
		this.eventName = eventName;
		properties = properies;
		this.timestampMillis = timestampMillis;
		this.flushNow = flushNow;
	}

	@Override
	public final void run() {
		try {
			JSONObject event = telemetry.buildEvent(eventName, properties, timestampMillis);
			telemetry.persistEvent(event, flushNow);
			// Lifecycle events also update the saved checkpoint.
			if (Arrays.asList(new String[]{"app_background", "sdk_run_exited", "service_start", "service_restart",
					"memory_pressure"}).contains(eventName)) {
				telemetry.saveCheckpoint(event);
			}
		} catch (Throwable ignored) {
		}
	}
}
