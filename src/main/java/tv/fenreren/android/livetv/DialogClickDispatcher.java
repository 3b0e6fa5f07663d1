/*
 * Routes a dialog click by its kind value. Kinds 0 and 1 pass the dialog and button to the
 * DvrPlayerActivity confirmation handlers. Any other kind treats the target as a LiveTvBrowser and
 * opens the category picked from the list.
 */
package tv.fenreren.android.livetv;

import android.content.DialogInterface;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                DvrPlayerActivity.onLeaveConfirmed((DvrPlayerActivity) target, dialog, which);
                break;
            case 1:
                DvrPlayerActivity.onStopRecordingConfirmed((DvrPlayerActivity) target, dialog, which);
                break;
            default:
                // The clicked index is used directly as a position in categoryIds, so that list
                // must be in the same order as the dialog's items.
                LiveTvBrowser browser = (LiveTvBrowser) target;
                // The dialog is closed before the category opens.
                dialog.dismiss();
                LiveTvActivity.openCategoryNow((LiveTvActivity) browser.navigator.directory,
                        (String) browser.categoryIds.get(which));
                break;
        }
    }
}
