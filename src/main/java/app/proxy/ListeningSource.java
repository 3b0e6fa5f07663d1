/*
 * Wraps an okio Source so that closing it tells the listener which call it belonged to, even when
 * the underlying close throws.
 */
package app.proxy;

import java.io.IOException;

import okhttp3.Call;
import okio.ForwardingSource;
import okio.Source;

public final class ListeningSource extends ForwardingSource {
    public final ConnectionListener listener;
    public final Call call;

    public ListeningSource(Source source, ConnectionListener connectionListener, Call call) {
        super(source);
        this.listener = connectionListener;
        this.call = call;
    }

    @Override
    public final void close() throws IOException {
        Call call = this.call;
        ConnectionListener connectionListener = this.listener;
        try {
            super.close();
        } finally {
            if (connectionListener != null) {
                connectionListener.onClosed(call);
            }
        }
    }
}
