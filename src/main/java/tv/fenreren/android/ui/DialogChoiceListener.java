/*
 * Handles a pick from a list dialog in one of two ways, chosen by kind: 0 forwards a subtitle
 * language choice to a TrackOptionsDialog, and any other kind applies a maximum resolution to a
 * VodPlayerPane.
 */
package tv.fenreren.android.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object choices;

    public DialogChoiceListener(int kind, Object owner, Object choices) {
        this.kind = kind;
        this.owner = owner;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            default: {
                VodPlayerPane pane = (VodPlayerPane) this.owner;
                ArrayList options = (ArrayList) this.choices;

                dialogInterface.dismiss();
                // With options [2160, 1080, 720], which 1 stores 1080, saves it in private
                // preferences under "maximum_resolution" and reloads the pane.
                pane.maxResolution = (Integer) options.get(which);
                pane.activity.getSharedPreferences("vod_display_v1", 0).edit()
                        .putInt("maximum_resolution", pane.maxResolution).apply();
                pane.beginLoad();
                return;
            }
            case 0: {
                TrackOptionsDialog dialog = (TrackOptionsDialog) this.owner;
                JSONArray languages = (JSONArray) this.choices;
                // which indexes the same JSONArray whose labels filled the list, so the tapped row
                // maps to that language's id.
                JSONObject selected = languages.optJSONObject(which);
                String selectedId = selected.optString("id");

                dialog.sendCommand("choose", selectedId);
                return;
            }
        }
    }
}
