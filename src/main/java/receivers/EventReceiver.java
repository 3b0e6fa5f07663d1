package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import tv.fenreren.android.livetv.LiveVlcPlayer;

/** Kind 6: pauses the compatibility engine when audio becomes noisy (headphones unplugged). */
public final class EventReceiver extends BroadcastReceiver {
    public final int kind;
    public final LiveVlcPlayer player;

    public EventReceiver(int kind, LiveVlcPlayer player) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. Playback is only paused; it is not stopped or released.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) player.setPlayWhenReady(false);
    }
}
