package strings;

import android.app.Application;
import android.content.Context;

/**
 * Process checks: the main process is the one named after the package, e.g. "tv.fenreren.android"
 * but not "tv.fenreren.android:popdroid".
 */
public final class StringUtils {
    private StringUtils() {}

    public static boolean isMainProcess(Context context) {
        if (context == null) return false;
        String name;
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            try (java.io.FileInputStream in = new java.io.FileInputStream("/proc/self/cmdline")) {
                // The name is read from at most 256 bytes; a longer cmdline is cut there.
                byte[] buffer = new byte[256];
                // read returns -1 on an empty file, and max keeps the length at 0.
                int length = Math.max(0, in.read(buffer));
                // cmdline is NUL-separated, so the name ends at the first NUL.
                int end = 0;
                while (end < length && buffer[end] != 0) end++;
                name = new String(buffer, 0, end, java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                // If the name cannot be read, the process is treated as the main one.
                return true;
            }
        }
        return context.getPackageName().equals(name);
    }
}
