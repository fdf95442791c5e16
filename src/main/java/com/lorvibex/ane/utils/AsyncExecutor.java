/*
 * Runs queued argument-less actions in batches on the Android main looper. QueueAsync adds an
 * action to the pending list under actions_lock and posts this Runnable to the main handler once
 * until run() starts. Process swaps the pending and active lists, runs the active batch outside
 * the lock so actions can queue more work, and repeats until nothing is pending.
 */
package com.lorvibex.ane.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvibex.ane.Utils;

import java.util.ArrayList;

public class AsyncExecutor implements Runnable {

    private static AsyncExecutor Instance;
    private final Object actions_lock = new Object();
    private final Handler main_loop_handler;
    private ArrayList<IAction0> actions_active;
    private ArrayList<IAction0> actions_next;
    /**
     * True from posting until run() starts, so a burst of QueueAsync calls posts one run.
     */
    private boolean scheduled;

    public AsyncExecutor() {
        actions_active = new ArrayList<IAction0>();
        actions_next = new ArrayList<IAction0>();
        scheduled = false;
        main_loop_handler = new Handler(Looper.getMainLooper());
    }

    public static AsyncExecutor GetInstance() {
        if (Instance == null) {
            Instance = new AsyncExecutor();
        }
        return Instance;
    }

    public void Process() {
        for (;;) {
            synchronized (actions_lock) {
                if (actions_next.isEmpty()) {
                    break;
                }
                // Swapping instead of copying lets new actions land in the emptied list while this
                // batch runs.
                ArrayList<IAction0> tmp = actions_active;
                actions_active = actions_next;
                actions_next = tmp;
            }
            for (int i = 0; i < actions_active.size(); ++i) {
                IAction0 action = actions_active.get(i);
                try {
                    action.invoke();
                } catch (Throwable exception) {
                    // A throwing action is logged and skipped; the rest of the batch still runs.
                    Log.d("meduzikane.async", "Async operation failed: " + Utils.ExceptionToString(exception));
                }
            }
            actions_active.clear();
        }
    }

    /**
     * Adds under actions_lock and then posts a run.
     */
    public void QueueAsync(IAction0 action) {
        synchronized (actions_lock) {
            actions_next.add(action);
        }
        Schedule();
    }

    private void Schedule() {
        if (scheduled) {
            return;
        }
        scheduled = true;
        main_loop_handler.post(this);
    }

    /**
     * Adds without posting; the action runs only when a later Process call drains the list.
     */
    public void QueueAsyncThreaded(IAction0 action) {
        synchronized (actions_lock) {
            actions_next.add(action);
        }
    }

    @Override
    public void run() {
        scheduled = false;
        Process();
    }
}
