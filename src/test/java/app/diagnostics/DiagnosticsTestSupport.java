package app.diagnostics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tv.fenreren.android.FenreRenApplication;

/** The app object over the test's context (its own onCreate is another job), and event look-ups. */
final class DiagnosticsTestSupport {
    static FenreRenApplication app() {
        FenreRenApplication app = new FenreRenApplication();
        // Calling attach through reflection gives the app a base context without running its
        // onCreate.
        ReflectionHelpers.callInstanceMethod(app, "attach", ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        return app;
    }

    /** Waits for the executor's queued work, then returns the stored events named so. */
    static List<JSONObject> events(DiagnosticsManager manager, String name) throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        // A marker task queued behind earlier writes. This relies on the executor running tasks in
        // order.
        manager.executor.execute(drained::countDown);
        // The await result is ignored. After 10 s the lookup reads whatever has been stored by
        // then.
        drained.await(10, TimeUnit.SECONDS);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : manager.readPendingEvents()) if (name.equals(event.optString("name"))) found.add(event);
        return found;
    }
}
