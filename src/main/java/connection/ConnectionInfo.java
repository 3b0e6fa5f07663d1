package connection;

/** Receives a connection error (SocketAction's default kind). */
public interface ConnectionInfo {
    void onError(Throwable error);
}
