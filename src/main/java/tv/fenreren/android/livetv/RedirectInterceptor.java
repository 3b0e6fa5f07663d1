package tv.fenreren.android.livetv;

import java.io.IOException;

/**
 * Checks the Location target of redirect responses with the playlist URL
 * store; a rejected target closes the response and rethrows.
 */
public final class RedirectInterceptor implements f9.y_2 {
  @Override
  public f9.g0_2 a(k9.g_2 chain) throws IOException {
    f9.g0_2 response = chain.b(chain.e);
    int status = response.x;
    // Only 3xx responses are examined; any other status passes through unchanged.
    if ((status < 300) || (status >= 400)) {
      return response;
    }
    // Relative Location values are resolved against the request URL; a missing or unresolvable
    // value lets the redirect through.
    String location = response.b("Location", null);
    f9.x_2 target = (location == null)
        ? null : ((f9.x_2) response.u.b).k(location);
    if (target != null) {
      try {
        PlaylistUrlStore.checkOriginAllowed(target);
      } catch (IOException error) {
        // The response is closed before rethrowing so the rejected redirect does not keep its
        // connection held.
        response.close();
        throw error;
      }
    }
    return response;
  }
}
