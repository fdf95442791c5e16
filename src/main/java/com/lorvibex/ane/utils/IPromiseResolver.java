/*
 * Handle given to a Promise executor to settle it with a value, another promise or an error.
 */
package com.lorvibex.ane.utils;

public interface IPromiseResolver<T> {
    void resolve(T result);
    void resolve(Promise<T> promise);
    void reject(Throwable exception);
}
