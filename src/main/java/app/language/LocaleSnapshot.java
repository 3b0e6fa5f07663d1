/*
 * Pairs a locale list with a tag array in two final, constructor-set fields.
 */
package app.language;

import java.util.List;

public final class LocaleSnapshot {
    public final List locales;
    public final String[] tags;

    public LocaleSnapshot(List locales, String[] tags) {
        this.locales = locales;
        this.tags = tags;
    }
}
