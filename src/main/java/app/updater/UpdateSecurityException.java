/*
 * Unchecked SecurityException whose message and policy field both hold the given string.
 */
package app.updater;

public final class UpdateSecurityException extends SecurityException {
    public final String policy;

    public UpdateSecurityException(String policy) {
        super(policy);
        this.policy = policy;
    }
}
