package tv.fenreren.android.livetv;

/**
 * A DVR service job for one recording id: kind 0 is the capture loop (find the channel, capture
 * it as HLS or as a stream), kind 1 starts the recording with that id, e.g. ("rec-17", 1).
 */
public final class RecordingTask implements Runnable {
    public final DvrService service;
    public final String recordingId;
    public final int kind;

    public RecordingTask(DvrService service, String recordingId, int kind) {
        this.service = service;
        this.recordingId = recordingId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            service.beginRecording(recordingId);
            return;
        }
        throw new UnsupportedOperationException("not yet: DVR: timeshift, recordings, schedule, recordings screen, DVR player");
    }
}
