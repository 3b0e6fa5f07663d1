/*
 * One Runnable type covers several application start-up jobs, chosen by taskId. Id 0 starts a
 * daemon thread that runs this class again with id 4. Id 1 installs UI setup, and id 2 starts
 * services, the TLS setup thread, analytics and unlock recovery. Id 3 submits bootstrap work at
 * most once while ProxyAttestor.enabled stays set, and any other id reports process state. In task
 * 2, failures in service start-up and unlock recovery are logged and don't stop the remaining
 * steps.
 */
package app.control;

import android.content.Context;
import android.util.Log;

import app.bootstrap.BootstrapTask;
import app.bridge.TlsSetupTask;
import app.callback.MediaHelper;
import app.proxy.ProxyAttestor;
import app.util.UnlockRecovery;

import tv.fenreren.android.FenreRenApplication;
import tv.fenreren.android.ui.UiSetup;

public final class StartupTask implements Runnable {
    public final FenreRenApplication app;
    public final int taskId;

    public StartupTask(FenreRenApplication fenreRenApplication, int i) {
        this.taskId = i;
        this.app = fenreRenApplication;
    }

    /**
     * The flag is checked and set under the ProxyAttestor class lock, so concurrent callers submit
     * only one BootstrapTask. The task gets the application context.
     */
    private final void scheduleDeferredInit() {
        Context context = this.app;
        synchronized (ProxyAttestor.class) {
            if (!ProxyAttestor.enabled) {
                ProxyAttestor.enabled = true;
                Context applicationContext = context.getApplicationContext();
                ProxyAttestor.executor.execute(new BootstrapTask(applicationContext, 1));
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0: {
                // A daemon thread doesn't keep the JVM from exiting. Id 4 lands in the default
                // branch, which reports process state.
                Thread thread = new Thread(new StartupTask(this.app, 4), "FenreRen VPN crash reporting");
                thread.setDaemon(true);
                thread.start();
                return;
            }
            case 1:
                UiSetup.install(this.app);
                return;
            case 2: {
                FenreRenApplication fenreRenApplication = this.app;
                try {
                    fenreRenApplication.startServices();
                } catch (RuntimeException | LinkageError e) {
                    Log.w("FenreRen", "Foreground diagnostics unavailable", e);
                }
                fenreRenApplication.getBaseContext();
                // The null check and the assignment share the ProxyRequests class lock, so only
                // the first caller creates and starts the TLS setup thread. Later calls find
                // sourceFactory set and skip it.
                synchronized (ProxyRequests.class) {
                    if (MediaHelper.sourceFactory == null) {
                        MediaHelper.sourceFactory = new TlsSetupTask(fenreRenApplication);
                        new Thread(MediaHelper.sourceFactory, "FenreRen TLS setup").start();
                    }
                }
                Analytics2.initialize(fenreRenApplication);
                Analytics.start(fenreRenApplication);
                try {
                    UnlockRecovery.recover(fenreRenApplication);
                } catch (RuntimeException e2) {
                    Log.w("FenreRen", "Unlock recovery unavailable", e2);
                }
                return;
            }
            case 3:
                scheduleDeferredInit();
                return;
            default:
                FenreRenApplication.reportProcessState(this.app);
                return;
        }
    }
}
