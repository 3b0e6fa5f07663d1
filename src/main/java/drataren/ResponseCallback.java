/*
 * Receives a typed message value, its source Uri and a reply proxy.
 */
package drataren;

import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;

public interface ResponseCallback {
  abstract void onResponse(TypedValue2 arrayBufferValue, Uri uri, JavaScriptReplyProxy jsonSink);
}
