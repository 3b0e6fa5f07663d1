// Stand-in for Play services' dynamite loader thread (not served; app/util/TvUtils.kt starts one named
// "GmsDynamite" in the "dynamiteLoader" group): only what the caller uses.
package com.google.android.gms.dynamite;

/**
 * A daemon thread that only keeps its context class loader available: it waits until interrupted.
 * Its context class loader is set by whoever loads modules through it.
 */
public class DynamiteThread extends Thread {
    public DynamiteThread(ThreadGroup group, String name) {
        super(group, name);
        setDaemon(true);
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                while (true) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
