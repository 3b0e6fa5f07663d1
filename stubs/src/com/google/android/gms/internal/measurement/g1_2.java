// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/** The task that logs one event (origin null means "app"). */
public final class g1_2 implements Runnable {
    private final m1_2 sdk;
    private final String origin;
    private final String name;
    private final Bundle params;

    public g1_2(m1_2 sdk, String origin, String name, Bundle params, boolean fromApp) {
        this.sdk = sdk;
        this.origin = origin;
        this.name = name;
        this.params = params == null ? new Bundle() : new Bundle(params);
    }

    @Override
    public void run() {
        sdk.log(origin, name, params);
    }
}
