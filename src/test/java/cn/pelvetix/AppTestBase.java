package cn.pelvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app's screens under Robolectric the way Android would, with the stand-in servers of
 * stubs/server started as processes of their own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final Map<String, Process> servers = new HashMap<>();
    private static final StringBuffer serverOutput = new StringBuffer();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Starts java stubs/server/name.java on port unless it already runs. */
    static synchronized void startServer(String name, int port) throws Exception {
        Process running = servers.get(name);
        if (running != null && running.isAlive()) {
            return;
        }
        Process p = new ProcessBuilder("java", "stubs/server/" + name + ".java").redirectErrorStream(true).start();
        servers.put(name, p);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    serverOutput.append(line).append('\n');
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        fail(name + " did not start");
    }

    static synchronized void stopServer(String name) throws Exception {
        Process p = servers.remove(name);
        if (p != null) {
            p.destroy();
            p.waitFor();
        }
    }

    /** The last value the stand-ins printed after prefix, such as an SMS code. */
    static String printed(String prefix) {
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\S+)").matcher(serverOutput);
        String last = null;
        while (m.find()) {
            last = m.group(1);
        }
        return last;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the activity that the app asked for last, which must be of the given type. */
    <T extends Activity> T follow(Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == screen) {
                return controller;
            }
        }
        throw new AssertionError(screen + " was not started here");
    }

    /** The user leaves the screen and comes back a second later, when its requests have ended. */
    void leaveAndReturn(Activity screen) throws InterruptedException {
        ActivityController<?> controller = controllerOf(screen);
        controller.pause().stop();
        idle();
        Thread.sleep(1000);
        controller.restart().resume();
    }

    @After
    public void destroyActivities() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.get(i).pause().stop().destroy();
        }
        idle();
    }

    /**
     * Runs the main looper's due tasks, letting a millisecond pass after each as it would on a
     * device, so that animations which post themselves until their time is up come to an end.
     */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int task = 0; task < 10000 && !looper.isIdle(); task++) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    /** Runs the main looper until the condition holds, as answers arrive from worker threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** A finger pulling the view down from its top. */
    static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /** A finger drag across the pager, then the frames that draw its settling. */
    static void drag(ViewPager pager, float dx) {
        pager.beginFakeDrag();
        pager.fakeDragBy(dx);
        pager.endFakeDrag();
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }
}
