/*
 * Second half of a track refresh that runs in two stages. Mode 0 runs from the handler after the
 * delay and, if the playback generation is still current, posts itself again as mode 1 through
 * session.postTask. Mode 1 turns audio back on, and video too when hasVideo is set, but only for a
 * track that is still off (below 0), so a track selected in the meantime is not overridden.
 */
package tv.fenreren.android.livetv;

public final class TrackApplyTask implements Runnable {
            public final int mode;
            public final LiveVlcPlayer session;
            public final int sessionToken;
            public final int audioTrack;
            public final boolean hasVideo;
            public final int videoTrack;

            public TrackApplyTask(LiveVlcPlayer session, int sessionToken, int audioTrack, boolean hasVideo, int videoTrack, int mode) {
                this.session = session;
                this.sessionToken = sessionToken;
                this.audioTrack = audioTrack;
                this.hasVideo = hasVideo;
                this.videoTrack = videoTrack;
                this.mode = mode;
            }

            @Override
            public final void run() {
                if (mode == 0) {
                    final LiveVlcPlayer session = this.session;
                    final int sessionToken = this.sessionToken;
                    final int audioTrack = this.audioTrack;
                    final boolean hasVideo = this.hasVideo;
                    final int videoTrack = this.videoTrack;
                    // Checking the generation in both stages drops the task if playback restarted
                    // or stopped between them.
                    if (sessionToken != session.playbackGeneration || !session.active) return;
                    session.postTask(new TrackApplyTask(session, sessionToken, audioTrack, hasVideo, videoTrack, 1));
                    return;
                }
                final LiveVlcPlayer session = this.session;
                final int sessionToken = this.sessionToken;
                final int audioTrack = this.audioTrack;
                final boolean hasVideo = this.hasVideo;
                final int videoTrack = this.videoTrack;
                if (sessionToken != session.playbackGeneration || !session.active) return;
                // A nonnegative value means a track was selected after the switcher turned it off;
                // that choice is kept.
                if (session.trackSwitcher.getAudioTrack() < 0) {
                    session.trackSwitcher.setAudioTrack(audioTrack);
                }
                if (hasVideo && session.trackSwitcher.getVideoTrack() < 0) {
                    session.trackSwitcher.setVideoTrack(videoTrack);
                }
            }
        }
