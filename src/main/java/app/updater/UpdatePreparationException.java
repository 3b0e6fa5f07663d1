/*
 * IOException for a failed update installation preparation, keeping both the policy string and the
 * underlying cause.
 */
package app.updater;

import java.io.IOException;

public final class UpdatePreparationException extends IOException {
    public final String policy;

    public UpdatePreparationException(String policy, Exception cause) {
        super("Update installation preparation failed", cause);
        this.policy = policy;
    }
}
