// Stand-in for an unidentified SDK's type (WorkerTask kind 2, DispatchRunnable kind 22), under the name
// its callers use: only what they need. No caller edited.
package t2;

/** An action run once, after the pending work. */
public interface e_2 extends Runnable {
}
