package tasks;

import tv.fenreren.android.proxy.ProxySettingsActivity;

/**
 * A background step bound to a target, picked by kind. Kind 13 runs the proxy test for the
 * settings screen and posts ProxyTask2(3, activity, hintText) with the result.
 */
public final class ArgRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ArgRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ProxySettingsActivity activity = (ProxySettingsActivity) this.target;
        throw new UnsupportedOperationException("not yet: Proxy settings and proxy routing");
    }
}
