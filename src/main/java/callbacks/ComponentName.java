package callbacks;

import app.proxy.BodyHandler;
import app.proxy.ByteConsumer;
import app.proxy.LiveTlsProxyServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;

/**
 * A bound call picked by kind. Kind 13: a ByteConsumer that hands the body to a BodyHandler as
 * UTF-8 text (HttpFetch.fetchString). Kind 15: the proxy Authenticator for a local endpoint; a 407
 * is answered once with the endpoint's Proxy-Authorization header, a second 407 gives up (null).
 * Two instances are equal when kind and target are (OkHttp drops its route database when the
 * authenticator changes).
 */
public final class ComponentName implements ByteConsumer, Authenticator {
    public final int kind;
    public final Object target;

    public ComponentName(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Ignores kind and always treats target as a BodyHandler. Bytes that are not valid UTF-8
     * decode to replacement characters.
     */
    @Override
    public final void accept2(byte[] data) throws IOException, JSONException {
        ((BodyHandler) this.target).handleBody(new String(data, StandardCharsets.UTF_8));
    }

    @Override
    public final Request authenticate(Route route, Response response) {
        // authHeader must not be null, since equals is called on it.
        String header = ((LiveTlsProxyServer) this.target).authHeader;
        // The failed request already carried these credentials, so they were refused. Returning
        // null stops OkHttp from retrying, which avoids an endless 407 loop.
        if (header.equals(response.request().header("Proxy-Authorization"))) {
            return null;
        }
        return response.request().newBuilder().header("Proxy-Authorization", header).build();
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ComponentName)) {
            return false;
        }
        ComponentName that = (ComponentName) other;
        return this.kind == that.kind && Objects.equals(this.target, that.target);
    }

    @Override
    public final int hashCode() {
        // Matches equals: the same kind and an equal target give the same hash.
        return this.kind * 31 + Objects.hashCode(this.target);
    }
}
