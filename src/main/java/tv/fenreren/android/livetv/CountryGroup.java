/*
 * Holds one country or region bucket of channels: its code, an English display name, a flag
 * string, a list of groups and a map of names sorted by ChannelIndex's channel order.
 */
package tv.fenreren.android.livetv;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

public final class CountryGroup {
    public final String code;
    public final String displayName;
    public final String flag;
    public AbstractList groups = new ArrayList();
    public final TreeMap sortedNames = new TreeMap(ChannelIndex.channelOrder);

    public CountryGroup(String str) {
        String displayName;
        code = str;
        // Codes starting with a tilde are regions with fixed names, and GB, US and XK get names of
        // their own; any other code takes its English country name from Locale.
        switch (str) {
            case "~CARIB":
                displayName = "Caribbean";
                break;
            case "~WORLD":
                displayName = "International";
                break;
            case "GB":
                displayName = "United Kingdom";
                break;
            case "US":
                displayName = "USA";
                break;
            case "XK":
                displayName = "Kosovo";
                break;
            case "~AR":
                displayName = "Arabic & Middle East";
                break;
            case "~NA":
                displayName = "North America";
                break;
            case "~AFR":
                displayName = "Africa · Regional";
                break;
            case "~LAT":
                displayName = "Latin America";
                break;
            case "~ASIA":
                displayName = "Asia · Regional";
                break;
            case "~KURD":
                displayName = "Kurdish channels";
                break;
            case "~BALKAN":
                displayName = "Balkans";
                break;
            default:
                displayName = new Locale("", str).getDisplayCountry(Locale.ENGLISH);
                break;
        }
        this.displayName = displayName;

        // Two-letter codes become a regional-indicator flag emoji; other groups get a globe.
        if (str.length() == 2) {
            // Each letter is shifted by the same offset and the two resulting code points are
            // joined. Tilde codes such as "~NA" have three characters, so they always take the
            // globe.
            this.flag = new String(Character.toChars(str.charAt(0) + 127397))
                    .concat(new String(Character.toChars(str.charAt(1) + 127397)));
        } else {
            this.flag = "🌐";
        }
    }
}
