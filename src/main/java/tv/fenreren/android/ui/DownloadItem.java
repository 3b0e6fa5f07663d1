package tv.fenreren.android.ui;

/**
 * One OpenSubtitles search result: the label shown, the download link (fileId) that is fetched,
 * and the declared encoding, e.g. ("English · Movie.srt", "https://dl.opensubtitles.org/...",
 * "UTF-8").
 */
public final class DownloadItem {
    public final String name;
    public final String fileId;
    /**
     * The charset the result declares, e.g. "UTF-8", used when decoding the downloaded file.
     */
    public final String encoding;

    public DownloadItem(String name, String fileId, String encoding) {
        this.name = name;
        this.fileId = fileId;
        this.encoding = encoding;
    }
}
