// The start command's runner (README, "Start the app"): the host's part only. It brings the stand-in
// servers up, launches an activity under Robolectric with native graphics as the TV would (the
// manifest's Application first, then the activity), lets the main looper run, prints the screen's
// visible text and writes target/screen.png. It creates no app class and supplies no layout.
//   -Drun.activity=<class>   default: the manifest's launcher activity
//   -Drun.service=<class>    start this service instead (as Android would) and print its notifications
//   -Drun.extras=k=v,...     intent extras; true/false become booleans, k:int=5 / k:long=5 typed
//   -Drun.seconds=N          how long the main looper runs after start (default 3)
//   -Drun.prefs=f:k=v,...    the device as an earlier session left it: k=v in preferences file f (k:bool, k:long typed)
//                            (a value may hold commas, e.g. JSON, where the next part has no "f:k=")
//   -Drun.press=A;B;...      a user's presses, in turn: the view showing text A (a dialog's first), once on screen
//   -Drun.keys=DPAD_DOWN,DPAD_CENTER,text:abc  then the remote's keys (KeyEvent.KEYCODE_ names), a second each;
//                            text:... is typed into the focused field as the on-screen keyboard would; press:A presses A then;
//                            leave: the user leaves the app (another app comes to the front), the activity pauses and stops
//   -Drun.follow=true        as Android does: an activity the app starts comes to the front, a finished one returns to the one below
//   -Drun.exactAlarms=true   the user allowed the app "Alarms & reminders" in Settings
//   -Drun.device=DIR         the TV's storage kept across runs: the app's files come from DIR at start and go back to it at the end
//   -Drun.newIntent=k=v,...  after the keys, a PendingIntent the app handed out brings these extras to the activity in front
//                            (k:intent=ACTION an intent of that action), e.g. the package installer's answer
package runner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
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
// A SurfaceView gets a Surface from the compositor (tv.fenreren.android.ui.SurfaceHost), as on the TV.
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = {tv.fenreren.android.ui.SurfaceHost.class, tv.fenreren.android.ui.WebViewHost.class})
public class AppRunner {
    @Test
    public void run() throws Exception {
        StubServers.ensureRunning();
        // Loads the native graphics library on this thread first: loaded first by a poster decoding on a
        // worker thread, its JNI start-up can't find the JDK's classes and aborts the JVM.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap warm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        warm.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        warm.compress(Bitmap.CompressFormat.PNG, 100, png);
        android.graphics.BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(png.toByteArray()));
        Context context = RuntimeEnvironment.getApplication();
        // The TV is online on a validated network (not a VPN).
        android.net.ConnectivityManager connectivity = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The TV's system side, as Android TV has it: the HOME role, and Settings screens for that role
        // and for battery optimisation.
        android.app.role.RoleManager roles = context.getSystemService(android.app.role.RoleManager.class);
        ((org.robolectric.shadows.ShadowRoleManager) org.robolectric.shadow.api.Shadow.extract(roles)).addAvailableRole(android.app.role.RoleManager.ROLE_HOME);
        for (Intent system : new Intent[] {roles.createRequestRoleIntent(android.app.role.RoleManager.ROLE_HOME),
                new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", android.net.Uri.parse("package:" + context.getPackageName()))}) {
            android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = "com.android.settings.Settings";
            Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(system, info);
        }
        if (Boolean.getBoolean("run.exactAlarms")) org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The TV's video decoder: H.264 (Baseline, up to 1080p) in software.
        tv.fenreren.android.ui.SurfaceHost.addH264Decoder();
        String name = System.getProperty("run.activity", "");
        String service = System.getProperty("run.service", "");
        Intent intent = !service.isEmpty() ? new Intent().setClassName(context, service) : name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        putExtras(intent, System.getProperty("run.extras", ""));
        for (String pref : System.getProperty("run.prefs", "").split(",(?=[^,]*:[^,]*=)")) {
            if (pref.contains(":") && pref.contains("=")) {
                String file = pref.substring(0, pref.indexOf(':'));
                String key = pref.substring(pref.indexOf(':') + 1, pref.indexOf('='));
                String value = pref.substring(pref.indexOf('=') + 1);
                android.content.SharedPreferences.Editor editor = context.getSharedPreferences(file, 0).edit();
                if (key.endsWith(":bool")) editor.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
                else if (key.endsWith(":long")) editor.putLong(key.substring(0, key.length() - 5), Long.parseLong(value));
                else editor.putString(key, value);
                editor.commit();
            }
        }
        // The TV's storage kept across runs: the app's files (files/, no_backup/, ...) come from that directory.
        java.nio.file.Path device = System.getProperty("run.device", "").isEmpty() ? null : java.nio.file.Paths.get(System.getProperty("run.device"));
        if (device != null && java.nio.file.Files.isDirectory(device)) copyTree(device, context.getDataDir().toPath());
        String[] presses = System.getProperty("run.press", "").isEmpty() ? new String[0] : System.getProperty("run.press").split(";");
        int pressed = 0;
        if (!service.isEmpty()) {
            runService(context, intent);
            return;
        }
        // A TV has no touchscreen: the window starts out of touch mode, so D-pad focus works.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The shown window has the input focus, as the window manager gives it on a TV.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        Activity activity = controller.get();
        // Short steps with a real pause between them, so work finishing on background threads
        // (network, posters) reaches the main looper and the screen.
        for (long i = 0, steps = Long.getLong("run.seconds", 3L) * 10; i < steps; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            startServices(context);
            if (pressed < presses.length && press(activity, presses[pressed])) {
                System.out.println("== pressed " + presses[pressed++]);
            }
            controller = follow(controller);
            activity = controller.get();
        }
        for (String key : System.getProperty("run.keys", "").split(",")) {
            android.os.LocaleList locales = context.getSystemService(android.app.LocaleManager.class).getApplicationLocales();
            // Keys go to the window in front: a showing dialog's, else the activity's.
            android.app.Dialog dialog = frontDialog(activity);
            boolean inDialog = dialog != null;
            View focus = (inDialog ? dialog.getWindow() : activity.getWindow()).getDecorView().findFocus();
            if (key.startsWith("text:") && focus instanceof android.widget.EditText) {
                ((android.widget.EditText) focus).append(key.substring(5));
            } else if (key.equals("leave")) {
                controller.pause().stop();
                System.out.println("== left the app");
            } else if (key.startsWith("press:")) {
                System.out.println((press(activity, key.substring(6)) ? "== pressed " : "== not on screen: ") + key.substring(6));
            } else if (!key.isEmpty()) {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
                // As the window's input stage does: the window's callback first, then focus moves on an unused arrow.
                KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
                // The activity reports its window's focused view, as Android's does (Robolectric's keeps its own).
                Shadows.shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
                boolean used = inDialog ? dialog.dispatchKeyEvent(down) : activity.dispatchKeyEvent(down);
                if (inDialog) dialog.dispatchKeyEvent(up); else activity.dispatchKeyEvent(up);
                int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                        ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
                View next = used || direction == 0 || focus == null ? null : focus.focusSearch(direction);
                if (next != null) {
                    next.requestFocus(direction);
                }
                Shadows.shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            }
            idle(10);
            // The system recreates the activity when the app's locales change (a configuration change).
            if (!locales.equals(context.getSystemService(android.app.LocaleManager.class).getApplicationLocales())) {
                activity = controller.recreate().get();
                idle(20);
            }
            controller = follow(controller);
            activity = controller.get();
        }
        if (!System.getProperty("run.newIntent", "").isEmpty()) {
            // A PendingIntent the app handed out (FLAG_ACTIVITY_SINGLE_TOP) brings these extras to the activity
            // in front, e.g. the package installer's answer to a committed session; a paused activity takes it.
            Intent answer = new Intent(activity, activity.getClass());
            putExtras(answer, System.getProperty("run.newIntent"));
            controller.pause().newIntent(answer).resume();
            idle(10);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getName());
        printText(decor);
        android.app.Dialog dialog = frontDialog(activity);
        View focus = (dialog != null ? dialog.getWindow().getDecorView() : decor).findFocus();
        // A card is named by its content description; a grid by its selected cell's.
        View cell = focus instanceof android.widget.AdapterView ? ((android.widget.AdapterView<?>) focus).getSelectedView() : focus;
        CharSequence named = cell == null ? null : cell.getContentDescription();
        System.out.println("== focus: " + (focus == null ? "none" : focus instanceof TextView
                ? "\"" + ((TextView) focus).getText() + "\"" : focus.getClass().getSimpleName() + (named == null ? "" : " \"" + named + "\"")));
        for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== started: " + (next.getComponent() != null ? next.getComponent() : next.getAction()) + " " + next.getExtras());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/screen.png");
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        if (dialog != null) {
            System.out.println("== dialog over the screen");
            printText(dialog.getWindow().getDecorView());
        }
        if (servicesStarted) printNotifications(context);
        if (device != null) {
            // The storage as the app left it: files it deleted are gone from DIR too.
            try (java.util.stream.Stream<java.nio.file.Path> old = java.nio.file.Files.walk(device)) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
            copyTree(context.getDataDir().toPath(), device);
        }
    }

    /** -Drun.device=DIR: copies the files under one directory into the other, e.g. the app's data directory to DIR at the end. */
    static void copyTree(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path target = to.resolve(from.relativize(file).toString());
                if (java.nio.file.Files.isDirectory(file)) java.nio.file.Files.createDirectories(target);
                else java.nio.file.Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<? extends Activity>> stack = new java.util.ArrayDeque<>();

    /** -Drun.follow=true: an activity of the app that it started comes to the front; a finished one gives the screen back to the one below. */
    static org.robolectric.android.controller.ActivityController<? extends Activity> follow(org.robolectric.android.controller.ActivityController<? extends Activity> top) throws Exception {
        if (!Boolean.getBoolean("run.follow")) return top;
        Intent next = Shadows.shadowOf(top.get()).peekNextStartedActivity();
        // Only the app's own activities come to the front. An intent for another app stays queued
        // and the app keeps the screen, where Android would show that other app.
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(top.get().getPackageName())) {
            Shadows.shadowOf(top.get()).getNextStartedActivity();
            System.out.println("== started: " + next.getComponent() + " " + next.getExtras());
            stack.push(top.pause().stop());
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().windowFocusChanged(true);
        }
        if (top.get().isFinishing() && !stack.isEmpty()) {
            System.out.println("== finished: " + top.get().getClass().getName());
            top.pause().stop().destroy();
            return stack.pop().restart().resume().windowFocusChanged(true);
        }
        return top;
    }

    /** Clicks the shown view whose text or description is exactly that text (or its clickable parent, or its list row). */
    static boolean press(Activity activity, String text) {
        android.app.Dialog dialog = frontDialog(activity);
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            boolean exact = text.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && text.contentEquals(((TextView) view).getText());
            for (View v = view; exact && v != null && v.isShown(); v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                // performClick runs the listener even on a disabled view, which a real press would
                // not click.
                if (v.isClickable()) return v.performClick();
            }
        }
        return false;
    }

    /** The last shown dialog still showing over this activity (a dialog of an activity behind it is not on screen), or null. */
    static android.app.Dialog frontDialog(Activity activity) {
        android.app.Dialog front = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && owner == activity) front = dialog;
        }
        return front;
    }

    /** Intent extras from "k=v,..." (true/false become booleans; k:int=5, k:long=5 typed; k:intent=ACTION an intent of that action). */
    static void putExtras(Intent intent, String list) {
        for (String pair : list.split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                if (key.endsWith(":int")) {
                    intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                } else if (key.endsWith(":long")) {
                    intent.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
                } else if (key.endsWith(":intent")) {
                    intent.putExtra(key.substring(0, key.length() - 7), new Intent(value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
    }

    static void idle(long steps) throws InterruptedException {
        for (long i = 0; i < steps; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            startServices(RuntimeEnvironment.getApplication());
        }
    }

    static boolean servicesStarted;

    /** Starts the app's services that the app asked Android to start, as Android does. */
    static void startServices(Context context) {
        for (Intent started; (started = Shadows.shadowOf((android.app.Application) context).getNextStartedService()) != null; ) {
            try {
                Class<? extends android.app.Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class);
                // Each started intent builds and creates a new service, with flags 0 and start id
                // 1 every time. Android calls onCreate only once on a running service and raises
                // the start id with each start.
                Robolectric.buildService(type, started).create().startCommand(0, 1);
                servicesStarted = true;
                System.out.println("== service started: " + type.getName());
            } catch (ClassNotFoundException | RuntimeException e) {
                System.out.println("== service not started: " + started + " " + e);
            }
        }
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
        printNotifications(context);
    }

    static void printNotifications(Context context) {
        for (android.app.Notification n : Shadows.shadowOf(context.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            CharSequence expanded = n.extras.getCharSequence("android.bigText");
            System.out.println(n.extras.getCharSequence("android.title") + ": " + n.extras.getCharSequence("android.text") + (expanded == null ? "" : " / expanded: " + expanded));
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
