package telemetry;

/** Activation token for click-to-focus chain. */
public final class ActivationToken { public long activationId; }
