// Stand-in for Play services measurement internals (not served), under the names the app uses.
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

/** The measurement service binder; none is bound in this stand-in. */
public interface MeasurementService {
    void registerOnMeasurementEventListener(j1_2 listener) throws RemoteException;
}
