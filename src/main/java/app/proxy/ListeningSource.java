package app.proxy;

/**
 * Notifies the listener when the body source is closed, even if closing fails.
 */
public final class ListeningSource extends v9.m {
    public final ConnectionListener listener;
    public final j9.m call;

    public ListeningSource(v9.g_2 source, ConnectionListener connectionListener, j9.m call) {
        super(source);
        this.listener = connectionListener;
        this.call = call;
    }

    @Override
    public final void close() {
        j9.m call = this.call;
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
