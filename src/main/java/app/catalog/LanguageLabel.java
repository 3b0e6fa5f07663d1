/*
 * Describes one language choice, deriving a name written in that language from its tag and joining
 * it with the supplied language name for display.
 */
package app.catalog;

import java.util.Locale;

public final class LanguageLabel {
    public final String code;
    public final String displayName;
    public final String language;
    public final int order;

    public LanguageLabel(String code, String language, int order) {
        this.code = code;
        this.language = language;
        this.order = order;
        String name = language;
        try {
            Locale forLanguageTag = Locale.forLanguageTag(code);
            String displayLanguage = forLanguageTag.getDisplayLanguage(forLanguageTag);
            // Falls back to the supplied name when the lookup yields nothing or just echoes the
            // tag.
            if (displayLanguage != null && !displayLanguage.isEmpty() && !displayLanguage.equals(code)) {
                name = displayLanguage;
            }
        } catch (Exception unused) {
        }
        this.displayName = name;
    }

    public final String label() {
        String language = this.language;
        String displayName = this.displayName;
        // For example "French" with display name "français" gives "French · français", while names
        // equal ignoring case appear once.
        if (language.equalsIgnoreCase(displayName)) {
            return language;
        }
        return language + " · " + displayName;
    }
}
