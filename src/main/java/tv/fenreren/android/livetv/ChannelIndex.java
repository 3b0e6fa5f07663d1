/*
 * Builds a per-country index of channels: each channel's raw group string is resolved to an ISO
 * country code or a "~" regional key, and channels are collected under a CountryGroup both as one
 * flat list and per raw group name, with PPV-named channels kept in a separate list. When the
 * input is a SQLite-backed ChannelList2, the constructor instead runs one grouped query and gives
 * each country filtered ChannelList2 views instead of copying channels. The six priority countries
 * get a group before either path runs, so getPriorityCountries returns them in fixed order even
 * when empty. getOtherCountries returns the remaining countries that have channels, and
 * countryName turns any code into display text.
 */
package tv.fenreren.android.livetv;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.catalog.SortComparator;

import java.text.Normalizer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tv.fenreren.android.R;

/** Channel index grouped by country and sub-category. */
public final class ChannelIndex {

    // ── Fields ───────────────────────────────────────────────────────────────

    public static final List priorityCountries = Arrays.asList("US", "CA", "GB", "ES", "IN", "FR");
    /**
     * Pay-per-view markers looked for in channel names (upper-cased, NFKC), e.g. "PPV" in
     * "UFC PPV 1" sets the insert's PPV column.
     */
    public static final List keywords = Arrays.asList("PPV");
    public static final SortComparator channelOrder = new SortComparator(29);
    /**
     * Sorts each country's flat channel list and the PPV list in the in-memory path, and is the
     * ordering used for those lists.
     */
    public static final ItemComparator comparator = new ItemComparator(0);
    /**
     * Two-letter ISO 3166 codes known to the platform; resolveCountry accepts a pipe prefix as a
     * country code only if it is in this set.
     */
    public static final HashSet isoCountries = new HashSet(Arrays.asList(Locale.getISOCountries()));
    /**
     * Keys are normalizeName forms of alias names and values are country codes; insertion order is
     * kept and the first code registered for a key wins.
     */
    public static final LinkedHashMap aliasToCountry = new LinkedHashMap();
    /**
     * Keys are ISO codes or "~" regional keys from resolveCountry, or raw country column values in
     * the SQLite path.
     */
    public final HashMap countries = new HashMap<>();
    /**
     * An ArrayList filled by name scanning in the in-memory path; the SQLite path replaces it with
     * the result of sql.filter.
     */
    public AbstractList ppvChannels = new ArrayList<>();

    // One-time initializer: runs once when the class is loaded.
    static {
        // Each alias is stored as its normalizeName form, so punctuation and case in these
        // literals do not matter; since addAliases keeps the first code per key, a name repeated
        // later for another country would be ignored.
        addAliases("GB", "UNITED KINGDOM", "GREAT BRITAIN", "UK", "ENGLAND");
        addAliases("US", "UNITED STATES", "USA", "UNITED STATES OF AMERICA");
        addAliases("ES", "SPAIN", "ESPANA");
        addAliases("CA", "CANADA");
        addAliases("FR", "FRANCE");
        addAliases("IN", "INDIA", "INDIAN", "BOLLYWOOD", "TAMIL", "TELEGU", "TELUGU", "MALAYALAM", "PUNJABI", "KANNADA", "GUJARATI", "MARATHI", "BHOJPURI", "YUPP TV");
        addAliases("IE", "IRELAND");
        addAliases("IR", "IRAN");
        addAliases("BA", "BOSNIA");
        addAliases("SI", "SLOVENIA");
        addAliases("KR", "SOUTH KOREA");
        addAliases("IL", "ISRAEL", "HEBREW");
        addAliases("CN", "CHINA");
        addAliases("HK", "HONGKONG", "HONG KONG");
        addAliases("LV", "LATVIA");
        addAliases("KZ", "KAZACHSTAN", "KAZAKHSTAN");
        addAliases("MA", "MOROCCO");
        addAliases("DZ", "ALGERIA", "ALGERIE");
        addAliases("EG", "EGYPT", "EGYPTE");
        addAliases("PS", "PALASTINA", "PALESTINE");
        addAliases("SA", "SAUDIA ARABIA", "SAUDI ARABIA");
        addAliases("AE", "UAE");
        addAliases("AR", "ARGENTINA", "ARG FANATIZ");
        addAliases("DO", "R DOMINICANA", "DOMINICAN REPUBLIC");
        addAliases("MX", "MEXICO");
        addAliases("ET", "ETHOPIA", "ETHIOPIA");
        addAliases("SO", "SOMALI", "SOMALIA");
        addAliases("CV", "CABO VERDE", "CAPE VERDE");
        addAliases("AZ", "AZERBAYCAN", "AZERBAIJAN");
        addAliases("MK", "MACEDONIA", "NORTH MACEDONIA");
        addAliases("BD", "BANGLADESH");
        addAliases("LK", "SINHALA", "SRI LANKA");
        addAliases("XK", "KOSOVO");
    }

