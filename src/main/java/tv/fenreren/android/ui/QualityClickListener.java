/*
 * Handles player button clicks for NativeSubtitleController. Mode 0 opens the subtitle menu. Any
 * other mode opens a quality picker. The picker builds two parallel lists from the player's
 * current tracks: labels for supported video tracks, and a TrackSelectRunnable for each. Item i of
 * one list must stay paired with item i of the other. With two or more tracks, an Auto entry is
 * put at the front of both lists and a choice dialog opens. Otherwise a plain message dialog
 * explains that quality cannot be chosen.
 */
package tv.fenreren.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.control.ProxyRequests;
import tv.fenreren.android.R;

public final class QualityClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final NativeSubtitleController controller;

    public QualityClickListener(NativeSubtitleController nativeSubtitleController, int i) {
        this.mode = i;
        this.controller = nativeSubtitleController;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Context context;
        int mode;
        ArrayList actions;
        ArrayList labels;
        String label;
        switch (this.mode) {
            case 0:
                this.controller.showSubtitleMenu();
                return;
            default:
                NativeSubtitleController c = this.controller;
                context = c.activity;
                if (c.pendingLoad != null) {
                    // A pending load takes precedence, and no menu is shown.
                    c.pendingLoad.run();
                    return;
                }
                Player p = c.playerHolder.player.player;
                // A closed controller or an absent player produces nothing.
                if (!c.closed && p != null) {
                    labels = new ArrayList();
                    actions = new ArrayList();
                    Iterator entries = p.getCurrentTracks().getGroups().listIterator(0);
                    while (entries.hasNext()) {
                        Tracks.Group group = (Tracks.Group) entries.next();
                        // only video track groups
                        if (group.getMediaTrackGroup().type == 2) {
                            for (int i = 0; i < group.length; i++) {
                                // Unsupported tracks get neither a label nor an action.
                                if (group.isTrackSupported(i)) {
                                    Format videoFormat = group.getTrackFormat(i);
                                    mode = videoFormat.height;
                                    int bitRate = videoFormat.bitrate;
                                    // The local named mode holds the track height. For example,
                                    // height 1080 with bitrate 4500000 gives "1080p · 4.5 Mbps".
                                    // With no positive height, the format's label is used, or the
                                    // player_quality string when that is null.
                                    if (mode > 0) {
                                        label = mode + "p";
                                    } else {
                                        label = videoFormat.label;
                                        if (label == null) {
                                            label = context.getString(R.string.player_quality);
                                        }
                                    }
                                    if (bitRate > 0) {
                                        StringBuilder p2 = new StringBuilder(label + " · ");
                                        // Locale.ROOT keeps the decimal separator a dot whatever
                                        // the device language.
                                        p2.append(String.format(Locale.ROOT, "%.1f Mbps", Double.valueOf(((double) bitRate) / 1000000.0d)));
                                        label = p2.toString();
                                    }
                                    // The selected track is prefixed with a check mark.
                                    labels.add((group.isTrackSelected(i) ? "✓  " : "") + label);
                                    actions.add(new TrackSelectRunnable(c, group, i, 0));
                                }
                            }
                        }
                    }
                    if (labels.size() > 1) {
                        labels.add(0, context.getString(R.string.native_quality_auto));
                        // Auto goes in at index 0 of both lists, so labels and actions stay
                        // aligned.
                        actions.add(0, new OverlayMenuAction(c, 6));
                    }
                    // This means no tracks or one track. With one track, its label is shown above
                    // the unavailable text, as "✓  720p" then a blank line, then that text.
                    if (labels.size() <= 1) {
                        AlertDialog alertDialog = c.dialog;
                        if (alertDialog != null) {
                            // Any open dialog is closed first, so c.dialog only ever refers to the
                            // dialog on screen.
                            ProxyRequests.dismissQuietly(alertDialog);
                        }
                        AlertDialog.Builder positiveButton = new AlertDialog.Builder(context).setTitle(R.string.player_quality).setMessage((labels.isEmpty() ? "" : (String) labels.get(0) + "\n\n") + context.getString(R.string.player_quality_unavailable)).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null);
                        c.dialog = positiveButton.create();
                        c.dialog.show();
                        return;
                    }
                    c.showChoiceDialog(context.getString(R.string.player_quality), labels, actions);
                    return;
                }
                return;
        }
    }
}
