package telemetry;

/**
 * The clock handed to a playback attempt; attempts read SystemClock.elapsedRealtime() themselves,
 * so it carries no state.
 */
public final class ElapsedClock {
}
