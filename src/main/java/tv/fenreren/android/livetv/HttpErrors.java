package tv.fenreren.android.livetv;

import java.io.IOException;

import androidx.media3.datasource.HttpDataSource;

/**
 * Finds the HTTP status behind a failure, following the cause chain (at most 8 links), e.g. an
 * IOException caused by HttpStatusException2(404) gives 404; 0 when there is none.
 */
public final class HttpErrors {
    private HttpErrors() {
    }

    public static int statusCodeOf(IOException error) {
        Throwable current = error;
        // The depth limit also ends a cause chain that loops back on itself, which would otherwise
        // never end.
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            // The first link that carries a status wins, so an outer wrapper's code hides any code
            // further down the chain.
            if (current instanceof app.proxy.HttpStatusException2) return ((app.proxy.HttpStatusException2) current).statusCode;
            if (current instanceof ProviderExhaustedException) return ((ProviderExhaustedException) current).statusCode;
            if (current instanceof LiveTvException2) return ((LiveTvException2) current).code;
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            }
        }
        return 0;
    }
}
