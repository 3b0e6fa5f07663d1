package tv.fenreren.android.livetv;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

/** Click listener that only reads the browser's shared executor. */
public final class NoopDialogClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reads the field and does nothing else; clicks have no effect.
        ExecutorService ignored = LiveTvBrowser.searchExecutor;
    }
}
