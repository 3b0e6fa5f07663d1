// The start command's runner (README, "Start the app"): the host's part only. It brings the stand-in
// servers up, launches an activity under Robolectric with native graphics as the TV would (the
// manifest's Application first, then the activity), lets the main looper run, prints the screen's
// visible text and writes target/screen.png. It creates no app class and supplies no layout.
//   -Drun.activity=<class>   default: the manifest's launcher activity
//   -Drun.service=<class>    start this service instead (as Android would) and print its notifications
//   -Drun.extras=k=v,...     intent extras; true/false become booleans, k:int=5 / k:long=5 typed
//   -Drun.seconds=N          how long the main looper runs after start (default 3)
package runner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import android.os.Looper;
import server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AppRunner {
    @Test
    public void run() throws Exception {
        StubServers.ensureRunning();
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("run.activity", "");
        String service = System.getProperty("run.service", "");
        Intent intent = !service.isEmpty() ? new Intent().setClassName(context, service) : name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        for (String pair : System.getProperty("run.extras", "").split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (key.endsWith(":int")) {
                    intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                } else if (key.endsWith(":long")) {
                    intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        if (!service.isEmpty()) {
            runService(context, intent);
            return;
        }
        // A TV has no touchscreen: the window starts out of touch mode, so D-pad focus works.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Short steps with a real pause between them, so work finishing on background threads
        // (network, posters) reaches the main looper and the screen.
        for (long i = 0, steps = Long.getLong("run.seconds", 3L) * 10; i < steps; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen of " + type.getName());
        printText(decor);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/screen.png");
    }

    /** -Drun.service=<class>: Android starts the service with the intent (as for an always-on VPN); prints its notifications. */
    static void runService(Context context, Intent intent) throws Exception {
        Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        for (long i = 0, steps = Long.getLong("run.seconds", 3L) * 10; i < steps; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== notifications of " + type.getName());
        for (android.app.Notification n : Shadows.shadowOf(context.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            System.out.println(n.extras.getCharSequence("android.title") + ": " + n.extras.getCharSequence("android.text"));
        }
    }

    static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
