/*
 * Runs video-output updates as Runnables. Kinds 0 and 1 call LiveTvActivity's static size helpers,
 * and the LiveVlcPlayer constructor sets kind 2, which resizes libVLC's output window.
 */
package tv.fenreren.android.livetv;

public final class VoutUpdateTask implements Runnable {
  public final int kind;
  public final Object target;
  public final int width, height;
  public final String aspectRatio;

  /**
   * Takes aspectRatio before height, unlike the other constructor, so the argument order must
   * match the constructor being called.
   */
  public VoutUpdateTask(LiveTvActivity target, int width, String aspectRatio, int height, int kind) {
    this.kind        = kind;
    this.target      = target;
    this.width       = width;
    this.aspectRatio = aspectRatio;
    this.height      = height;
  }

  public VoutUpdateTask(LiveVlcPlayer target, int width, int height, String aspectRatio) {
    this.kind        = 2;
    this.target      = target;
    this.width       = width;
    this.height      = height;
    this.aspectRatio = aspectRatio;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        LiveTvActivity.applyAspectAndSize((LiveTvActivity) target, width, aspectRatio, height);
        break;
      }
      case 1: {
        LiveTvActivity.applyVideoSize((LiveTvActivity) target, width, aspectRatio, height);
        break;
      }
      default: {
        LiveVlcPlayer p = (LiveVlcPlayer) target;
        int w  = width;
        int h  = height;
        String aspect = aspectRatio;
        // Applied only while the surface is ready and views are attached; otherwise the update is
        // dropped, not retried.
        if (
          p.surfaceReady &&
            p.mediaPlayer.getVLCVout().areViewsAttached()
        ) {
          p.mediaPlayer.getVLCVout().setWindowSize(w, h);
          p.mediaPlayer.setAspectRatio(aspect);
          // A scale of 0 lets libVLC fit the video to the window size set above.
          p.mediaPlayer.setScale(0f);
        }
        break;
      }
    }
  }
}
