package tv.fenreren.android.livetv;

public final class OriginPolicyInterceptor implements f9.y_2 {
    @Override
    public final f9.g0_2 a(k9.g_2 chain) {
        e7.e_2 request = chain.e;
        PlaylistDomainPolicy.checkOriginAllowed((f9.x_2) request.b);
        return chain.b(request);
    }
}
