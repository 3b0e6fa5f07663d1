/*
 * Sends one lease request through ProxyRequests and returns a parsed JSON object. On a retry of
 * /acquire, it re-sends the request as a POST with takeover set to false. On a retried playing,
 * heartbeat or idle update that gets 409, it reads the lease's /status instead. If that status
 * shows the expected sequence and the requested state, it returns the status rather than parsing
 * the 409. Each response is closed on every path, and close failures are added as suppressed
 * exceptions.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.ProxyRequests;
import app.proxy.ResponseParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class LeaseStatusRequest implements ResponseParser {

    public final LiveTvApiClient api;
    public final Request client;
    public final String path;
    public final PlaylistCancelTracker listener;
    public final JSONObject expected;

    public LeaseStatusRequest(LiveTvApiClient api, Request client, String path, PlaylistCancelTracker listener, JSONObject expected) {
        this.api = api;
        this.client = client;
        this.path = path;
        this.listener = listener;
        this.expected = expected;
    }

    @Override
    public final Object parse(OkHttpClient httpClient, boolean retrying) throws IOException, JSONException {
        Response response;
        // Only a retry changes /acquire; the first attempt sends client unchanged.
        if (retrying && this.path.equals("/acquire")) {
            Request.Builder requestBuilder = this.client.newBuilder();
            byte[] body = "{\"takeover\":false}".getBytes(StandardCharsets.UTF_8);
            MediaType mediaType = MediaType.get("application/json");
            int length = body.length;
            okhttp3.internal.Util.checkOffsetAndCount(body.length, 0, length);
            requestBuilder.method("POST", RequestBody.create(body, mediaType));
            response = ProxyRequests.execute(httpClient, requestBuilder.build(), this.listener);
        } else {
            response = ProxyRequests.execute(httpClient, this.client, this.listener);
        }

        JSONObject leaseStatus;
        statusCheck:
        {
            JSONObject parsedResponse;
            try {
                // A rejected lease update counts as applied when the server already reports the same sequence and state.
                if (response.code() == 409 && retrying && this.path.startsWith("/leases/") && (this.path.endsWith("/playing") || this.path.endsWith("/heartbeat") || this.path.endsWith("/idle"))) {
                    // 47 is '/', so the last path segment decides the state: idle expects "idle",
                    // while playing and heartbeat both expect "playing".
                    String expectedState = this.path.substring(this.path.lastIndexOf(47) + 1).equals("idle") ? "idle" : "playing";
                    StringBuilder statusUrlBuilder = new StringBuilder();
                    statusUrlBuilder.append(this.api.baseUrl);
                    // For example, the path /leases/abc/heartbeat gives baseUrl +
                    // "/leases/abc/status".
                    statusUrlBuilder.append(this.path.substring(0, this.path.lastIndexOf(47)));
                    statusUrlBuilder.append("/status");
                    Request.Builder requestBuilder = this.client.newBuilder();
                    requestBuilder.url(statusUrlBuilder.toString());
                    Response leaseStatusResponse = ProxyRequests.execute(httpClient, requestBuilder.build(), this.listener);

                    mismatch:
                    {
                        try {
                            leaseStatus = LiveTvApiClient.parseResponse(leaseStatusResponse, this.path);
                            // If the sequence or state differs, control breaks to mismatch, which
                            // closes the status response and falls through to parsing the original
                            // 409 response.
                            if (leaseStatus.getLong("sequence") != this.expected.getLong("sequence")) {
                                break mismatch;
                            }
                            if (!expectedState.equals(leaseStatus.getString("state"))) {
                                break mismatch;
                            }
                        } catch (Throwable failure) {
                            // A failure while parsing or reading the status closes that response
                            // and is rethrown, which makes the outer handler close the main
                            // response as well.
                            try {
                                leaseStatusResponse.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }

                            throw failure;
                        }

                        leaseStatusResponse.close();
                        // Both checks passed, so break statusCheck skips parsing the 409 and
                        // returns leaseStatus after closing the main response.
                        break statusCheck;
                    }

                    leaseStatusResponse.close();
                }

                // Reached when the 409 shortcut does not apply or its check failed.
                parsedResponse = LiveTvApiClient.parseResponse(response, this.path);
            } catch (Throwable failure) {
                try {
                    response.close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }

                throw failure;
            }

            response.close();
            return parsedResponse;
        }

        response.close();
        return leaseStatus;
    }
}
