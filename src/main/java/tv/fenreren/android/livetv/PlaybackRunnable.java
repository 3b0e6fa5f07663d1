/*
 * Bundles three playback jobs in one Runnable, picked by kind, with untyped target, first and
 * second fields cast per kind. Kind 0 reads a LiveVlcPlayer's libVLC state, builds a Tracks list
 * for video, audio and subtitle tracks, and works out a video size. It then posts that snapshot,
 * or an error, as a task on the player's handler. Kind 1 starts VOD playback on a VodPlayerPane,
 * either from its local source or by loading an IMDb-style id in the background with a progress
 * spinner and a timeout. Any other kind forwards its fields to MainActivity.openPlayer.
 */
package tv.fenreren.android.livetv;

import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

import media.MediaItem;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.ui.SetSourceTask;
import tv.fenreren.android.ui.PlayerTask;
import tv.fenreren.android.ui.ThemeUtils;
import tv.fenreren.android.ui.VodPlayerPane;

public final class PlaybackRunnable implements Runnable {
  public final int kind;
  public final Object target, first, second;
  public final int requestId, index;

  public PlaybackRunnable(Object target, Object first, Object second, int requestId, int index, int kind) {
    this.kind    = kind;
    this.target  = target;
    this.first   = first;
    this.second  = second;
    this.requestId = requestId;
    this.index     = index;
  }

  @Override public final void run() {
    switch (kind) {
      case 0: {
        // Collects player state and tracks, then posts them to the player's handler
        LiveVlcPlayer owner = (LiveVlcPlayer) target;
        IMedia media             = (IMedia) first;
        VideoSize fallback       = (VideoSize) second;
        // Here requestId carries the playback generation and index the surface sequence; both are
        // passed unchanged into the posted task.
        int gen                  = requestId;
        int sid                  = index;
        Handler h     = owner.handler;
        MediaPlayer p = owner.mediaPlayer;
        try {
          owner.refreshState();
          IMedia.Stats stats    = media.getStats();
          // Clamped so that an unknown time or length, reported by libVLC as -1, reads as 0.
          long time             = Math.max(0L, p.getTime());
          long vlcLength        = Math.max(0L, p.getLength());
          int audio             = p.getAudioTrack();
          int video             = p.getVideoTrack();
          boolean playing       = p.isPlaying();
          ArrayList tracks = new ArrayList<>();
          LiveVlcPlayer.addTracks(tracks, p.getVideoTracks(), 1, p.getVideoTrack(), media, fallback);
          LiveVlcPlayer.addTracks(tracks, p.getAudioTracks(), 0, p.getAudioTrack(), media, fallback);
          MediaPlayer.TrackDescription[] spuTracks = p.getSpuTracks();
          owner.updateSubtitleTracks(media, spuTracks);
          owner.updateAudioTracks(media, p.getAudioTracks());
          LiveVlcPlayer.addTracks(tracks, spuTracks, 2, p.getSpuTrack(), media, fallback);
          Tracks tr = new Tracks(tracks);
          // Size detection runs only with auto aspect or auto scale on and no usable fallback
          // width. It first takes the first media track with both dimensions set, then falls back
          // to the current video track.
          VideoSize size = fallback;
          if (
            (owner.autoAspect || owner.autoScale) &&
              size.width <= 0
          ) {
            for (int i = 0; i < media.getTrackCount(); i++) {
              IMedia.Track track = media.getTrack(i);
              if (
                track instanceof IMedia.VideoTrack &&
                  (((IMedia.VideoTrack) track).width > 0 &&
                    ((IMedia.VideoTrack) track).height > 0)
              ) {
                // Sample aspect ratio, 1 when the track does not report one
                float b;
                if (
                  ((IMedia.VideoTrack) track).sarNum > 0 &&
                    ((IMedia.VideoTrack) track).sarDen > 0
                ) {
                  // Example: sarNum 4 and sarDen 3 give a pixel ratio of about 1.333.
                  b = (float) ((IMedia.VideoTrack) track).sarNum / ((IMedia.VideoTrack) track).sarDen;
                } else {
                  b = 1.0F;
                }
                size = new VideoSize(((IMedia.VideoTrack) track).width, ((IMedia.VideoTrack) track).height, b);
                break;
              }
            }
          }
          if (
            (owner.autoAspect || owner.autoScale) &&
              size.width <= 0
          ) {
            IMedia.VideoTrack video2 = p.getCurrentVideoTrack();
            if (
              video2 != null &&
                video2.width > 0 &&
                video2.height > 0
            ) {
              float b;
              if (
                video2.sarNum > 0 &&
                  video2.sarDen > 0
              ) {
                b = (float) video2.sarNum / video2.sarDen;
              } else {
                b = 1.0F;
              }
              size = new VideoSize(video2.width, video2.height, b);
            }
          }
          h.post(new PlaybackUpdateTask(owner, gen, vlcLength, size, tr, video, stats, sid, playing, time, audio, tracks));
        } catch (RuntimeException e) {
          // Any runtime failure while reading libVLC is reported as a PlayerErrorTask with code 2
          // instead of a snapshot.
          h.post(
            new PlayerErrorTask(
              owner, gen,
              e,
              2)
          );
        }
        break;
      }
      case 1: {
        VodPlayerPane owner = ((VodPlayerPane) target);
        MediaItem item        = (MediaItem) first;
        MainActivity activity = (MainActivity) second;
        int seq       = requestId;
        int position  = index;
        PlayerTask starter = owner.skipTask;
        Handler h          = owner.handler;
        // With a local source, no skip timer, spinner or load task is set up here; beginLoad takes
        // over.
        if (
          owner.localSource != null
        ) {
          owner.beginLoad();
        } else {
          h.removeCallbacks(starter);
          // The skip task fires after the longer of 15 seconds and the pane's skip duration, for
          // example 15000 ms when getSkipDurationMs returns 8000. removeCallbacks first keeps a
          // single pending copy.
          h.postDelayed(starter, Math.max((long) 15000, (long) owner.getSkipDurationMs()));
          if (
            (item != null) &&
              item.id.matches("tt[0-9]{7,10}") /* IMDb */
          ) {
            // The spinner is created once, 48dp square and centered (gravity 17), then reused on
            // later loads.
            if (owner.progressBar == null) {
              ProgressBar progressBar = new ProgressBar(activity);
              owner.progressBar = progressBar;
              int size         = ThemeUtils.dpToPx(activity, 48.0F);
              int size2        = ThemeUtils.dpToPx(activity, 48.0F);
              FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size2, 17);
              owner.addView(progressBar, layoutParams);
            }
            owner.progressBar.setVisibility(0);
            owner.loading = true;
            // The incremented generation goes into SetSourceTask together with seq and position,
            // so each load carries its own number.
            int generation = ++owner.loadGeneration;
            // A second timer, timeoutTask, is scheduled after the bare skip duration while the
            // load runs.
            h.postDelayed(owner.timeoutTask, owner.getSkipDurationMs());
            try {
              owner.sourceLoader.reset();
              owner.loadTask = VodPlayerPane.loadExecutor
                .submit(new SetSourceTask(owner, item, seq, position, activity, generation));
            } catch (Exception loadError) {
              owner.retryPlayback();
            }
          } else {
            // A null item, or an id not in the tt-plus-7-to-10-digits form, starts playback
            // directly with no spinner.
            owner.playbackStarter.run();
          }
        }
        break;
      }
      default: {
        ((MainActivity) target).openPlayer((String) first, (String) second, requestId, index);
        break;
      }
    }
  }
}
