/*
 * Builds, once at class load, a lookup from normalized country name to ISO country code. The alias
 * entries from ChannelIndex come first and win. Each ISO country's English display name,
 * normalized the same way, is added after them, in ISO order, only when that key is not already
 * present.
 */
package tv.fenreren.android.livetv;

import java.util.LinkedHashMap;
import java.util.Locale;

public abstract class CountryCodes {
    public static final LinkedHashMap countryCodes;

    static {
        LinkedHashMap linkedHashMap = new LinkedHashMap(ChannelIndex.aliasToCountry);
        for (String str : Locale.getISOCountries()) {
            String normalizeName = ChannelIndex.normalizeName(new Locale("", str).getDisplayCountry(Locale.ENGLISH));
            if (!linkedHashMap.containsKey(normalizeName)) {
                linkedHashMap.put(normalizeName, str);
            }
        }
        countryCodes = linkedHashMap;
    }
}
