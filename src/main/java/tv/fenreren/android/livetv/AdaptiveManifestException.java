/*
 * Signals that a continuous-transport request got an adaptive manifest back, and carries that
 * manifest's text.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;

public final class AdaptiveManifestException extends IOException {
    public final String manifest;

    public AdaptiveManifestException(String manifest) {
        super("Adaptive manifest returned for continuous transport");
        this.manifest = manifest;
    }
}
