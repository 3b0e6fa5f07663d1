package tv.fenreren.android.livetv;

/** Run once a frame capture (FrameGrabber.capture) is done, whether or not a frame was taken. */
public interface LiveTvTask2 extends Runnable {
}
