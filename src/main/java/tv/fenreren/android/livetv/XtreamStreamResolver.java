/*
 * Builds a live Channel from an Xtream-style source. It checks that the arguments match the values
 * stored at construction and fit the expected formats, then assembles the stream URL from the base
 * URL, the credentials parsed from it, the numeric stream id and the output format.
 */
package tv.fenreren.android.livetv;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

public final class XtreamStreamResolver {
    public final String id;
    public final String title;
    public final String category;

    public XtreamStreamResolver(String id, String title, String category) {
        this.id = id;
        this.title = title;
        this.category = category;
    }

    public final Channel resolveXtreamStream(final String base, final String id, final String title,
                final String category) throws IOException, URISyntaxException {
            // Returns null unless id, title and category equal the stored values, id is xtream:
            // followed by 1 to 30 digits, the base passes isXtreamUrl, the title is 1 to 1024
            // characters, and the category is at most 512.
            if (!this.id.equals(id) || !this.title.equals(title)
                    || !this.category.equals(category)
                    || !id.matches("xtream:[0-9]{1,30}")
                    || !XtreamUtils.isXtreamUrl(base)
                    || title.isEmpty() || title.length() > 1024
                    || category.length() > 512) {
                return null;
            }
            HashMap<String, String> credentials = XtreamUtils.parseCredentials(base);
            // The URL is base/live/user/pass/id.format with the credentials URL-encoded; for
            // example xtream:123 becomes .../live/user/pass/123.format.
            String url = XtreamUtils.baseUrl(base) + "live/"
                    + XtreamUtils.urlEncode(credentials.get("username")) + '/'
                    + XtreamUtils.urlEncode(credentials.get("password")) + '/'
                    + id.substring("xtream:".length())
                    + '.' + XtreamUtils.resolveOutputFormat(credentials);
            // The channel keeps the prefixed id, while the URL uses only the digits.
            return new Channel(title, category, id, url, "");
        }
}
