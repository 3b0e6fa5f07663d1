/*
 * Receives WebView download requests and starts no download for them.
 */
package tv.fenreren.android.ui;

import android.webkit.DownloadListener;

import java.util.concurrent.ExecutorService;

public final class DownloadStartListener implements DownloadListener {
    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        ExecutorService executorService = VodPlayerPane.loadExecutor;
    }
}
