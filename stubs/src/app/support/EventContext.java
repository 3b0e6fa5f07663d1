// Stand-in under the caller's name (TaskRunnable2 kind 18; a PostHog Android session-replay buffer
// class, not served, no real name in LIBRARY-MAP.md). No caller edited.
package app.support;

import com.posthog.PostHogConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The on-disk replay buffer: one file per event in directory; files lists their names, oldest first. */
public final class EventContext {
    public final File directory;
    public final PostHogConfig source;
    public final Object lock = new Object();
    public final ArrayList<String> files = new ArrayList<>();

    public EventContext(File directory, PostHogConfig source) {
        this.directory = directory;
        this.source = source;
        directory.mkdirs();
    }

    /** How many events are buffered. */
    public int depth() {
        synchronized (lock) {
            return files.size();
        }
    }

    /** Takes every buffered file (oldest first) out of the list. */
    public List<File> drain() {
        List<File> taken = new ArrayList<>();
        synchronized (lock) {
            for (String name : files) {
                taken.add(new File(directory, name));
            }
            files.clear();
        }
        return taken;
    }
}
