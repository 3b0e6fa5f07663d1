package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J9: threads are named by kind, daemon, unknown kinds get the default name, DNS threads are numbered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NamedThreadFactoryTest {
    @Test
    public void namesThreadsByKind() {
        // Kind 22 names the WebView start-up thread. A daemon thread does not keep the JVM from
        // exiting.
        Thread warmup = new NamedThreadFactory(22).newThread(() -> { });
        assertEquals("FenreRen WebView startup", warmup.getName());
        assertTrue(warmup.isDaemon());
        // Kind 99 has no name of its own, so it gets the default one.
        assertEquals("FenreRen product events", new NamedThreadFactory(99).newThread(() -> { }).getName());
        NamedThreadFactory dns = new NamedThreadFactory(8);
        // Each factory makes a single thread, yet the names differ. DNS numbering therefore cannot
        // restart at the same value in every new factory.
        assertNotEquals(dns.newThread(() -> { }).getName(), new NamedThreadFactory(8).newThread(() -> { }).getName());
    }
}
