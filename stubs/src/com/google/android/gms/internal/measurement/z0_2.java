// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

/** A client task on a listener wrapper; kind 3 registers it, kind 4 unregisters it. */
public final class z0_2 implements Runnable {
    private final m1_2 sdk;
    private final j1_2 listener;
    private final int kind;

    public z0_2(m1_2 sdk, j1_2 listener, int kind) {
        this.sdk = sdk;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        synchronized (sdk) {
            if (kind == 4) {
                sdk.registered.remove(listener);
            } else if (!sdk.registered.contains(listener)) {
                sdk.registered.add(listener);
            }
        }
    }
}
