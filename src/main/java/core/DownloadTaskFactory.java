package core;

import android.content.Context;

import app.bootstrap.IdentityResolver;

/**
 * Holds the handle that names the current network for proxy evidence (StreamProxy.proxyServer):
 * an IdentityResolver in mode 2, whose context ProxyEvidenceStore.buildNetworkKey reads.
 */
public final class DownloadTaskFactory {
    public final Object handle;

    public DownloadTaskFactory(Context context) {
        this.handle = new IdentityResolver(context, 2);
    }
}
