package app.focus;

import android.content.Context;

/**
 * Kind 1: run on the battery executor after returning from the battery-optimisation settings;
 * checks the app's exemption status and logs it with the prompt source, e.g. "resume".
 */
public final class FocusDelay implements Runnable {
    public final int kind;
    public final Context context;
    public final String source;

    public FocusDelay(int kind, Context context, String source) {
        this.kind = kind;
        this.context = context;
        this.source = source;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet: Device prompts, home launcher, announcements");
    }
}
