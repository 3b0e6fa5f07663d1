package errors;

/**
 * A web-player failure reported to Crashlytics as a non-fatal, named by the event kind, e.g.
 * "provider_error".
 */
public final class EmbedFailureException extends Exception {
    public EmbedFailureException(String message) {
        super(message);
    }
}
