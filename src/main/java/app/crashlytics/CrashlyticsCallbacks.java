package app.crashlytics;

/**
 * A kind-numbered callback holder. Kind 11 is the clock handed to ProxyEvidenceStore, which only
 * checks that it is present and reads SystemClock.elapsedRealtime() itself.
 */
public final class CrashlyticsCallbacks {
    public final int kind;

    public CrashlyticsCallbacks(int kind) {
        // Only the kind is stored; the holder has no other state.
        this.kind = kind;
    }
}
