package tv.fenreren.android.livetv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.ProxyRequests;
import app.proxy.ResponseParser;

/**
 * Sends a lease request. On a retry, it treats a 409 conflict as success when the lease status
 * already matches the expected sequence and state.
 */
public final class LeaseStatusRequest implements ResponseParser {

    public final LiveTvApiClient api;
    public final e7.e_2 client;
    public final String path;
    public final PlaylistCancelTracker listener;
    public final JSONObject expected;

    public LeaseStatusRequest(LiveTvApiClient api, e7.e_2 client, String path, PlaylistCancelTracker listener, JSONObject expected) {
        this.api = api;
        this.client = client;
        this.path = path;
        this.listener = listener;
        this.expected = expected;
    }

    @Override
    public final Object parse(f9.b0_2 httpClient, boolean retrying) throws IOException, JSONException {
        f9.g0_2 response;
        // A retried acquire is sent again as a POST with takeover set to false, so it does not
        // take over an existing lease.
        if (retrying && this.path.equals("/acquire")) {
            a3.b_2 requestBuilder = this.client.l();
            byte[] body = "{\"takeover\":false}".getBytes(StandardCharsets.UTF_8);
            f9.z_2 mediaType = f9.c_2.c("application/json");
            int length = body.length;
            g9.e_2.a(body.length, 0, length);
            requestBuilder.t("POST", new f9.d0_2(mediaType, length, body));
            response = ProxyRequests.execute(httpClient, new e7.e_2(requestBuilder), this.listener);
        } else {
            response = ProxyRequests.execute(httpClient, this.client, this.listener);
        }

        JSONObject leaseStatus;
        statusCheck:
        {
            JSONObject parsedResponse;
            try {
                // A rejected lease update counts as applied when the server already reports the same sequence and state.
                if (response.x == 409 && retrying && this.path.startsWith("/leases/") && (this.path.endsWith("/playing") || this.path.endsWith("/heartbeat") || this.path.endsWith("/idle"))) {
                    // Character 47 is '/'. The last path segment gives the state to expect: "idle"
                    // for /idle and "playing" for /playing or /heartbeat.
                    String expectedState = this.path.substring(this.path.lastIndexOf(47) + 1).equals("idle") ? "idle" : "playing";
                    StringBuilder statusUrlBuilder = new StringBuilder();
                    statusUrlBuilder.append(this.api.baseUrl);
                    // The status URL is the lease path without its last segment, followed by
                    // /status. For example, /leases/x/idle becomes /leases/x/status.
                    statusUrlBuilder.append(this.path.substring(0, this.path.lastIndexOf(47)));
                    statusUrlBuilder.append("/status");
                    a3.b_2 requestBuilder = this.client.l();
                    requestBuilder.C(statusUrlBuilder.toString());
                    f9.g0_2 leaseStatusResponse = ProxyRequests.execute(httpClient, new e7.e_2(requestBuilder), this.listener);

                    mismatch:
                    {
                        try {
                            leaseStatus = LiveTvApiClient.parseResponse(leaseStatusResponse, this.path);
                            // The status counts as a match only when both sequence and state are
                            // equal. On any mismatch, the original 409 response is parsed instead.
                            if (leaseStatus.getLong("sequence") != this.expected.getLong("sequence")) {
                                break mismatch;
                            }
                            if (!expectedState.equals(leaseStatus.getString("state"))) {
                                break mismatch;
                            }
                        } catch (Throwable failure) {
                            // Every exit closes the status response; a failure during close is
                            // attached to the original error rather than replacing it.
                            try {
                                leaseStatusResponse.close();
                            } catch (Throwable closeFailure) {
                                failure.addSuppressed(closeFailure);
                            }

                            throw failure;
                        }

                        leaseStatusResponse.close();
                        // On a match, the status body becomes the result, and the original
                        // response is closed after this block.
                        break statusCheck;
                    }

                    leaseStatusResponse.close();
                }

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
