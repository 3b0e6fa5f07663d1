/*
 * Carries out one live-TV menu choice against the LiveTvActivity held as the RecordingStore's
 * directory, picked by the code passed at construction. A choice either leaves the screen, toggles
 * a player setting, or opens the favorites or DVR view on the activity. Leaving means opening
 * MainActivity on the TV shows or movies page, or simply finishing.
 */
package tv.fenreren.android.livetv;

import android.content.Intent;

import tv.fenreren.android.MainActivity;
import tv.fenreren.android.R;

public final class LiveTvMenuAction implements Runnable {
    public final int action;
    public final RecordingStore host;

    public LiveTvMenuAction(RecordingStore recordingStore, int i) {
        this.action = i;
        this.host = recordingStore;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // host.directory must be a LiveTvActivity, because every case casts it without a
                // check.
                LiveTvActivity liveTvActivity = (LiveTvActivity) this.host.directory;
                liveTvActivity.startActivity(new Intent(liveTvActivity, MainActivity.class).putExtra("v2_page", "TV_SHOWS"));
                // The activity finishes right after starting MainActivity, so Live TV does not
                // stay beneath it in the back stack.
                liveTvActivity.finish();
                return;
            case 1:
                final LiveTvActivity liveTvActivity2 = (LiveTvActivity) this.host.directory;
                // The fullscreen and favorite toggles need a selected channel. Without one, a
                // short toast asks the user to choose a channel and nothing else happens.
                if (LiveTvActivity.getSelectedChannel(liveTvActivity2) == null) {
                    android.widget.Toast.makeText(liveTvActivity2, liveTvActivity2.getString(R.string.l10n_choose_a_channel_first), 0).show();
                    return;
                } else {
                    LiveTvActivity.forwardSetFullscreen(liveTvActivity2, !LiveTvActivity.isFullscreen(liveTvActivity2));
                    return;
                }
            case 2:
                final LiveTvActivity liveTvActivity3 = (LiveTvActivity) this.host.directory;
                LiveTvActivity.updateVideoMode(liveTvActivity3, !LiveTvActivity.isStretchVideo(liveTvActivity3));
                return;
            case 3:
                final LiveTvActivity liveTvActivity4 = (LiveTvActivity) this.host.directory;
                if (LiveTvActivity.getSelectedChannel(liveTvActivity4) == null) {
                    android.widget.Toast.makeText(liveTvActivity4, liveTvActivity4.getText(R.string.l10n_choose_a_channel_first), 0).show();
                    return;
                } else {
                    LiveTvActivity.bridgeToggleChannelFavorite(liveTvActivity4, LiveTvActivity.getSelectedChannel(liveTvActivity4));
                    return;
                }
            case 4:
                LiveTvActivity.bridgeShowDvrOptions((LiveTvActivity) this.host.directory);
                return;
            case 5:
                LiveTvActivity liveTvActivity5 = (LiveTvActivity) this.host.directory;
                liveTvActivity5.startActivity(new Intent(liveTvActivity5, MainActivity.class).putExtra("v2_page", "MOVIES"));
                liveTvActivity5.finish();
                return;
            case 6:
                ((LiveTvActivity) this.host.directory).finish();
                return;
            // Codes 7 and up, and any negative code, show the favorites.
            default:
                LiveTvActivity.bridgeShowFavorites((LiveTvActivity) this.host.directory);
                return;
        }
    }
}
