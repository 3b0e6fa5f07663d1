// Stand-in for the "PopDroid" SDK's foreground service (not served; the manifest runs it in the
// ":popdroid" process; ProxyTask2 kind 6, NamedThreadFactory kind 18): only the members the app uses.
package tv.fenreren.android.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sdkrunner.PopDroidSdk;

/**
 * Hosts the SDK runner. The app reads destroyed and foregroundReady under the service's monitor to
 * decide whether a restart makes sense; this stand-in starts no SDK work and binds nothing.
 */
public class PopDroidForegroundService extends Service {
    public static volatile PopDroidSdk popDroidSdk;
    public boolean destroyed;
    public boolean foregroundReady;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (this) {
            if (popDroidSdk == null) {
                popDroidSdk = new PopDroidSdk();
            }
            foregroundReady = true;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            destroyed = true;
            foregroundReady = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
