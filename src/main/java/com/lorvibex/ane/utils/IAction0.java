/*
 * Argument-less callback; AsyncExecutor queues and runs these on the main looper.
 */
package com.lorvibex.ane.utils;

public interface IAction0 {
    void invoke();
}
