/*
 * Serves three roles through one class, chosen by the action code, and each branch casts the four
 * untyped slots to its own types. Action 0 closes the sports channel dialog and opens
 * LiveTvActivity for the chosen channel. Action 1 reacts to a track pick on a Player. Any other
 * code removes a favorite channel and refreshes both favorite lists. A caller must pass slot
 * objects of the types its branch casts to, or the click fails with a ClassCastException.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;

import java.util.ArrayList;

import org.json.JSONObject;

import com.google.common.collect.ImmutableList;

import tv.fenreren.android.livetv.Channel;
import tv.fenreren.android.livetv.ChannelListAdapter;
import tv.fenreren.android.livetv.LiveTvActivity;
import tv.fenreren.android.sports.SportsActivity;

// Shared click handler: channel pick, track pick and favorite removal
public final class DialogActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object dialog;
    public final Object data;
    public final Object extra;

    /**
     * The action code is the last argument, even though the switch reads it first.
     */
    public DialogActionClickListener(Object owner, Object dialog, Object data, Object extra, int action) {
        this.action = action;
        this.owner = owner;
        this.dialog = dialog;
        this.data = data;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        Object extra = this.extra;
        Object data = this.data;
        Object dialog = this.dialog;
        Object owner = this.owner;
        switch (action) {
            case 0:
                SportsActivity sportsActivity = (SportsActivity) owner;
                AlertDialog alertDialog = (AlertDialog) dialog;
                JSONObject event = (JSONObject) data;
                JSONObject channelInfo = (JSONObject) extra;
                int mode = SportsActivity.DEFAULT_MODE;
                // The picker is dismissed first, so it is not still open over the sports screen
                // when the user comes back.
                alertDialog.dismiss();
                // The extras are keyed by plain strings, so the receiving activity must look them
                // up under exactly these names.
                Intent intent = new Intent(sportsActivity, LiveTvActivity.class);
                intent.putExtra("sports_event_title", event.optString("title"));
                intent.putExtra("sports_event_sport", sportsActivity.getSportName(event));
                intent.putExtra("sports_channel_key", channelInfo.optString("key"));
                // A boolean extra is set to true next to the key, name and group extras.
                intent.putExtra("sports_channel_reference", true);
                intent.putExtra("sports_channel_name", channelInfo.optString("name"));
                intent.putExtra("sports_channel_group", channelInfo.optString("group"));
                sportsActivity.startActivity(intent);
                return;
            case 1:
                Player player = (Player) dialog;
                TrackGroup trackGroup = (TrackGroup) data;
                // 29: command for changing track selection parameters
                if (player.isCommandAvailable(29)) {
                    // PlayerControlView.TrackSelectionAdapter's click lambda (library code merged in
                    // by R8): owner is that adapter and extra its TrackInformation, both private.
                    // The override selects just this track in its group and re-enables the track
                    // type in case it had been turned off.
                    // Only variant 0 writes the chosen name into settings row 1; other
                    // variants leave the subtext alone.
                    throw new UnsupportedOperationException("library internal: PlayerControlView.TrackSelectionAdapter and TrackInformation are not public in Media3 1.8.0");
                }
                // When the player does not offer the command, the click does nothing.
                return;
            default:
                ChannelListAdapter channelListAdapter = (ChannelListAdapter) owner;
                Channel favorite = (Channel) dialog;
                ArrayList favorites = (ArrayList) data;
                TextView emptyView = (TextView) extra;
                LiveTvActivity liveTvActivity = channelListAdapter.activity;
                // The favorite is removed from the activity's stored favorites, which are then
                // saved and shown again through the main adapter.
                LiveTvActivity.getChannelFavorites(liveTvActivity).remove(favorite);
                LiveTvActivity.saveFavorites(liveTvActivity);
                liveTvActivity.adapter.notifyDataSetChanged();
                // The dialog's own list is a separate collection, so it has to be updated on its
                // own for its adapter to drop the row.
                favorites.remove(favorite);
                channelListAdapter.notifyDataSetChanged();
                LiveTvActivity.refreshFavoriteCountries(liveTvActivity);
                // The empty message becomes VISIBLE (0) once the last favorite is gone, and is
                // GONE (8) otherwise.
                emptyView.setVisibility(favorites.isEmpty() ? 0 : 8);
                return;
        }
    }
}
