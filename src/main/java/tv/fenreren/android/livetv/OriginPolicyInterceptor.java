/*
 * OkHttp interceptor that checks every outgoing request's URL against PlaylistDomainPolicy before
 * the request goes out.
 */
package tv.fenreren.android.livetv;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class OriginPolicyInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        Request request = chain.request();
        // A refused host throws here, so chain.proceed is never reached and nothing is sent.
        PlaylistDomainPolicy.checkOriginAllowed(request.url());
        return chain.proceed(request);
    }
}
