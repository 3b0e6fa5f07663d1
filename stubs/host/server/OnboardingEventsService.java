// S14: the onboarding events service of events.example (POST /onboarding-events/v1). Each batch it
// accepts is appended, one JSON object a line, to target/stub-data/events.example/received.jsonl.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts a batch {schema:1, device_id, install_id, ..., events:[{event_id, ...}, ...]}: 202 with
 * {"accepted":N}; 400 when schema 1, a device_id or the events array is missing, or the batch
 * holds no event or more than 100; 405 for other methods, 404 for other paths.
 */
public final class OnboardingEventsService implements HttpHandler {
    private static final Pattern EVENT_ID = Pattern.compile("\"event_id\"\\s*:\\s*\"[^\"]+\"");

    @Override
    public void handle(HttpExchange x) throws IOException {
        if (!x.getRequestURI().getPath().equals("/onboarding-events/v1")) {
            StubServers.send(x, 404, "text/plain", "unknown path".getBytes());
            return;
        }
        if (!"POST".equals(x.getRequestMethod())) {
            StubServers.send(x, 405, "text/plain", "POST only".getBytes());
            return;
        }
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ').trim();
        int events = 0;
        for (Matcher m = EVENT_ID.matcher(body); m.find(); ) events++;
        if (!body.startsWith("{") || !body.matches(".*\"schema\"\\s*:\\s*1[,}].*") || !body.matches(".*\"device_id\"\\s*:\\s*\"[^\"]+\".*")
                || !body.contains("\"events\"") || events == 0 || events > 100) {
            StubServers.send(x, 400, "application/json", "{\"error\":\"malformed batch\"}".getBytes());
            return;
        }
        Path dir = StubServers.dataRoot.resolve("events.example");
        Files.createDirectories(dir);
        synchronized (OnboardingEventsService.class) {
            Files.write(dir.resolve("received.jsonl"), (body + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        StubServers.send(x, 202, "application/json", ("{\"accepted\":" + events + "}").getBytes());
    }
}
