package app.updater;

import java.io.IOException;

import textutil.TextUtil;

public final class HttpStatusException extends IOException {
    public final int code;

    public HttpStatusException(int code) {
        // The message carries the HTTP status code.
        super(TextUtil.join(code, "Update server HTTP "));
        this.code = code;
    }
}
