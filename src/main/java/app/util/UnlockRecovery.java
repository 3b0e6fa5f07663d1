package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.UserManager;

import app.bootstrap.BootstrapTask;
import app.proxy.ProxyAttestor;

/**
 * Start-up recovery after the device is unlocked (app.control.StartupTask kind 2). A
 * RuntimeException from {@link #recover} is logged by the caller and start-up goes on.
 */
public final class UnlockRecovery {
    private UnlockRecovery() {}

    /**
     * When the app starts before the user has unlocked the device (API 24+), the stored state the
     * bootstrap reads is not yet readable; the bootstrap (BootstrapTask mode 1, safe to repeat) is
     * run again once ACTION_USER_UNLOCKED arrives. Started after unlock, there is nothing to do.
     */
    public static void recover(Context context) {
        // isUserUnlocked and ACTION_USER_UNLOCKED exist only from API 24, so older devices return
        // here with nothing registered.
        if (Build.VERSION.SDK_INT < 24) return;
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // A missing UserManager is treated like an unlocked user: no receiver, no rerun.
        if (users == null || users.isUserUnlocked()) return;
        final Context app = context.getApplicationContext();
        // Registered on the application context, so the receiver outlives the component that
        // called recover.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Unregistered first, so one registration runs the bootstrap at most once even if
                // the broadcast comes again.
                app.unregisterReceiver(this);
                ProxyAttestor.executor.execute(new BootstrapTask(app, 1));
            }
        }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
    }
}
