/*
 * Stands in for the AIR runtime in tests: it builds a Robolectric activity, starts the app's
 * startup provider, and loads Extension into an AIRRuntime bound to that activity. Tests create
 * contexts through context and invoke functions through call, which then settles by idling the
 * main looper and waiting for threads started after this host was built. Status events are drained
 * only inside settle, so a direct runtime.call needs an explicit settle before events and levels
 * can see its events.
 */
package com.lorvibex.ane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.adobe.fre.AIRRuntime;
import com.adobe.fre.FREContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the AIR runtime under Robolectric: loads the initializer, creates contexts bound to an
 * Activity, calls functions and lets the main looper and the threads they start finish.
 */
public class AirHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final AIRRuntime runtime;
    /**
     * Field initializers run before the constructor body, so this snapshot comes before the
     * provider and runtime start; settle ignores these threads and counts only later ones as busy.
     */
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final List<AIRRuntime.StatusEvent> events = new ArrayList<>();

    public AirHost() throws Exception {
        // Android starts the manifest's providers with the app, Robolectric doesn't: androidx.startup's
        // initializes WorkManager. FileProvider needs no start: it reads its paths when asked.
        Robolectric.setupContentProvider(InitializationProvider.class, activity.getPackageName() + ".androidx-startup");
        runtime = new AIRRuntime(Extension.class.getName(), activity);
    }

    public FREContext context(String type) {
        return runtime.createContext(type);
    }

    /** Calls the function and settles; the returned value comes back as a Java value. */
    public Object call(FREContext context, String name, Object... args) {
        Object result = runtime.call(context, name, args);
        settle();
        return result;
    }

    /** Runs the main looper until it and every thread started since this host was made are idle. */
    public void settle() {
        // Gives up after ten seconds, so a thread that never stops delays the test by at most that
        // long rather than hanging it.
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Needs five quiet passes in a row, about 50 ms of 10 ms sleeps; one busy pass resets the
        // count, since a running thread can post more work to the looper.
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Thread.State state = thread.getState();
                // Only RUNNABLE and BLOCKED count as busy, so threads parked in WAITING or
                // TIMED_WAITING do not keep settle looping.
                if (!threadsBefore.contains(thread) && thread != Thread.currentThread()
                        && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Events accumulate across calls in arrival order.
        events.addAll(runtime.takeEvents());
    }

    /** The messages logged under this tag so far, oldest first. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The events sent so far, as "code: level". */
    public List<String> events() {
        List<String> texts = new ArrayList<>();
        for (AIRRuntime.StatusEvent event : events) {
            texts.add(event.toString());
        }
        return texts;
    }

    /** Levels of the events with this code, oldest first. */
    public List<String> levels(String code) {
        List<String> levels = new ArrayList<>();
        for (AIRRuntime.StatusEvent event : events) {
            if (event.code.equals(code)) {
                levels.add(event.level);
            }
        }
        return levels;
    }
}
