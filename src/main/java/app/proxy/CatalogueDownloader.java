/*
 * Plays two unrelated roles through the same three untyped fields, and the constructor chosen
 * decides which role is valid. As a ResponseParser, parse() runs an OkHttp request on the calling
 * thread, reads the body in chunks under a byte cap, hands the bytes to a ByteConsumer and returns
 * them. As a CriticalSection, execute() asks an Uploader's work scheduler to schedule a transport
 * context again. Each method casts the fields to its own role's types, so calling the other role's
 * method fails with ClassCastException.
 */
package app.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CatalogueDownloader implements ResponseParser, SynchronizationGuard.CriticalSection {

    public final Object key;
    public final int maxBytes;
    public final Object callback;

    public CatalogueDownloader(Request request, int maxBytes, ByteConsumer consumer) {
        this.key = request;
        this.maxBytes = maxBytes;
        this.callback = consumer;
    }

    @Override
    public Object execute() {
        ((Uploader) this.key).workScheduler.schedule((TransportContext) this.callback, this.maxBytes + 1, false);
        return null;
    }

    public CatalogueDownloader(Uploader uploader, TransportContext context, int attempt) {
        this.key = uploader;
        this.callback = context;
        this.maxBytes = attempt;
    }

    @Override
    public Object parse(OkHttpClient client, boolean retry) throws IOException {
        Request request = (Request) this.key;
        ByteConsumer consumer = (ByteConsumer) this.callback;
        // Checked before the call is made, so an interrupted worker never opens a connection.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cancelled");
        }

        try (Response response = client.newCall(request).execute()) {
            ResponseBody body;
            // A non-2xx reply or a missing body becomes an HttpStatusException with the status
            // code. The try-with-resources still closes the response.
            if (!response.isSuccessful() || (body = response.body()) == null) {
                int code = response.code();
                throw new HttpStatusException(code, "HTTP " + code);
            }

            try (InputStream input = body.byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                int read;
                // Interruption is checked again after each read of up to 16384 bytes, so a
                // cancelled download stops within one chunk.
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
                    // Any exception from the consumer, runtime ones included, is wrapped in
                    // ResponseHandlerException, which keeps it apart from the network IOExceptions
                    // thrown above.
                    consumer.accept2(bytes);
                } catch (Exception e) {
                    throw new ResponseHandlerException(e);
                }

                return bytes;
            }
        }
    }
}
