// Stand-in for an unidentified SDK's type (a completion signal; DispatchRunnable kind 9 only), under the
// name its caller uses: only the member called. No caller edited.
package c7;

import java.util.concurrent.CountDownLatch;

/** i() signals completion once; waiters on latch are released. */
public class c_2 {
    public final CountDownLatch latch = new CountDownLatch(1);

    public void i() {
        latch.countDown();
    }
}
