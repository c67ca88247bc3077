/*
 * Stand-in for the phone. It starts the app in Robolectric from its launcher intent, keeps the
 * stack of screens that the app starts and finishes, runs the services that the app starts,
 * allows every permission that the app asks for, and takes commands, one a line, on standard
 * input:
 *   tap ID-or-TEXT   touch the view with that id name or text (finger down and up at its centre;
 *                    the touch goes to the topmost window there, or to a dialog above, which takes
 *                    every touch: a view under another window is reported "covered: ID")
 *   hold ID-or-TEXT  the same, held down for a long press
 *   type ID TEXT     put TEXT in the text field with that id name ("-": the one without an id name)
 *   back             press Back
 *   wait MS          let the main looper (and the app's threads) run for MS milliseconds
 *   screen           print the current screen and each visible view of its windows (its own,
 *                    its dialogs and pop-ups): id name, class, text (a progress bar: its progress)
 *   shot FILE        save a PNG of the screen
 *   device appear    the Galsafen wristband stand-in (made on first use) starts advertising
 *   device gone      it stops advertising and drops its link
 *   device bootloader it restarts into its bootloader ("DfuTarg") and waits there for an update
 *   device drop N    its bootloader drops the link once it has taken N bytes of the next image
 *   gesture NAME     the wristband makes a gesture: Tap, Index, Thumb or DoubleTap
 *   press FORCE      fingertip force 0..1, held until changed
 *   move YAW PITCH   the hand turns by YAW and PITCH radians
 *   battery LEVEL    the wristband's battery level, in percent
 *   call ring        a call comes in and rings (phone.Calls)
 *   quit             stop
 * Bluetooth is on from the start, so the app can scan; the phone's battery is at 76 %. The
 * computer stand-in (computer.Computer) is bonded to the phone from the start; each report it
 * receives from the app is printed
 * ("computer: click left", "computer: move DX DY", ...). What the phone's own controls receive
 * from the app is printed too: media keys, the music and call volume, calls answered and ended
 * ("phone: media key MEDIA_NEXT", "phone: volume 9", "phone: call answered"). A service that the
 * app starts again gets the new start on its running instance, as on Android, also while the phone
 * waits. When the app kills its own process (Robolectric cannot), the phone prints "phone: the
 * app's process ended". Each toast is printed as the app shows it ("toast: TEXT"). A screen comes up
 * before the one it covers or uncovers stops, as on Android (one that finishes in its onCreate never
 * starts, and the screen it opened comes up), and its scrolls move on through each wait, as at a
 * phone's frames.
 * Run it with: mvn -q test-compile exec:exec@phone
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import RenvoRia.GestureType;
import computer.Computer;
import device.GalsafenDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Computer.class, Calls.class, Phone.ShownToast.class})
public class Phone {

    /** A screen on the stack, with the request code it was started for (-1 for none). */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        /** False for a screen that finished in its onCreate: as on Android, it never started. */
        boolean started = true;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** Prints each toast with its own text as the app shows it. */
    @Implements(Toast.class)
    public static class ShownToast extends ShadowToast {
        @Implementation
        @Override
        protected void show() {
            super.show();
            out.println("toast: " + getTextOfLatestToast());
        }
    }

    public static PrintStream out = System.out;
    public static final String BAND_ADDRESS = "C4:7F:51:0A:EE:01";
    public static final String COMPUTER_ADDRESS = "5C:F3:70:8A:21:07";

    public final List<Screen> stack = new ArrayList<>();
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    public Application app;
    public ShadowActivity.PermissionsRequest answered;
    public boolean ended;
    public GalsafenDevice band;
    public Computer computer;
    public int mediaKeys;
    /** The music and call volumes last seen. */
    public int[] volumes;

    public static void main(String[] args) throws Exception {
        // the cloud server stand-in, and the setting that points the app's cloud client at it
        cloud.CloudServer cloudServer = new cloud.CloudServer();
        cloudServer.print = true;
        System.setProperty("cloud.url", cloudServer.url());
        // the analytics server stand-in, and the settings that point the app's analytics SDK at it
        analytics.AnalyticsServer analyticsServer = new analytics.AnalyticsServer();
        analyticsServer.print = true;
        System.setProperty("analytics.host", analyticsServer.url());
        System.setProperty("analytics.key", "phone-project");
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        computer = Computer.place(COMPUTER_ADDRESS, "Office PC");
        computer.out = out;
        Calls.out = out;
        shadowOf(app.getSystemService(android.os.BatteryManager.class)).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                out.println("error: " + e);
            }
            settle();
        }
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services) service.destroy();
    }

    public void command(String line) throws Exception {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "tap": {
                View view = find(line.substring(4).trim(), false);
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                touch(view);
                break;
            }
            case "hold": {
                View view = find(line.substring(5).trim(), false);
                while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                touch(view, ViewConfiguration.getLongPressTimeout() + 100);
                break;
            }
            case "type":
                ((EditText) find(words[1], true)).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                // Back goes straight to the screen's onBackPressed, so an open dialog or pop-up
                // does not take it first, unlike Android, where Back reaches the top window.
                current().onBackPressed();
                break;
            case "wait":
                pass(Long.parseLong(words[1]));
                break;
            case "screen":
                printScreen();
                break;
            case "shot":
                shot(line.substring(5).trim());
                break;
            case "device":
                if (words[1].equals("appear")) band().appear();
                else if (words[1].equals("gone")) band().disappear();
                else if (words[1].equals("bootloader")) band().enterBootloader();
                else if (words[1].equals("drop")) band().bootloader().dfu().dropAfter(Integer.parseInt(words[2]));
                else out.println("unknown device command: " + words[1]);
                break;
            case "gesture":
                band().gesture(gesture(words[1]));
                break;
            case "press":
                band().press(Float.parseFloat(words[1]));
                break;
            case "move":
                band().move(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "battery":
                band().setBattery(Integer.parseInt(words[1]));
                break;
            case "call":
                if (words[1].equals("ring")) Calls.ring();
                else out.println("unknown call command: " + words[1]);
                break;
            default:
                out.println("unknown command: " + words[0]);
        }
    }

    /** The wristband stand-in, made on first use. */
    public GalsafenDevice band() {
        if (band == null) band = new GalsafenDevice(BAND_ADDRESS);
        return band;
    }

    public GestureType gesture(String name) {
        for (GestureType type : GestureType.values()) {
            if (type != GestureType.None && type.name().equalsIgnoreCase(name)) return type;
        }
        throw new IllegalArgumentException("no gesture " + name + " (Tap, Index, Thumb, DoubleTap)");
    }

    public Activity current() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** A finger down and up at the view's centre, through its window as the touchscreen sends it. */
    public void touch(View view) {
        touch(view, 0);
    }

    /** The finger stays down for ms milliseconds. */
    public void touch(View view, long ms) {
        // a view partly out of sight is scrolled into it first, as a user does
        android.graphics.Rect seen = new android.graphics.Rect();
        if (view.getGlobalVisibleRect(seen) && seen.height() < view.getHeight()) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] at = new int[2], window = new int[2];
        view.getLocationOnScreen(at);
        int screenX = at[0] + view.getWidth() / 2, screenY = at[1] + view.getHeight() / 2;
        // the finger reaches the topmost window at its point, or a window above that takes every
        // touch (a dialog, as its window is focusable and touch modal): a view under it is covered
        View target = view.getRootView();
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != view.getRootView(); i--) {
            windows.get(i).getLocationOnScreen(window);
            int flags = ((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags;
            // FLAG_NOT_TOUCHABLE is not checked, so a window with it still takes the touch here,
            // while Android passes the touch through it.
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
            if (modal || new android.graphics.Rect(window[0], window[1], window[0] + windows.get(i).getWidth(),
                    window[1] + windows.get(i).getHeight()).contains(screenX, screenY)) {
                target = windows.get(i);
                out.println("covered: " + (idName(view) != null ? idName(view) : view.getClass().getSimpleName()));
                break;
            }
        }
        // the event is in its window's coordinates (a pop-up's window is not at 0,0)
        target.getLocationOnScreen(window);
        float x = screenX - window[0], y = screenY - window[1];
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            if (action == MotionEvent.ACTION_UP && ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            MotionEvent event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
            target.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Lets the main looper and the app's other threads run for ms milliseconds. */
    public void pass(long ms) throws InterruptedException {
        for (long step = 0; step < ms; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!stack.isEmpty()) for (View window : windows()) scroll(window);
            Thread.sleep(10);
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) startService(service);
        }
    }

    /** Runs what is due, then follows the screens and services the app started or finished. */
    public void settle() {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            if (stack.isEmpty()) {
                if (ShadowProcess.wasKilled(android.os.Process.myPid()) && !ended) out.println("phone: the app's process ended");
                ended = ShadowProcess.wasKilled(android.os.Process.myPid());
                break;
            }
            ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
            if (started != null) {
                start(started.intent, started.requestCode);
                changed = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                // a finishing screen on top first hands on to the screen it started
                boolean handsOn = i == stack.size() - 1 && shadowOf(screen.controller.get()).peekNextStartedActivityForResult() != null;
                if (screen.controller.get().isFinishing() && !handsOn) {
                    finish(i);
                    changed = true;
                }
            }
            if (!stack.isEmpty()) changed |= answerPermissions();
        }
        printControls();
    }

    /**
     * A view and its children move their scrolls on (a pager's slide to its page), as each frame
     * that a phone draws makes them do; Robolectric's windows, with no surface, draw no frames.
     */
    public void scroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scroll(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The media keys and volume changes that the phone received since the last call. */
    public void printControls() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        for (; mediaKeys < keys.size(); mediaKeys++) {
            KeyEvent key = keys.get(mediaKeys);
            if (key.getAction() == KeyEvent.ACTION_DOWN) out.println("phone: media key " + keyName(key.getKeyCode()));
        }
        int[] now = {audio.getStreamVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)};
        if (volumes != null && now[0] != volumes[0]) out.println("phone: volume " + now[0]);
        if (volumes != null && now[1] != volumes[1]) out.println("phone: call volume " + now[1]);
        volumes = now;
    }

    /** The key's name as KeyEvent names it (MEDIA_NEXT for KEYCODE_MEDIA_NEXT). */
    public String keyName(int code) {
        for (java.lang.reflect.Field field : KeyEvent.class.getFields()) {
            try {
                if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == code) return field.getName().substring(8);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // not a key code
            }
        }
        return String.valueOf(code);
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent, int requestCode) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // as on Android: the old screen pauses, the new one comes up, then the old one stops
            Screen old = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (old != null && old.started) old.controller.pause();
            // Launch modes and intent flags are ignored, so every start adds a new screen, where
            // Android may reuse or clear screens.
            Screen screen = new Screen(Robolectric.buildActivity(type, intent).create(), intent, requestCode);
            screen.started = !screen.controller.get().isFinishing();
            if (screen.started) screen.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            stack.add(screen);
            if (old != null && old.started) old.controller.stop();
        } catch (ClassNotFoundException | NullPointerException e) {
            // An intent that no screen takes is only printed here, while on Android the app's
            // startActivity throws ActivityNotFoundException.
            out.println("no screen for " + intent);
        }
    }

    @SuppressWarnings("unchecked")
    public void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service that stopped itself is neither destroyed nor dropped, so a later start
            // reaches the same instance, where Android would create a new one.
            for (ServiceController<? extends Service> running : services) {
                if (running.get().getClass() == type) {
                    // The start id is the number of services plus one, so repeated starts can
                    // share an id, while Android gives each start a new one.
                    running.withIntent(intent).startCommand(0, services.size() + 1);
                    return;
                }
            }
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1));
        } catch (ClassNotFoundException | NullPointerException e) {
            out.println("no service for " + intent);
        }
    }

    public void finish(int index) {
        Screen screen = stack.remove(index);
        boolean top = index == stack.size();
        ShadowActivity shadow = shadowOf(screen.controller.get());
        if (top && screen.started) screen.controller.pause();
        // the screen below comes up before the finishing one stops, as on Android
        if (top && !stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            if (screen.requestCode >= 0) {
                // The result arrives here before onRestart and onStart, while Android delivers it
                // after onStart, just before onResume.
                shadowOf(below.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.restart().resume();  // restart() starts it too
        }
        if (screen.started) screen.controller.stop();
        screen.controller.destroy();
    }

    /** The user allows whatever the current screen asked for. */
    public boolean answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The screen is neither paused nor resumed around the request, unlike Android, whose
        // permission dialog pauses it.
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The current screen's windows, bottom first: its own, then its dialogs and pop-ups. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(current().getWindow().getDecorView());
        // only the current screen's windows are in sight: the screens below are stopped, and a
        // finished screen's windows are gone with it
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!windows.contains(view) && view.isShown() && screenOf(view.getContext()) == current()) windows.add(view);
        }
        return windows;
    }

    /** The screen whose window this context is, or null. */
    public Activity screenOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The visible view with this id name or, failing that, this text, top window first. */
    public View find(String key, boolean byIdOnly) {
        List<View> windows = windows();
        for (int pass = 0; pass < (byIdOnly ? 1 : 2); pass++) {
            for (int i = windows.size() - 1; i >= 0; i--) {
                List<View> views = new ArrayList<>();
                collect(windows.get(i), views);
                for (View view : views) {
                    if (pass == 0 ? key.equals(idName(view)) || key.equals("-") && view instanceof EditText && idName(view) == null
                            : view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString())) {
                        return view;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    /** The views on the screen: visible and not scrolled or paged out of sight. */
    public void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
        }
    }

    public String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void printScreen() {
        if (stack.isEmpty()) {
            out.println("screen: none, the app is not running");
            return;
        }
        out.println("screen: " + current().getClass().getName());
        for (View window : windows()) {
            List<View> views = new ArrayList<>();
            collect(window, views);
            for (View view : views) {
                String id = idName(view);
                String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
                if (id == null && (text == null || text.isEmpty())) continue;
                out.println("  " + (id == null ? "-" : id) + " " + view.getClass().getSimpleName()
                        + (text == null ? "" : " \"" + text.replace("\n", "\\n") + "\"")
                        + (view instanceof ProgressBar ? " " + ((ProgressBar) view).getProgress() : ""));
            }
        }
    }

    public void shot(String file) throws Exception {
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("saved " + file);
    }
}
