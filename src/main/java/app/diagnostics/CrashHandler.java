/*
 * Records an uncaught exception as a "java_crash" event, then hands the exception on. Only the
 * first caller to flip the manager's started flag records anything. The event holds the exception
 * class, a main, SDK or background thread label, and the formatted stack. It is persisted with a
 * flush requested.
 */
package app.diagnostics;

import android.os.Looper;
import android.os.Process;

import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public final DiagnosticsManager telemetry;

	public CrashHandler(DiagnosticsManager manager) {
		telemetry = manager;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable exception) {
		DiagnosticsManager manager = telemetry;
		// Record only the first crash.
		if(manager.started.compareAndSet(false, true)) {
			try {
				JSONObject details = new JSONObject().put("exception_class", exception.getClass().getName()).put("thread", (thread == Looper.getMainLooper().getThread() ? "main" : (thread.getName().startsWith("PopDroid") ? "PopDroid SDK" : "background"))).put("stack", DiagnosticsManager.formatStackTrace(exception));
				DiagnosticsManager.addExceptionDetails(details, exception);
				JSONObject event = manager.buildEvent("java_crash", details, System.currentTimeMillis());
				manager.persistEvent(event, true);
			}
			catch(Throwable unused_ex) {
			}
		}
		// Reached even when recording threw, because that failure is swallowed above. The saved
		// default handler then gets the crash, or the process is killed when none is saved.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = manager.defaultExceptionHandler;
		if(uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, exception);
        }
		else {
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}
}
