package app.proxy;

import android.os.Handler;
import android.os.Looper;

/** The main-looper Handler the proxy code posts UI steps to. */
public final class UiThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }
}
