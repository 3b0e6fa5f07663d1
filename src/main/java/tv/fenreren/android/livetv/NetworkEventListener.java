package tv.fenreren.android.livetv;

import android.os.SystemClock;
import android.util.Log;

import app.diagnostics.DiagnosticsManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;

public final class NetworkEventListener extends f9.t_2 {
  public final StreamSession tracker;

  public NetworkEventListener(StreamSession tracker) {
    super();
    this.tracker = tracker;
  }

  @Override public final void a(j9.m call, IOException error) {
    // The state is only set to network_error when call.K is false.
    if (!call.K) {
      StreamSession session = this.tracker;
      session.state = "network_error";
      session.stateTime = SystemClock.elapsedRealtime();
    }
  }

  @Override public final void b(j9.m call) {
    // Stored so later log lines can report the time elapsed since this point.
    this.responseTime = SystemClock.elapsedRealtime();
  }

  /** Start time of the current call, used for the elapsed time in log lines. */
  public long responseTime;

  @Override public final void c(f9.f_2 call, InetSocketAddress address, Proxy proxy, IOException error) {
    this.logEvent("connect_failed", address.getHostString(), error.getClass().getSimpleName());
  }

  @Override public final void d(f9.f_2 call, InetSocketAddress address, Proxy proxy) {
    StreamSession.setState(this.tracker, "connecting");
  }

  @Override public final void e(f9.f_2 call, j9.n_2 body) {
    StreamSession.setState(this.tracker, "request");
  }

  @Override public final void f(j9.m call, String resolvedHost) {
    StreamSession session = this.tracker;
    session.state = "dns";
    session.stateTime = SystemClock.elapsedRealtime();
    this.logEvent("dns", resolvedHost, "");
  }

  @Override public final void g(f9.f_2 call, e7.e_2 request) {
    StreamSession.setState(this.tracker, "waiting_headers");
  }

  @Override public final void h(f9.f_2 call, f9.g0_2 response) {
    StreamSession session = this.tracker;
    session.state = "waiting_body";
    session.stateTime = SystemClock.elapsedRealtime();
    e7.e_2 request                           = response.u;
    String host                              = ((f9.x_2) request.b).d;
    int status                               = response.x;
    this.logEvent(
      "headers",
      host,
      status + " protocol=" + response.v
    );
    String proxyAuthStatus                   = "";
    // For 407 the proxy reports where its auth came from; a value of local keeps the failure out
    // of diagnostics.
    if (status == 407) {
      proxyAuthStatus = response.b("X-FenreRen-Proxy-Auth", "unknown");
    }
    if (
      status >= 400 &&
        !"local".equals(
          proxyAuthStatus
        )
    ) {
      // The path suffix sorts the failure into playlist, segment (.ts or .m4s) or any other
      // resource.
      String path         = ((f9.x_2) request.b).b().toLowerCase(Locale.ROOT);
      String resourceKind;
      if (path.endsWith(".m3u8")) {
        resourceKind = "playlist";
      } else if (
        !path.endsWith(".ts") &&
          !path.endsWith(".m4s")
      ) {
        resourceKind = "resource";
      } else {
        resourceKind = "segment";
      }
      DiagnosticsManager.recordCriticalEvent(
        "live_stream_http_failure",
        ProviderFallbackInterceptor.jsonOf(
          "http_status",  status,
          "resource_kind", resourceKind,
          "host",          ((f9.x_2) request.b).d,
          "network_route", this.tracker.describeConnection(),
          "proxy_auth_source",
          proxyAuthStatus,
          "server",        response.b(
            "Server",
            ""
          ),
          "via",           response.b(
            "Via",
            ""
          )
        )
      );
    }
  }

  @Override public final void i(f9.f_2 call) {
    StreamSession.setState(this.tracker, "tls");
  }

  public final void logEvent(String event, String host, String detail) {
    Log.i("NovaLiveNetwork", event + " host=" + host + " detail=" + detail + " elapsedMs=" + (SystemClock.elapsedRealtime() - this.responseTime));
  }
}
