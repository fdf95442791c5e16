/*
 * Work that receives an AsyncOperation to resolve and may throw anything.
 */
package com.lorvibex.ane.utils;

public interface IAsyncProcedure {
    void run(AsyncOperation op) throws Throwable;
}
