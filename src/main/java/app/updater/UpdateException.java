/*
 * IOException whose message is the given policy string, which is also kept in the policy field.
 */
package app.updater;

import java.io.IOException;

public final class UpdateException extends IOException {
    public final String policy;

    public UpdateException(String policy) {
        super(policy);
        this.policy = policy;
    }
}
