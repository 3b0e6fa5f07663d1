package app.support;

import app.updater.UpdatePolicy;

/**
 * Receives a freshly loaded update policy, e.g. one announcing version 1.2.105.
 */
public interface Updater {
    void update(UpdatePolicy policy);
}
