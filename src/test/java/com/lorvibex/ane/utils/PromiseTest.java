/*
 * Checks the outcomes of a Promise under Robolectric. Each check attaches both callbacks, drains
 * the main looper so that any callback work posted there has run, and then compares the outcomes
 * gathered in one shared list.
 */
package com.lorvibex.ane.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    /**
     * Outcomes are gathered in firing order across several watch calls within one test. JUnit
     * makes a new instance for every test, so the list starts empty each time.
     */
    private final List<String> seen = new ArrayList<>();

    private void watch(Promise<String> promise) {
        promise.then(result -> seen.add("resolved " + result), error -> seen.add("rejected " + error.getMessage()));
        // Idling runs every task queued on the main looper before watch returns. Without it,
        // callbacks posted there would not yet be in seen when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachLaterBatchStillRuns() {
        // The second watch checks that a later then on another promise is still delivered after an
        // earlier batch has been drained.
        watch(Promise.Resolve("a"));
        watch(Promise.Resolve("b"));
        assertEquals(Arrays.asList("resolved a", "resolved b"), seen);
    }

    @Test
    public void theFirstOutcomeWinsOverAnAdoptedPromiseThatSettlesLater() {
        Promise<String> inner = new Promise<>();
        Promise<String> outer = new Promise<>(resolver -> {
            // inner is still pending here, so adopting it settles nothing yet. The reject on the
            // next line is the first real outcome, and the test expects it to stick.
            resolver.resolve(inner);
            resolver.reject(new Exception("no"));
        });
        watch(outer);
        // inner settles only after outer was rejected, so the second watch must still report
        // "rejected no", not "late".
        inner.resolve("late");
        watch(outer);
        assertEquals(Arrays.asList("rejected no", "rejected no"), seen);
    }
}
