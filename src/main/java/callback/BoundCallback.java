package callback;

import app.network.NetworkSelector;

import kotlin.jvm.functions.Function0;

/**
 * A no-argument call bound to a target, picked by kind. Kind 2 returns the target
 * NetworkSelector's best network (or null when none is usable).
 */
public final class BoundCallback implements Function0<Object> {
    public final int kind;
    public final Object target;

    public BoundCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Only kind 2 is handled. Any other kind fails when invoked, not when constructed.
        switch (this.kind) {
            case 2:
                // For kind 2 the target must be a NetworkSelector, else the cast throws.
                return ((NetworkSelector) this.target).findBestNetwork();
            default:
                throw new IllegalStateException("BoundCallback kind " + this.kind);
        }
    }
}