    // ── Construction ─────────────────────────────────────────────────────────

    public ChannelIndex(List channels) {
        // Registered before either path so getCountry and getPriorityCountries always find these
        // six codes.
        for (Object code : priorityCountries) {
            countries.put((String) code, new CountryGroup((String) code));
        }
        if (channels instanceof ChannelList2) {
            ChannelList2 sql = (ChannelList2) channels;
            // Reads the shared catalog database before querying the list's own database.
            SQLiteDatabase shared = CatalogCache.database;
            // Counts channels per (country, grp) pair for the list's generation, leaving out
            // channels whose key is in hidden_channels and channels whose grp is in
            // hidden_categories; rows come back ordered by grp.
            Cursor cursor = sql.database.db
                    .rawQuery("SELECT country,grp,count(*) FROM channels WHERE generation=?" + " AND NOT EXISTS (SELECT 1 FROM hidden_channels h WHERE h.key=channels.key)" + " AND NOT EXISTS (SELECT 1 FROM hidden_categories g WHERE g.category=channels.grp)" + " GROUP BY country,grp ORDER BY grp", new String[]{"" + sql.generation});
            try {
                while (cursor.moveToNext()) {
                    addCountryGroup(sql, cursor.getString(0), cursor.getString(1), cursor.getInt(2));
                }
            } catch (Throwable th) {
                // Closes the cursor on failure and attaches any close error to the original one
                // before rethrowing, the same handling try-with-resources would give.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            cursor.close();
            // PPV channels come from the table's ppv column here, not from scanning names as the
            // in-memory path does.
            ppvChannels = sql.filter(" AND ppv=1");
            // Returning here skips the in-memory sorting below; the SQL views keep whatever order
            // ChannelList2 gives them.
            return;
        }
        // Caches raw group string to CountryGroup so resolveCountry runs once per distinct group
        // string; different strings that resolve to the same code share one CountryGroup.
        HashMap<String, CountryGroup> groups = new HashMap<>();
        for (Object obj : channels) {
            Channel channel = (Channel) obj;
            String name = channel.name;
            String rawGroup = channel.group;
            // NFKC folds compatibility forms such as full-width letters to plain ASCII before
            // upper-casing, so a name written with full-width "ｐｐｖ" also matches.
            if (Normalizer.normalize(name, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT).contains("PPV")) {
                ppvChannels.add(channel);
            }
            CountryGroup playlist = (CountryGroup) groups.get(rawGroup);
            if (playlist == null) {
                String code = resolveCountry(rawGroup);
                playlist = (CountryGroup) countries.get(code);
                if (playlist == null) {
                    playlist = new CountryGroup(code);
                    countries.put(code, playlist);
                }
                groups.put(rawGroup, playlist);
            }
            // sortedNames is keyed by the raw group string, so groups iterate in String order,
            // while channels inside each group keep their input order.
            TreeMap sortedNames = playlist.sortedNames;
            playlist.groups.add(channel);
            List list = (List) sortedNames.get(rawGroup);
            if (list == null) {
                list = new ArrayList();
                sortedNames.put(rawGroup, list);
            }
            list.add(channel);
        }
        // Only each country's flat list is sorted; the per-group lists in sortedNames stay in
        // input order.
        for (Object obj2 : countries.values()) {
            Collections.sort(((CountryGroup) obj2).groups, comparator);
        }
        Collections.sort(ppvChannels, comparator);
    }

    // Register country aliases for fast code matching.
    public static void addAliases(String code, String... nameAliases) {
        // Keys differ when spacing differs: "HONG KONG" and "HONGKONG" are two separate entries
        // that both map to HK.
        for (Object obj : nameAliases) {
            String name = (String) obj;
            String key = normalizeName(name);
            if (!aliasToCountry.containsKey(key)) {
                aliasToCountry.put(key, code);
            }
        }
    }

    // ── Static helpers ───────────────────────────────────────────────────────

    // Remove provider prefix from group name (text before | separator).
    public static String cleanGroupName(String raw) {
        // Leading pipes go first, then everything up to the first remaining pipe; "||US| News "
        // becomes "US| News", then " News", and finally "News".
        String value = raw.trim().replaceFirst("^\\|+", "");
        int pos = value.indexOf(124);
        if (pos >= 0) {
            value = value.substring(pos + 1);
        }
        String result = value.trim();
        // A name with nothing after its prefix, such as "US|", yields "General".
        return result.isEmpty() ? "General" : result;
    }

    // ── Country resolution ──────────────────────────────────────────────────

    public static String resolveCountry(String raw) {
        String value = raw.trim().replaceFirst("^\\|+", "");
        // Splits at the first pipe only, so "US|News|HD" gives prefix "US" and remainder
        // "News|HD", and the remainder is normalized to "NEWS HD".
        String[] segments = value.split("\\|", 2);
        String prefix = normalizeName(segments[0]);
        String remainder = normalizeName(segments.length > 1 ? segments[1] : value);
        // The prefix rules below apply only when a pipe is present; without one, the whole
        // normalized name goes straight to name matching.
        if (segments.length > 1) {
            // "IR" is ambiguous: a remainder starting with IRAN gives Iran, and anything else
            // gives Ireland.
            if (prefix.equals("IR")) {
                if (remainder.startsWith("IRAN")) {
                    return "IR";
                }
                return "IE";
            }
            if (prefix.equals("CH")) {
                if (remainder.contains("CHINA")) {
                    return "CN";
                }
                return "CH";
            }
            if (prefix.equals("PT") && remainder.contains("CABO VERDE")) {
                return "CV";
            }
            // A Croatian-looking "HR" prefix on horse racing groups is sent to the international
            // bucket.
            if (prefix.equals("HR") && remainder.contains("HORSE RACING")) {
                return "~WORLD";
            }
            // Maps non-ISO provider prefixes to ISO codes, for example "UK|Sports" to GB and
            // "USA|News" to US.
            switch (prefix) {
                case "BH":
                    return "BA";
                case "CG":
                    return "ME";
                case "IS":
                    return "IL";
                case "KA":
                    return "KZ";
                case "KO":
                    return "XK";
                case "LA":
                    return "LV";
                case "SK":
                    return "KR";
                case "SL":
                    return "SI";
                case "SU":
                    return "SR";
                case "UK":
                    return "GB";
                case "VT":
                    return "VN";
                case "AFG":
                    return "AF";
                case "BAN":
                    return "BD";
                case "EST":
                    return "EE";
                case "TAI":
                    return "TW";
                case "UKR":
                    return "UA";
                case "USA":
                    return "US";
                default:
                    // Any other prefix that is a known two-letter code is returned unchanged,
                    // except AR, which falls through and, if no name matches, ends up as the
                    // Arabic regional key "~AR". Three-letter prefixes not listed above are never
                    // in this set.
                    if (!prefix.equals("AR") && isoCountries.contains(prefix)) {
                        return prefix;
                    }
                    break;
            }
        }
        // Longest alias found as a whole word in the group name wins.
        String best = null;
        int bestLen = 0;
        // Padding with spaces matches whole words only: remainder "SOUTH KOREA NEWS" becomes "
        // SOUTH KOREA NEWS ", which contains " SOUTH KOREA " but not " KOR ". Keys must already be
        // in normalizeName form to match, and because of the strict length test a tie keeps the
        // earlier entry.
        for (Object obj : CountryCodes.countryCodes.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String countryName = (String) entry.getKey();
            if (countryName.length() > bestLen) {
                if ((" " + remainder + " ").contains(" " + countryName + " ")) {
                    String value2 = (String) entry.getValue();
                    best = value2;
                    bestLen = countryName.length();
                }
            }
        }
        if (best != null) {
            return best;
        }
        // With no name match, known regional prefixes map to "~" keys, which countryName renders
        // through string resources.
        if (prefix.equals("AR")) {
            return "~AR";
        }
        if (prefix.equals("ASIA")) {
            return "~ASIA";
        }
        if (prefix.equals("LAT")) {
            return "~LAT";
        }
        if (prefix.equals("AFR")) {
            return "~AFR";
        }
        if (prefix.equals("EXYU")) {
            return "~BALKAN";
        }
        if (prefix.equals("KU")) {
            return "~KURD";
        }
        if (prefix.equals("CRB")) {
            return "~CARIB";
        }
        // Everything else, including an empty prefix, falls into the international bucket.
        return prefix.equals("NA") ? "~NA" : "~WORLD";
    }

    /**
     * "~" keys map to localized resource strings; any other code is treated as a region code and
     * shown in the configuration locale, e.g. "DE" gives "Germany" under an English locale.
     */
    public static String countryName(Context context, String code) {
        switch (code) {
            case "~CARIB":
                return context.getString(R.string.l10n_caribbean);
            case "~WORLD":
                return context.getString(R.string.l10n_international);
            case "~AR":
                return context.getString(R.string.l10n_arabic_middle_east);
            case "~NA":
                return context.getString(R.string.l10n_north_america);
            case "~AFR":
                return context.getString(R.string.l10n_africa_regional);
            case "~LAT":
                return context.getString(R.string.l10n_latin_america);
            case "~ASIA":
                return context.getString(R.string.l10n_asia_regional);
            case "~KURD":
                return context.getString(R.string.l10n_kurdish_channels);
            case "~BALKAN":
                return context.getString(R.string.l10n_balkans);
            default:
                return new Locale("", code).getDisplayCountry(context.getResources().getConfiguration().locale);
        }
    }

    // Check if a channel name is a 24/7 streaming category.
    public static boolean is24x7(String name) {
        // Null gives false; the match is a literal, case-sensitive substring test.
        return name != null && name.contains("24/7");
    }

    // ── Text normalization ───────────────────────────────────────────────────

    // Normalize text for matching by stripping accents and punctuation.
    public static String normalizeName(String input) {
        // Scans for any character above 127 to choose between the slower Unicode path and the
        // ASCII loop below.
        boolean hasNonAscii = false;
        int i = 0;
        while (true) {
            if (i >= input.length()) {
                break;
            } else if (input.charAt(i) > 127) {
                hasNonAscii = true;
                break;
            } else {
                i++;
            }
        }
        if (hasNonAscii) {
            // NFD splits accented letters into base letter plus combining marks, and the marks are
            // removed, so "España" becomes "ESPANA". Runs of any other characters become one space
            // and the result is trimmed.
            return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", " ").trim();
        }
        // ASCII path with the same result as the regex path: letters are upper-cased by
        // subtracting 32, anything not A-Z or 0-9 counts as a separator, and one space is written
        // only between tokens, so "  u.k. -- news" becomes "U K NEWS".
        StringBuilder sb = new StringBuilder(input.length());
        boolean hadSeparator = false;
        for (int i2 = 0; i2 < input.length(); i2++) {
            char c = input.charAt(i2);
            if (c >= 97 && c <= 122) {
                c = (char) (c - ' ');
            }
            if ((c >= 65 && c <= 90) || (c >= 48 && c <= 57)) {
                if (hadSeparator && sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(c);
                hadSeparator = false;
            } else {
                hadSeparator = true;
            }
        }
        return sb.toString();
    }

    // Replace one country group's channel lists with SQLite-backed views.
    public final void addCountryGroup(ChannelList2 list, String countryName, String groupName, int channelCount) {
        // Country keys come straight from the table's country column without passing through
        // resolveCountry.
        HashMap hashMap = countries;
        CountryGroup country = (CountryGroup) hashMap.get(countryName);
        if (country == null) {
            country = new CountryGroup(countryName);
            hashMap.put(countryName, country);
        }
        country.groups.size();
        // Called once per (country, grp) row, so a country's flat view is rebuilt each time with
        // the same filter on country and generation.
        country.groups = new ChannelList2(list.database, list.generation, " AND country=?", new String[]{countryName});
        // Each group name gets its own view filtered on both country and grp.
        country.sortedNames.put(groupName, new ChannelList2(list.database, list.generation, " AND country=? AND grp=?", new String[]{countryName, groupName}));
    }

    /**
     * Returns null for codes that have no group; the six priority codes always have one.
     */
    public final CountryGroup getCountry(String code) {
        return (CountryGroup) countries.get(code);
    }

    // Return non-priority countries that have channels, sorted.
    public final ArrayList getOtherCountries() {
        ArrayList result = new ArrayList();
        for (Object obj : countries.values()) {
            CountryGroup countryGroup = (CountryGroup) obj;
            // Priority countries are left out even when non-empty, because getPriorityCountries
            // already returns them.
            if (!priorityCountries.contains(countryGroup.code) && !countryGroup.groups.isEmpty()) {
                result.add(countryGroup);
            }
        }
        Collections.sort(result, new ItemComparator(1));
        return result;
    }

    /**
     * Keeps the fixed order US, CA, GB, ES, IN, FR; no entry is null because the constructor
     * creates all six.
     */
    public final ArrayList getPriorityCountries() {
        ArrayList result = new ArrayList();
        for (Object obj : priorityCountries) {
            CountryGroup group = (CountryGroup) countries.get((String) obj);
            result.add(group);
        }
        return result;
    }
}
