/*
 * Serves as the click handler for three dialogs: a category picker, a channel menu and a
 * recordings dialog. The action code picks the behaviour and decides which types the two stored
 * objects are cast to.
 */
package tv.fenreren.android.livetv;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object first;
    public final Object second;

    public DialogClickListener(int i, Object obj, Object obj2) {
        this.action = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                LiveTvBrowser liveTvBrowser = (LiveTvBrowser) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                // The clicked index i picks the category string from the list, so the list must be
                // in the same order as the dialog's items. The dialog is dismissed before the
                // category is applied and focus is returned to the category list.
                dialogInterface.dismiss();
                RecordingStore recordingStore = liveTvBrowser.navigator;
                String str = (String) arrayList.get(i);
                LiveTvActivity.onCategoryPicked((LiveTvActivity) recordingStore.directory, str);
                liveTvBrowser.focusCategories();
                return;
            case 1:
                LiveTvActivity liveTvActivity = (LiveTvActivity) this.first;
                Channel channel = (Channel) this.second;
                LiveTvActivity.onChannelMenuItemChosen(liveTvActivity, channel, dialogInterface, i);
                return;
            default:
                // Any code other than 0 and 1 lands here. The clicked index is ignored, and a
                // RecordingAction with code 2 is handed to the activity's executor instead of
                // running inline.
                RecordingsActivity recordingsActivity = (RecordingsActivity) this.first;
                Recording recording = (Recording) this.second;
                recordingsActivity.executor.execute(new RecordingAction(recordingsActivity, recording, 2));
        }
    }
}
