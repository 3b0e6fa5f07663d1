/*
 * Reacts to system audio-focus changes for a LiveVlcPlayer. On loss it pauses only if
 * playingBeforeLoss is set, on a duck request it lowers the player volume, and on regaining focus
 * it restores the full base volume.
 */
package tv.fenreren.android.livetv;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final LiveVlcPlayer owner;

    public AudioFocusListener(LiveVlcPlayer compatibilityVideo) {
        this.owner = compatibilityVideo;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        LiveVlcPlayer compatibilityVideo = this.owner;
        LiveTvMediaPlayer liveTvMediaPlayer = compatibilityVideo.player;
        // -1 and -2 are AudioManager's permanent and transient loss codes, -3 is transient loss
        // where ducking is allowed, and 1 means focus was gained.
        if (i == -1 || i == -2) {
            if (compatibilityVideo.playingBeforeLoss) {
                compatibilityVideo.setPlaying(false);
            }
        } else if (i == -3) {
            // The volume is on a 0–100 scale and ducking keeps a fifth of the base, so baseVolume
            // 0.8 gives round(16.0) = 16 here and 80 on regain.
            liveTvMediaPlayer.setVolume(Math.round(compatibilityVideo.baseVolume * 20.0f));
        } else if (i == 1) {
            liveTvMediaPlayer.setVolume(Math.round(compatibilityVideo.baseVolume * 100.0f));
        }
    }
}
