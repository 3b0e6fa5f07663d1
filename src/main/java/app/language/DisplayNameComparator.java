package app.language;

import java.util.Comparator;
import java.util.Map;

/**
 * Kind 0: orders language tags by their English display name, ignoring case, e.g. "de"
 * (German) before "es" (Spanish); a tag without a name is compared by itself.
 */
public final class DisplayNameComparator implements Comparator<Object> {
    public final int kind;
    public final Map<String, String> englishNames;

    public DisplayNameComparator(int kind, Map<String, String> englishNames) {
        this.kind = kind;
        this.englishNames = englishNames;
    }

    @Override
    public int compare(Object first, Object second) {
        // Tags with the same name compare 0, so a stable sort keeps their order.
        return nameOf(first).compareToIgnoreCase(nameOf(second));
    }

    private String nameOf(Object tag) {
        // String.valueOf makes a null tag "null", which is then both the lookup key and the
        // fallback name.
        String name = englishNames.get(String.valueOf(tag));
        return name == null ? String.valueOf(tag) : name;
    }
}
