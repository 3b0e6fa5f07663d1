/*
 * Follows each OkHttp call through its phases, writing a phase name and the time it was entered
 * into the shared LiveTvClient, and logging selected events. callStart stores the start time that
 * logEvent subtracts to print elapsed milliseconds. When response headers arrive with a status of
 * 400 or more, a critical diagnostics event is recorded. It carries the status, a resource kind
 * taken from the path, the host, route and server headers, unless the response is a 407 marked as
 * a local proxy-auth failure. A failed call sets the network_error state only when it was not
 * cancelled, so a cancelled call keeps its last state.
 */
package tv.fenreren.android.livetv;

import android.os.SystemClock;
import android.util.Log;

import app.diagnostics.DiagnosticsManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public final class NetworkEventListener extends EventListener {
  public final LiveTvClient tracker;

  public NetworkEventListener(LiveTvClient tracker) {
    super();
    this.tracker = tracker;
  }

  @Override public final void callFailed(Call call, IOException error) {
    if (!call.isCanceled()) {
      LiveTvClient session = this.tracker;
      session.state = "network_error";
      session.stateTime = SystemClock.elapsedRealtime();
    }
  }

  @Override public final void callStart(Call call) {
    this.responseTime = SystemClock.elapsedRealtime();
  }

  /** Start time of the current call, used for the elapsed time in log lines. */
  public long responseTime;

  @Override public final void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException error) {
    // getHostString returns the host name as given or the address literal, without a reverse
    // lookup.
    this.logEvent("connect_failed", address.getHostString(), error.getClass().getSimpleName());
  }

  @Override public final void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
    LiveTvClient.setState(this.tracker, "connecting");
  }

  @Override public final void connectionAcquired(Call call, Connection body) {
    LiveTvClient.setState(this.tracker, "request");
  }

  @Override public final void dnsStart(Call call, String resolvedHost) {
    LiveTvClient session = this.tracker;
    session.state = "dns";
    session.stateTime = SystemClock.elapsedRealtime();
    this.logEvent("dns", resolvedHost, "");
  }

  @Override public final void requestHeadersEnd(Call call, Request request) {
    LiveTvClient.setState(this.tracker, "waiting_headers");
  }

  @Override public final void responseHeadersEnd(Call call, Response response) {
    LiveTvClient session = this.tracker;
    session.state = "waiting_body";
    session.stateTime = SystemClock.elapsedRealtime();
    Request request                           = response.request();
    String host                              = request.url().host();
    int status                               = response.code();
    this.logEvent(
      "headers",
      host,
      status + " protocol=" + response.protocol()
    );
    // Stays empty for any status other than 407, and an empty value never equals "local", so every
    // other 4xx or 5xx response is reported; a 407 without the header is reported as "unknown".
    String proxyAuthStatus                   = "";
    if (status == 407) {
      proxyAuthStatus = response.header("X-FenreRen-Proxy-Auth", "unknown");
    }
    if (
      status >= 400 &&
        !"local".equals(
          proxyAuthStatus
        )
    ) {
      // The lower-cased path decides the kind: "/live/INDEX.M3U8" is a playlist, a ".ts" or ".m4s"
      // path is a segment, and anything else is a resource.
      String path         = request.url().encodedPath().toLowerCase(Locale.ROOT);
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
          "host",          request.url().host(),
          "network_route", this.tracker.describeConnection(),
          "proxy_auth_source",
          proxyAuthStatus,
          "server",        response.header(
            "Server",
            ""
          ),
          "via",           response.header(
            "Via",
            ""
          )
        )
      );
    }
  }

  @Override public final void secureConnectStart(Call call) {
    LiveTvClient.setState(this.tracker, "tls");
  }

  public final void logEvent(String event, String host, String detail) {
    Log.i("NovaLiveNetwork", event + " host=" + host + " detail=" + detail + " elapsedMs=" + (SystemClock.elapsedRealtime() - this.responseTime));
  }
}
