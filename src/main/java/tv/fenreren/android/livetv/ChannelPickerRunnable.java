/*
 * Runs one of several live TV browser actions, picked by kind. These are moving focus to the
 * categories, opening a single-choice country dialog, opening a category picker, focusing the
 * country grid in search mode, or focusing the country favorites button and opening that
 * pseudo-category. Each branch reads its data from the owning browser. The dialogs send the user's
 * choice back through listeners built with that same browser.
 */
package tv.fenreren.android.livetv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.GridView;

import java.util.ArrayList;

import app.callbacks.DialogShowListener;
import tv.fenreren.android.R;
import android.widget.Toast;

public final class ChannelPickerRunnable implements Runnable {
    public final int kind;
    public final LiveTvBrowser owner;

    public ChannelPickerRunnable(LiveTvBrowser owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int i = this.kind;
        LiveTvBrowser liveTvBrowser = this.owner;
        int i2 = 0;
        Context context;
        switch (i) {
            case 0:
                liveTvBrowser.focusCategories();
                return;
            case 1:
                context = liveTvBrowser.activity;
                ArrayList arrayList2 = liveTvBrowser.countryCodes;
                // Countries may not be loaded yet; with an empty list the call only shows a short
                // loading toast and opens nothing.
                if (arrayList2.isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.l10n_loading_countries), 0).show();
                    return;
                }
                // The dialog listeners get a copy of the codes, so a tapped row keeps mapping to
                // the codes captured when the dialog opened.
                ArrayList arrayList = new ArrayList(arrayList2);
                Dialog dialog = liveTvBrowser.dialog;
                // Only one country dialog is shown at a time: if the stored dialog is still
                // showing, nothing happens.
                if (dialog == null || !dialog.isShowing()) {
                    // Rows come from countryNames, but the checked row is the index of
                    // selectedCountry in countryCodes, so both lists must keep the same order and
                    // length. indexOf gives -1 when there is no match, which leaves no row
                    // checked.
                    AlertDialog create = new AlertDialog.Builder(context).setTitle(context.getString(R.string.l10n_explore_1_d_countries, new Object[]{Integer.valueOf(arrayList2.size())})).setSingleChoiceItems((CharSequence[]) liveTvBrowser.countryNames.toArray(new String[0]), arrayList2.indexOf(liveTvBrowser.selectedCountry), new BrowserDialogListener(0, liveTvBrowser, arrayList)).setNegativeButton(context.getString(R.string.l10n_back), new BackButtonListener()).create();
                    // The dialog is stored before it is shown, so the showing check above sees it
                    // on the next run.
                    liveTvBrowser.dialog = create;
                    create.setOnDismissListener(new DialogDismissListener(liveTvBrowser, create));
                    create.setOnShowListener(new DialogShowListener(liveTvBrowser, create, arrayList, 1));
                    create.show();
                    return;
                }
                return;
            case 2:
                context = liveTvBrowser.activity;
                ArrayList arrayList3 = liveTvBrowser.categoryIds;
                String[] strArr = new String[arrayList3.size()];
                // i2 starts at 0 from its declaration above. The id "*" becomes the localized
                // all-channels label, and every other id is shown through cleanGroupName.
                for (; i2 < strArr.length; i2++) {
                    strArr[i2] = ((String) arrayList3.get(i2)).equals("*") ? context.getString(R.string.l10n_all_channels) : ChannelIndex.cleanGroupName((String) arrayList3.get(i2));
                }
                // The checked row is selectedCategory's index, or none when it is not in the list.
                // Choices go to DialogClickDispatcher kind 2, and Back has no listener, so it only
                // closes the dialog.
                new AlertDialog.Builder(context).setTitle(context.getString(R.string.l10n_choose_a_category)).setSingleChoiceItems(strArr, arrayList3.indexOf(liveTvBrowser.selectedCategory), new DialogClickDispatcher(2, liveTvBrowser)).setNegativeButton(context.getString(R.string.l10n_back), null).show();
                return;
            case 3:
                GridView gridView = liveTvBrowser.countryGrid;
                // Outside search mode this kind does nothing; in search mode focus moves to the
                // grid and its first item is selected.
                if (liveTvBrowser.searchMode) {
                    gridView.requestFocus();
                    gridView.setSelection(0);
                    return;
                }
                return;
            default:
                // Focus moves first, then the favorites category opens through the navigator's
                // directory, which must be a LiveTvActivity for the cast to succeed.
                liveTvBrowser.countryFavoritesButton.requestFocus();
                LiveTvActivity.openCategoryNow((LiveTvActivity) liveTvBrowser.navigator.directory, "~COUNTRY_FAVORITES");
                return;
        }
    }
}
