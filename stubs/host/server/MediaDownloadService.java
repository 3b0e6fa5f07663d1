// Stand-in for the media host of direct playback and downloads (media-one.example, the URLs the
// content service's resolve gives, e.g. /hls/<title>/<resolution>/master.m3u8). It serves the files
// under target/stub-data/<host>/ like any host (GET/HEAD, Range), and rate-limits a file once: when a
// marker <file>.429 lies beside it, the next request for the file is answered 429 with the marker's
// text as Retry-After (seconds) and takes the marker away, so the request after it gets the file.
// Each answer is appended to target/stub-data/<host>/requests.log as "<status> <path>".
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class MediaDownloadService implements HttpHandler {
    @Override
    public void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        Path root = StubServers.dataRoot.resolve(host);
        String path = x.getRequestURI().getPath();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        Path marker = file.resolveSibling(file.getFileName() + ".429");
        int status;
        if (file.startsWith(root) && Files.isRegularFile(marker)) {
            String retryAfter = Files.readString(marker).trim();
            if (Files.deleteIfExists(marker)) {
                x.getResponseHeaders().set("Retry-After", retryAfter);
                StubServers.send(x, 429, "text/plain", ("rate limited, retry after " + retryAfter + " s").getBytes(StandardCharsets.UTF_8));
                log(root, "429 " + path);
                return;
            }
        }
        status = file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
        StubServers.serveFile(x, host);
        log(root, status + " " + path);
    }

    static synchronized void log(Path root, String line) throws IOException {
        Files.createDirectories(root);
        Files.writeString(root.resolve("requests.log"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
