package app.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a catalogue HTTP body into memory under a byte cap and hands it to a ByteConsumer. The two
 * constructors store different types in the same fields, so each entry point casts them back to
 * match.
 */
public final class CatalogueDownloader implements ResponseParser, t3.b_2 {

    public final Object key;
    public final int maxBytes;
    public final Object callback;

    public CatalogueDownloader(e7.e_2 request, int maxBytes, ByteConsumer consumer) {
        this.key = request;
        this.maxBytes = maxBytes;
        this.callback = consumer;
    }

    @Override
    public Object d() {
        ((a3.d_2) ((k3.s_2) this.key).d).G((l3.j_2) this.callback, this.maxBytes + 1, false);
        return null;
    }

    public CatalogueDownloader(k3.s_2 uploader, l3.j_2 context, int attempt) {
        this.key = uploader;
        this.callback = context;
        this.maxBytes = attempt;
    }

    @Override
    public Object parse(f9.b0_2 client, boolean retry) throws IOException {
        e7.e_2 request = (e7.e_2) this.key;
        ByteConsumer consumer = (ByteConsumer) this.callback;
        // Checking for interruption before the request lets a cancelled thread skip the network
        // call.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cancelled");
        }

        try (f9.g0_2 response = ((j9.m) client.b(request)).d()) {
            f9.j0_2 body;
            // A response that is not successful, or that has no body, is reported as an
            // HttpStatusException carrying its status code.
            if (!response.J || (body = response.A) == null) {
                int code = response.x;
                throw new HttpStatusException(code, "HTTP " + code);
            }

            try (InputStream input = body.b(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Cancelled");
                    }

                    // Reject bodies that grow beyond the configured limit.
                    if (output.size() + read > this.maxBytes) {
                        throw new IOException("Catalogue response too large");
                    }

                    output.write(buffer, 0, read);
                }

                byte[] bytes = output.toByteArray();
                try {
                    // Consumer failures are wrapped, which keeps them apart from I/O errors raised
                    // while reading.
                    consumer.accept2(bytes);
                } catch (Exception e) {
                    throw new ResponseHandlerException(e);
                }

                return bytes;
            }
        }
    }
}
