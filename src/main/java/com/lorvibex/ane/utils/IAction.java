/*
 * One-argument callback with no result; Promise uses it for its executor.
 */
package com.lorvibex.ane.utils;

public interface IAction<T> {
    void invoke(T p);
}
