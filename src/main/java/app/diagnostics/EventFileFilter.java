/*
 * Filters file names in a directory listing by a rule chosen at construction. Modes 0 and 1, and
 * any unknown mode, accept names ending in ".json". Modes 2 and 3 match fixed prefixes. Mode 4
 * matches the "event" prefix, and mode 5 matches it too but rejects names ending in an underscore.
 */
package app.diagnostics;

import java.io.File;
import java.io.FilenameFilter;

public final class EventFileFilter implements FilenameFilter {
	public final int mode;

	public EventFileFilter(int mode) {
		this.mode = mode;
	}

	@Override
	public final boolean accept(File dir, String name) {
        boolean z = true;
        switch (mode) {
            case 0:
                return name.endsWith(".json");

            case 1:
                return name.endsWith(".json");

            case 2:
                return name.startsWith("aqs.");

            case 3:
                return name.startsWith(".ae");

            case 4:
                return name.startsWith("event");

            case 5:
                // Event files still being written end with "_".
                if (!name.startsWith("event") || name.endsWith("_")) {
                    z = false;
                }
                return z;

            default:
                return name.endsWith(".json");
        }
    }

}
