package app.control;

import android.content.Context;

import java.security.SecureRandom;

import app.bootstrap.IdentityResolver;
import app.control.SupportUtils;
import eventstore.TransportBridge;

/**
 * Caches the installation id, reading it from shared state or creating it once.
 */
public abstract class InstallationId {
    /**
     * Generated ids are created through IdentityResolver; the cached copy is volatile so other
     * threads see it once it is set.
     */
    public static final SecureRandom random = new SecureRandom();
    public static volatile String cachedId;

    /** Returns the installation id, generating and persisting one if absent. */
    public static String getInstallationId(Context context) {
        if (cachedId != null) {
            return cachedId;
        }
        // The stored value is read without the class lock; only generation is serialized.
        String stored = SupportUtils.readSharedState(context, "installation_id", new TransportBridge(20));
        // TransportBridge(20) is also the id filter: a damaged stored id ("12ab") counts as none,
        // and IdentityResolver then takes the legacy one or makes a new one.
        if (!new TransportBridge(20).accepts(stored)) stored = null;
        if (stored != null) {
            cachedId = stored;
            return stored;
        }
        synchronized (InstallationId.class) {
            // Checked again under the lock so two racing first calls create only one id.
            if (cachedId != null) {
                return cachedId;
            }
            String generated = (String) SupportUtils.updateSharedState(
                    context,
                    new IdentityResolver(context, 5));
            cachedId = generated;
            return generated;
        }
    }

    public static boolean isValidInstallId(String id) {
        // Valid ids are exactly 24 ASCII digits; null, other lengths or any other character are
        // rejected.
        if (id == null || id.length() != 24) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
