/*
 * Handles taps on a TrackOptionsDialog's option list. The "language" row opens a secondary
 * AlertDialog listing the dialog's languages; a pick there goes to DialogChoiceListener and its
 * dismissal to DialogDismissListener. Any other row with a non-empty id is sent straight back as a
 * "choose" command.
 */
package tv.fenreren.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.fenreren.android.R;

public final class TrackPickerItemListener implements AdapterView.OnItemClickListener {
    public final TrackOptionsDialog owner;

    public TrackPickerItemListener(TrackOptionsDialog parent) {
        this.owner = parent;
    }

    @Override
    public final void onItemClick(AdapterView parent, View clickedView, int position, long id) {
        TrackOptionsDialog dialog = this.owner;
        String itemId = dialog.getItemId(position);
        if (itemId.equals("language")) {
            JSONArray languages = dialog.languages;
            int length = languages.length();
            String[] languageLabels = new String[length];
            int i = 0;
            while (i < length) {
                JSONObject languageObj = languages.optJSONObject(i);
                String label = languageObj.optString("label");
                // Labels are cut to 200 characters, so a 250-character label shows only its first
                // 200.
                languageLabels[i] = label.substring(0, Math.min(200, label.length()));
                i++;
            }
            // Stored on the owner so that closing the main dialog can also close this one.
            Dialog alternateDialog = dialog.alternateDialog = new AlertDialog.Builder(dialog.activity)
                    .setTitle(R.string.tv_subtitle_language)
                    .setItems(languageLabels, new DialogChoiceListener(0, dialog, languages))
                    .setNegativeButton(R.string.back, null)
                    .create();
            // Kind 1 only clears alternateDialog when this dialog goes away.
            alternateDialog.setOnDismissListener(new DialogDismissListener(dialog, 1));
            dialog.alternateDialog.show();
        } else {
            boolean isEmpty = itemId.isEmpty();
            if (!isEmpty) {
                String command = "choose";
                dialog.sendCommand(command, itemId);
            }
        }
    }
}
