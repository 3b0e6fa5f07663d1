/*
 * Runnable that briefly turns off the selected audio track, and the selected video track when it
 * still matches, then schedules a TrackApplyTask on the session handler to put them back 100 ms
 * later. Turning the tracks off and on again in two steps gives the player a short gap between
 * them.
 */
package tv.fenreren.android.livetv;

public final class AudioTrackSwitcher implements Runnable {
            public final LiveVlcPlayer session;
            public final int sessionToken;
            public final int audioTrack;
            public final int videoTrack;

            public AudioTrackSwitcher(LiveVlcPlayer session, int sessionToken, int audioTrack, int videoTrack) {
                this.session = session;
                this.sessionToken = sessionToken;
                this.audioTrack = audioTrack;
                this.videoTrack = videoTrack;
            }

            @Override
            public final void run() {
                final LiveVlcPlayer session = this.session;
                final int sessionToken = this.sessionToken;
                final int audioTrack = this.audioTrack;
                final int videoTrack = this.videoTrack;
                // Stop if the player has started a newer playback generation, is no longer active,
                // or has a different audio track selected since this task was created, so a stale
                // task never touches a later stream or a later track choice.
                if (sessionToken != session.playbackGeneration || !session.active
                        || session.trackSwitcher.getAudioTrack() != audioTrack) return;
                session.trackSwitcher.setAudioTrack(-1);
                // Video is turned off only when a nonnegative track was passed and it is still the
                // selected one; the flag tells the follow-up task whether video needs restoring.
                boolean videoDisabled = videoTrack >= 0 && session.trackSwitcher.getVideoTrack() == videoTrack;
                if (videoDisabled) session.trackSwitcher.setVideoTrack(-1);
                session.handler.postDelayed(new TrackApplyTask(session, sessionToken, audioTrack, videoDisabled,
                            videoTrack, 0), 100);
            }
        }
