/*
 * Runs setup that must wait until a dialog is actually shown. Kind 0 rounds the sports channel
 * picker's window and focuses its first channel row. Any other kind focuses a LiveTvBrowser
 * country dialog's list and scrolls it to the currently selected country.
 */
package app.callbacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import tv.fenreren.android.livetv.LiveTvBrowser;
import tv.fenreren.android.sports.SportsActivity;
import tv.fenreren.android.ui.ThemeUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Object owner;
    public final AlertDialog dialog;
    public final Object view;

    public DialogShowListener(final Object owner, final AlertDialog alertDialog, final Object view, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = alertDialog;
        this.view = view;
    }

    @Override  // android.content.DialogInterface$OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int kind = this.kind;
        Object view = this.view;
        AlertDialog alertDialog = this.dialog;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                SportsActivity sportsActivity = (SportsActivity)owner;
                LinearLayout channelList = (LinearLayout)view;
                int mode = SportsActivity.DEFAULT_MODE;
                // getWindow can return null, so the background is set only when there is a window.
                if(alertDialog.getWindow() != null) {
                    alertDialog.getWindow().setBackgroundDrawable(ThemeUtils.createRoundedDrawable(-15722205, 20.0f, sportsActivity));
                }
                // A picker with no valid channel rows has no children, and then no focus request
                // is made.
                if(channelList.getChildCount() > 0) {
                    channelList.getChildAt(0).requestFocus();
                }
                return;
            default:
                LiveTvBrowser liveTvBrowser = (LiveTvBrowser)owner;
                ArrayList countries = (ArrayList)view;
                Activity activity = liveTvBrowser.activity;
                // The list is touched only if the browser still holds this same dialog, the dialog
                // is showing and the activity is alive. A late callback for a replaced or closed
                // dialog therefore does nothing.
                if(liveTvBrowser.dialog == alertDialog && alertDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    ListView listView = alertDialog.getListView();
                    if(listView != null) {
                        listView.requestFocus();
                        // indexOf returns -1 when the selected country is not in the list, and
                        // Math.max turns that into 0, the first item.
                        listView.setSelection(Math.max(0, countries.indexOf(liveTvBrowser.selectedCountry)));
                    }
                }
        }
    }
}
