// S16: the PostHog capture service of us.i.posthog.com (/batch, /capture, /e, /i/v0/e). Each batch
// with an api_key is appended, one JSON object a line, to target/stub-data/us.i.posthog.com/received.jsonl.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;

/**
 * A POST body (gzip when Content-Encoding says so) holding a non-blank "api_key" is stored and
 * answered 200 {"status":"Ok"}; without one, 401 as PostHog answers a missing project key.
 * Other paths (feature flags, remote config) are not served: 404.
 */
public final class PostHogCaptureService implements HttpHandler {
    @Override
    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().replaceAll("/+$", "");
        if (!path.matches("/batch|/capture|/e|/i/v0/e")) {
            StubServers.send(x, 404, "text/plain", "not served".getBytes());
            return;
        }
        if (!"POST".equals(x.getRequestMethod())) {
            StubServers.send(x, 405, "text/plain", "POST only".getBytes());
            return;
        }
        InputStream in = x.getRequestBody();
        if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ').trim();
        if (!body.matches(".*\"api_key\"\\s*:\\s*\"[^\"\\s]+\".*")) {
            StubServers.send(x, 401, "application/json", "{\"type\":\"authentication_error\",\"code\":\"invalid_api_key\"}".getBytes());
            return;
        }
        Path dir = StubServers.dataRoot.resolve("us.i.posthog.com");
        Files.createDirectories(dir);
        synchronized (PostHogCaptureService.class) {
            Files.write(dir.resolve("received.jsonl"), (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StubServers.send(x, 200, "application/json", "{\"status\":\"Ok\"}".getBytes());
    }
}
