package tv.fenreren.android.livetv;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The country chooser: the chosen index picks a code from the copy taken when the dialog opened,
 * e.g. index 1 of [US, CA] opens CA. The dialog closes first.
 */
public final class BrowserDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final LiveTvBrowser browser;
    public final ArrayList<String> codes;

    public BrowserDialogListener(int kind, LiveTvBrowser browser, ArrayList<String> codes) {
        this.kind = kind;
        this.browser = browser;
        this.codes = codes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Any index outside the copied list, such as a negative button id, only closes the dialog.
        // The browser's navigator directory must be the live-TV screen.
        if (which >= 0 && which < codes.size()) {
            LiveTvActivity.invokeOpenCountry((LiveTvActivity) browser.navigator.directory, codes.get(which));
        }
    }
}
