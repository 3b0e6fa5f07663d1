package tasks;

import app.proxy.ProxyCatalogue;
import app.proxy.ProxyTask2;
import app.proxy.ProxyUtils;
import app.proxy.StreamProxy;
import app.proxy.UpstreamProxy;
import java.io.IOException;
import okhttp3.Request;
import okhttp3.Response;
import tv.fenreren.android.proxy.ProxySettingsActivity;

/**
 * A background step bound to a target, picked by kind. Kind 13 runs the proxy test for the
 * settings screen and posts ProxyTask2(3, activity, hintText) with the result.
 */
public final class ArgRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ArgRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must be a ProxySettingsActivity; any other type fails with ClassCastException
        // here.
        ProxySettingsActivity activity = (ProxySettingsActivity) this.target;
        // Kind 13: the proxy test fetches the proxy catalogue through each routed catalogue proxy
        // in turn; the first that answers 200 becomes the confirmed endpoint.
        UpstreamProxy[] routes = ProxyCatalogue.selectProxies();
        // The refresh stamp is read once, before any test, and is recorded with the route that
        // passes.
        long generation = ProxyCatalogue.lastRefresh;
        // This hint stays when the route list is empty.
        String hint = "No proxy from the downloaded list has a route on this device.";
        for (UpstreamProxy route : routes) {
            // no-cache asks for a fresh answer, so a cached reply cannot pass the test.
            Request request = new Request.Builder().url("https://relay-host.example/proxy.json").header("Cache-Control", "no-cache").build();
            try (Response response = StreamProxy.clientFor(ProxyCatalogue.client, route).newCall(request).execute()) {
                if (response.code() == 200) {
                    ProxyUtils.recordProxyRoute("Proxy test passed", route, generation);
                    ProxyCatalogue.confirmEndpoint(route);
                    hint = "The proxy works: " + ProxyCatalogue.keyOf(route) + " answered.";
                    break;
                }
                // A non-200 answer moves on to the next route. Only the last failure's hint is
                // kept.
                hint = "The proxy test failed: HTTP " + response.code() + " from " + ProxyCatalogue.keyOf(route) + ".";
            } catch (IOException e) {
                // Before the next route is tried, the failure goes to StreamProxy and the route is
                // marked failed.
                StreamProxy.handleFailure(route, e);
                ProxyCatalogue.markFailed(ProxyCatalogue.keyOf(route));
                hint = "The proxy test failed: " + StreamProxy.classifyError(e) + " at " + ProxyCatalogue.keyOf(route) + ".";
            }
        }
        // The hint goes through the main handler because the blocking network calls above run on
        // this thread.
        activity.mainHandler.post(new ProxyTask2(3, activity, hint));
    }
}
