package app.playback;

import android.util.Log;

// Runs a task without letting it fail: kind 0 logs runtime errors, other kinds ignore runtime and linkage errors.
public final class SafeRunnable implements java.lang.Runnable { public final int kind; public final java.lang.Runnable runnable;
public SafeRunnable(java.lang.Runnable runnable, int kind) { this.kind = kind; this.runnable = runnable; }
@Override public void run() {
// Kind 0 lets linkage errors propagate; other kinds swallow them too.
if (kind == 0) {
try { runnable.run(); } catch (RuntimeException error) { Log.w("FenreRenHistory", "History storage temporarily unavailable", error); }
return;
}
try { runnable.run(); } catch (RuntimeException | LinkageError ignored) { }
}
}
