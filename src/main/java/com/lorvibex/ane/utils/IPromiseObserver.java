/*
 * Receives a promise's outcome: on_resolved with the value or on_rejected with the error.
 */
package com.lorvibex.ane.utils;

public interface IPromiseObserver<T> {
    void on_resolved(T result);
    void on_rejected(Throwable exception);
}
