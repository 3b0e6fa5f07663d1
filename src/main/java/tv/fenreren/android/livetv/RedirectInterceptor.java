package tv.fenreren.android.livetv;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Checks the Location target of redirect responses with the playlist URL
 * store; a rejected target closes the response and rethrows.
 */
public final class RedirectInterceptor implements Interceptor {
  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Response response = chain.proceed(chain.request());
    int status = response.code();
    // Only 3xx responses are examined; any other status passes through unchanged.
    if ((status < 300) || (status >= 400)) {
      return response;
    }
    // Relative Location values are resolved against the request URL; a missing or unresolvable
    // value lets the redirect through.
    String location = response.header("Location", null);
    HttpUrl target = (location == null)
        ? null : response.request().url().resolve(location);
    if (target != null) {
      try {
        PlaylistDomainPolicy.checkOriginAllowed(target);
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
