// Stand-in under the caller's name (TaskRunnable2 kinds 16/18; a PostHog Android session-replay buffer
// class, not served, no real name in LIBRARY-MAP.md). No caller edited.
package app.common;

import app.support.EventContext;

import com.google.gson.reflect.TypeToken;
import com.posthog.PostHogConfig;
import com.posthog.PostHogEvent;
import com.posthog.internal.PostHogQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Routes replay events: host decides (buffer or queue), buffer holds events written while
 * buffering, queue is the SDK's send queue and source its config.
 */
public final class ComponentRegistry {
    public volatile Object host;
    public final EventContext buffer;
    public final PostHogQueue queue;
    public final PostHogConfig source;

    public ComponentRegistry(Object host, EventContext buffer, PostHogQueue queue, PostHogConfig source) {
        this.host = host;
        this.buffer = buffer;
        this.queue = queue;
        this.source = source;
    }

    /** Reads each buffered event file back (oldest first), adds it to the queue and deletes the file. */
    public void migrateBufferToQueue() throws java.io.IOException {
        for (File file : buffer.drain()) {
            PostHogEvent event;
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                event = source.getSerializer().getGson().fromJson(reader, new TypeToken<PostHogEvent>() {}.getType());
            }
            if (event != null) {
                queue.add(event);
            }
            file.delete();
        }
    }
}
