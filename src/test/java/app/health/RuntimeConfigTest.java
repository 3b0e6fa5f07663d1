package app.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Callback health: failed "apprunning" reports open a gap that the next delivered one closes. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigTest {
    static JSONObject report(String outcome, long at) throws Exception {
        return new JSONObject().put("action", "apprunning").put("outcome", outcome).put("occurred_ms", at);
    }

    @Test
    public void deliveredReportClosesTheGap() throws Exception {
        // Stored text that is not JSON is expected to give an empty state, not an exception.
        RuntimeConfig state = new RuntimeConfig("not json");
        assertNull(state.summarizeGap(report("delivered", 500)));
        assertNull(state.summarizeGap(report("failed", 1000)));
        // An empty outcome still counts as a failure, so failed_reports ends at 2.
        assertNull(state.summarizeGap(report("", 4000)));
        // Rebuilding from data.toString() checks that an open gap survives being stored.
        RuntimeConfig stored = new RuntimeConfig(state.data.toString());
        JSONObject gap = stored.summarizeGap(report("deduplicated", 9000));
        // gap_ms runs from the last delivery, not the first failure: 9000 - 500 = 8500.
        // "deduplicated" closes the gap just like "delivered".
        assertEquals("{\"failed_reports\":2,\"first_failure_ms\":1000,\"recovered_ms\":9000,\"gap_ms\":8500,\"last_delivered_ms\":500}", gap.toString());
        // Once the gap is closed, another delivery reports nothing.
        assertNull(stored.summarizeGap(report("delivered", 12000)));
    }
}
