package app.bootstrap;

/**
 * One download quality choice, e.g. ("720p · 2.5 Mbps", 720, period 0, group 1, track 2,
 * 2500000). maxHeight 0 means "original quality"; indexes of -1 mean no specific track.
 */
public final class QualityOption {
    public final String label;
    public final int maxHeight;
    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;
    public final int bitrate;

    public QualityOption(String label, int maxHeight, int periodIndex, int groupIndex, int trackIndex, int bitrate) {
        this.label = label;
        this.maxHeight = maxHeight;
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        // Wherever an option is turned into text, only its label shows, e.g. "720p · 2.5 Mbps".
        return label;
    }
}
